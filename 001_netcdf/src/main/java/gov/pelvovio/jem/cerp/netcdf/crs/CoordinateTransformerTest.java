package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.geotools.geometry.DirectPosition2D;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.util.FactoryException;
import org.opengis.referencing.cs.EllipsoidalCS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;

/**
 * <p>Tests for the {@link CoordinateTransformer} class.</p>
 *
 * @see CoordinateTransformer
 */
public class CoordinateTransformerTest {
	
	/** acceptable error in coordinate transformations. */
	private static final double TOLERANCE = 1.0E-07;

	/**
	 * List of coordinate reference systems to run the tests against.
	 */
	private List<CerpCRS> m_CRSes;

	/**
	 * Creates a coordinate transformer and transforms given coordinate to the expected coordinate.
	 * @param p_FromCRS source from this CRS
	 * @param p_ToCRS target to this CRS
	 * @param p_FromCoord coordinate to transform
	 * @param p_ToCoord expected/correct transformed coordinate
	 * @return the transformed coordinate
	 * @throws Exception exception
	 */
	private static Coordinate coordinateTransformerCheckFromKnownCoords(final CerpCRS p_FromCRS, final CerpCRS p_ToCRS, final Coordinate p_FromCoord, final Coordinate p_ToCoord) throws Exception 
	{
		final CoordinateTransformer ct = new CoordinateTransformer(p_FromCRS, p_ToCRS);
		
		// The known-value tests treat a transformer without Bursa-Wolf parameters as a failure
		// rather than a warning, because a missing datum shift can move a point by more than the
		// tolerances below and make the comparison meaningless.
		if (!ct.isDatumShiftAccurate())
		{
			Assert.fail("No Bursa Wolf parameters for converting " + p_FromCRS.getGeotoolsCRS().getName() + " to " + p_ToCRS.getGeotoolsCRS().getName() + ". Datum shift errors are possible.");
		}
		
		final Coordinate toCoord = ct.transform(p_FromCoord);
		
		final double tolerance;
		
		// The tolerance depends on the target axes. An ellipsoidal target is in degrees, so 0.1 is
		// used. A projected target is in linear units, so 20.0 is used. A single value could not
		// cover both: 20 degrees would accept nearly anything, and 0.1 metre would reject small
		// datum differences.
		if (p_ToCRS.getGeotoolsCRS().getCoordinateSystem() instanceof EllipsoidalCS)
		{
			// Degrees.
			tolerance = 0.1;
		}
		else
		{
			// Projected units.
			tolerance = 20.0;
		}
		
		// Only x and y are compared, so any z value produced by the transform is ignored.
		Assert.assertEquals(p_ToCoord.x, toCoord.x, tolerance);
		Assert.assertEquals(p_ToCoord.y, toCoord.y, tolerance);
		
		return toCoord;
	}

	/**
	 * Creates the California Albers Equal Area coord ref sys using the Nad27 datum.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createCaliforniaAlbersEqualAreaNad27CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:3309");
	}

	/**
	 * Creates the California Zone 1 Lambert Conformal Conic Nad83 coord ref sys.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createCaliforniaZone1LambertConformalNad83CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:2225");
	}

	/**
	 * Creates the geographic Wgs84 coord ref sys.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createGeoWgs84CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:4326");
	}

	/**
	 * Creates the Lambert Azimuthal Equal Area Wgs84 coord ref sys.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createLambertAzimuthalEqualAreaWgs84CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:3572");
	}

	/**
	 * Creates the PDC Mercator Mercator 1SP Wgs84 coord ref sys.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createPDCMercator1SPWgs84CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:3832");
	}

	/**
	 * Creates the Texas Albers Equal Area coord ref sys using the NAD83 datum.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createTexasAlbersEqualAreaNad83CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:3083");
	}

	/**
	 * Creates the UTM 17N coord ref sys Nad27.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createUtm17NNad27CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:26717");
	}

	/**
	 * Creates the UTM 17N coord ref sys Nad83.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createUtm17NNad83CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:26917");
	}

	/**
	 * Creates the UTM 17N coord ref sys Wgs84.
	 *
	 * @return the coord ref sys
	 */
	private static CerpCRS createUtm17NWgs84CerpCRS() throws Exception {
		return CerpCRSFactory.getCerpCRS("EPSG:32617");
	}

	/**
	 * Gets a CerpCrs from a string which points to a netCdf file.
	 *
	 * @param p_FileName the file name
	 * @return the CerpCrs
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static CerpCRS getCerpCrsFromNetCdfTestFile(final String p_FileName) throws IOException, Exception {
		try (GridDataset gds = GridDataset.open(p_FileName)) {
			// Only the first grid's name is used, so the file must hold at least one grid. An
			// empty grid list makes get(0) throw.
			final String gridName = ((GridDatatype) gds.getGrids().get(0)).getName();
			gds.close();
			// If there is no crs than this will error out!
			CerpCRS netcdfCrs = CerpCRSFactory.getCerpCRS(NetcdfFiles.open(p_FileName), gridName);
			return netcdfCrs;
		}
	}

	/**
	 * Gets a CerpCrs from a string which points to a netCdf file using any WKT in its grid attributes.
	 *
	 * @param p_FileName the file name
	 * @return the CerpCrs
	 * @throws Exception exception
	 */
	private static CerpCRS getCerpCrsFromNetCdfTestFileWKT(final String p_FileName) throws Exception {
		try (GridDataset gds = GridDataset.open(p_FileName)) {
			CerpCRS netcdfCrs = null;
			final GridDatatype gg = (GridDatatype) gds.getGrids().get(0);
			
			// The attribute lookup ignores case. If the first grid has no "esri_pe_string"
			// attribute, the result is null and getStringValue fails, so the test file must carry
			// the WKT under that name.
			netcdfCrs = CerpCRSFactory.getCerpCRSFromWKT(gg.findAttributeIgnoreCase("esri_pe_string").getStringValue());
			
			return netcdfCrs;
		}
	}

	/**
	 * Before class.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = CoordinateTransformer.class;
		Class<?> testingClass = CoordinateTransformerTest.class;
		// This runs once before any test. It checks that every method required of
		// CoordinateTransformer has a matching test here, so adding a public method there means
		// adding a test here.
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}
	
	/**
	 * Generic test for creating a coordinate transformer to the file's CRS. The coordinate transformer is
	 * then used to transform a given point in the source CRS to the netcdf CRS then the netcdf Crs point
	 * to the source CRS and it is asserted that the final coordinate point matches the original.
	 *
	 * @param p_FileName filename of netcdf file to use as the CRS for the coordinate transformer
	 * @param p_SourceCrs the source CRS to transform from
	 * @param p_SourceCoord the source coordinate to be transformed
	 * @param p_NetcdfCrsCoord the expected netcdf CRS's coordinate from transforming the original coordinate
	 * @throws Exception exception
	 */
	public static void testCoordinateTransformerSourceCrsToNetcdfCrs(final String p_FileName, final CerpCRS p_SourceCrs, final Coordinate p_SourceCoord, final Coordinate p_NetcdfCrsCoord) throws Exception {
		final CerpCRS netcdfCrs = getCerpCrsFromNetCdfTestFile(p_FileName);
		final CoordinateTransformer SourceCrsToNetcdfCrs = new CoordinateTransformer(p_SourceCrs, netcdfCrs);
		final CoordinateTransformer netcdfCrsToSourceCrs = new CoordinateTransformer(netcdfCrs, p_SourceCrs);

		// The forward result feeds the inverse transform, so the round trip below also checks that
		// the two transformers are consistent with each other, not only with the expected values.
		final Coordinate toNetcdfCrsCoord = SourceCrsToNetcdfCrs.transform(p_SourceCoord);
		final Coordinate toSourceCoord = netcdfCrsToSourceCrs.transform(toNetcdfCrsCoord);

		// The round trip must come back to within 1.0E-07 of the source coordinate. In degrees
		// this is far tighter than the known-value tolerances used elsewhere.
		Assert.assertEquals(p_SourceCoord.x, toSourceCoord.x, TOLERANCE);
		Assert.assertEquals(p_SourceCoord.y, toSourceCoord.y, TOLERANCE);

		// The forward result is held to the same 1.0E-07 even though it is in projected units. The
		// expected values in the callers must therefore be the exact output of the library at full
		// precision.
		Assert.assertEquals(p_NetcdfCrsCoord.x, toNetcdfCrsCoord.x, TOLERANCE);
		Assert.assertEquals(p_NetcdfCrsCoord.y, toNetcdfCrsCoord.y, TOLERANCE);
	}

	/**
	 * Sets up before each test.
	 * @throws Exception 
	 */
	@Before
	public void setUp() throws Exception 
	{
		// This list is rebuilt before every test, so tests that replace m_CRSes do not affect
		// later tests. Its order fixes the i and j indices reported in the failure messages.
		m_CRSes  = Lists.newArrayList(
				createCaliforniaAlbersEqualAreaNad27CerpCRS(),
				createCaliforniaZone1LambertConformalNad83CerpCRS(),
				createGeoWgs84CerpCRS(),
				createLambertAzimuthalEqualAreaWgs84CerpCRS(),
				createPDCMercator1SPWgs84CerpCRS(),
				createTexasAlbersEqualAreaNad83CerpCRS(),
				createUtm17NNad27CerpCRS(),
				createUtm17NNad83CerpCRS(),
				createUtm17NWgs84CerpCRS());
	}

	/**
	 * Test costructor against all CRSes x CRSes.
	 */
	@Test
	public final void testCoordinateTransformer() {
		// Every ordered pair is tried, including a CRS paired with itself, so identity
		// transformers must also construct without error.
		for (int i = 0; i < m_CRSes.size(); i++)
		{
			for (int j = 0; j < m_CRSes.size(); j++)
			{	
				final CerpCRS fromCRS = m_CRSes.get(i);
				final CerpCRS toCRS   = m_CRSes.get(j);
				
				try
				{
					new CoordinateTransformer(fromCRS, toCRS);
				}
				catch(Exception e)
				{
					// The message records both indices so the failing pair can be found in
					// m_CRSes.
					Assert.fail(String.format("%d, %d: Unable to create transformer between %s and %s: %s", i, j, fromCRS, toCRS, e.getMessage()));
				}
			}
		}
	}

	/**
	 * Test transforming from GeoWgs84 to California Albers Equal Area Nad27. Checks coordinates against known values.
	 * @throws Exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToAlbersEqualAreaNad27() throws Exception {
		
		final CerpCRS albersEqualAreaNad27 = createCaliforniaAlbersEqualAreaNad27CerpCRS();
		final CerpCRS GeoWgs84 = createGeoWgs84CerpCRS();
		final Coordinate fromCoord = new Coordinate(-119.611624, 36.401784);
		final Coordinate toCoord = new Coordinate(34850.64350290696, -179571.413);

		coordinateTransformerCheckFromKnownCoords(GeoWgs84, albersEqualAreaNad27, fromCoord, toCoord);
	}
	
	/**
	 * Test transforming from GeoWgs84 to Texas Albers Equal Area Nad83. Checks coordinates against known values.
	 * @throws Exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToAlbersEqualAreaNad83() throws Exception {
		
		final CerpCRS albersEqualAreaNad83 = createTexasAlbersEqualAreaNad83CerpCRS();
		final CerpCRS GeoWgs84 = createGeoWgs84CerpCRS();
		final Coordinate fromCoord = new Coordinate(-98.579411, 30.588002);
		final Coordinate toCoord = new Coordinate(1.635969157E6, 7.386167454E6);

		coordinateTransformerCheckFromKnownCoords(GeoWgs84, albersEqualAreaNad83, fromCoord, toCoord);
	}
	
	/**
	 * Test coordinate transformer geo wgs84 to albers equal area nad83 from netcdf.
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToAlbersEqualAreaNAD83FromNetcdf() throws Exception {
		final CerpCRS wgs84LatLon =  createGeoWgs84CerpCRS();
		testCoordinateTransformerSourceCrsToNetcdfCrs(AllTests.getDataDirectory() + "/testAlbersEqualAreaNAD83.nc", wgs84LatLon, new Coordinate(-97.75634765625d, 30.259067203213018d), new Coordinate(-168740.55479333448d, -807094.855796d));
	}

	/**
	 * Test transformation from  GeoWgs84 to Lambert Azimuth Equal Area Wgs84.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToLambertAzimuthalWGS84() throws Exception {
		final CerpCRS lambertAzEqualAreaWgs84 = createLambertAzimuthalEqualAreaWgs84CerpCRS();
		
		final CerpCRS GeoWgs84 = createGeoWgs84CerpCRS();
		final Coordinate fromCoord = new Coordinate(-104.45019, 65.812683);
		final Coordinate toCoord = new Coordinate(1.913160124E6, -1.876790655E6);

		coordinateTransformerCheckFromKnownCoords(GeoWgs84, lambertAzEqualAreaWgs84, fromCoord, toCoord);
		
	}
	
	/**
	 * Test coordinate transformer geo wgs84 to lambert azimuthal equal area wgs 84 from netcdf.
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToLambertAzimuthEqualAreaWgs84FromNetcdf() throws Exception {
		final CerpCRS wgs84LatLon =  createGeoWgs84CerpCRS();
		testCoordinateTransformerSourceCrsToNetcdfCrs(
				AllTests.getDataDirectory() + "/testLambertAzimuthalEqualAreaWgs84.nc",
				wgs84LatLon, 
				new Coordinate(-97.75634765625d, 30.259067203213018d),
				new Coordinate(-6.298640524645444E6d, 857918.100065d)); 
	}
	
	/**
	 * Test coordinate transformer geo wgs84 to lambert conformal conic2 sp nad27 from netcdf.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToLambertConformalConic2SPNad27FromNetcdf() throws Exception {
		final CerpCRS wgs84LatLon = createGeoWgs84CerpCRS();
		final Coordinate sourceCoord = new Coordinate(-86.781005859375d, 36.07988598353333d);
		final Coordinate netcdfCrsCoord =  new Coordinate(539240.8501711835, 187544.44325672011);
		
		testCoordinateTransformerSourceCrsToNetcdfCrs(AllTests.getDataDirectory() + "/testLambertConformalConic2SPNad27.nc", wgs84LatLon, sourceCoord, netcdfCrsCoord); 
	}
	
	/**
	 * Test transforming from GeoWgs84 to California zone 1 Lambert Conformal Nad83. Checks coordinates against known values.
	 * @throws Exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToLambertConformalNad83() throws Exception {
		final CerpCRS lambertConformalNad83 = createCaliforniaZone1LambertConformalNad83CerpCRS();
		final CerpCRS GeoWgs84 = createGeoWgs84CerpCRS();
		final Coordinate fromCoord = new Coordinate(-121.32156, 38.11172);
		final Coordinate toCoord = new Coordinate(2059558.7815127505, 364540.92722923536);

		coordinateTransformerCheckFromKnownCoords(GeoWgs84, lambertConformalNad83, fromCoord, toCoord);
	}
	
	/**
	 * Test transforming from GeoWgs84 to PDC Mercator 1SP Wgs84.
	 * @throws Exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToMercator1SPWgs84() throws Exception {
		final CerpCRS mercator1SPWgs84 = createPDCMercator1SPWgs84CerpCRS();
		final CerpCRS GeoWgs84 = createGeoWgs84CerpCRS();
		final Coordinate fromCoord = new Coordinate(-26.933092, 15.198578);
		final Coordinate toCoord = new Coordinate(-19696101.692, 1700900.607);

		coordinateTransformerCheckFromKnownCoords(GeoWgs84, mercator1SPWgs84, fromCoord, toCoord);
	}
	
	/**
	 * Test coordinate transformer geo wgs84 to orthographic wgs84 from netcdf.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToOrthographicWgs84FromNetcdf() throws Exception {
		final CerpCRS wgs84LatLon = createGeoWgs84CerpCRS();
		final Coordinate sourceCoord = new Coordinate(-86.781005859375d, 36.07988598353333d);
		final Coordinate netcdfCrsCoord =  new Coordinate(-5146655.349227844, -289454.2401240124);
		
		testCoordinateTransformerSourceCrsToNetcdfCrs(AllTests.getDataDirectory() + "/testOrthographicWGS84.nc", wgs84LatLon, sourceCoord, netcdfCrsCoord); 
	}
	
	/**
	 * Test coordinate transformer geo wgs84 to stereographic wgs84 from netcdf.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToStereographicWgs84FromNetcdf() throws Exception {
		final CerpCRS wgs84LatLon = createGeoWgs84CerpCRS();
		final Coordinate sourceCoord = new Coordinate(-86.781005859375d, 36.07988598353333d);
		final Coordinate netcdfCrsCoord =  new Coordinate(558292.3179557978, 2245529.376123038);
		
		testCoordinateTransformerSourceCrsToNetcdfCrs(AllTests.getDataDirectory() + "/testStereographicWgs84.nc", wgs84LatLon, sourceCoord, netcdfCrsCoord); 
	}

	/**
	 * Test transformation from geo wgs84 to utm17 n Nad27.
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToUtm17NNad27() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NNad27 = createUtm17NNad27CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(-81.309057, 27.68111);
		final Coordinate toCoord = new Coordinate(469506.748, 3061711.591);

		coordinateTransformerCheckFromKnownCoords(wgs84LatLong, utm17NNad27, fromCoord, toCoord);
	}

	/**
	 * Test transformation from geo wgs84 to utm17 n Nad83.
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToUtm17NNad83() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NNad83 = createUtm17NNad83CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(-81.309057, 27.68111);
		final Coordinate toCoord = new Coordinate(469523.673, 3061916.341);

		coordinateTransformerCheckFromKnownCoords(wgs84LatLong, utm17NNad83, fromCoord, toCoord);		
	}

	/**
	 * Test coordinate transformer geo wgs84 to utm17 n Nad83 from netcdf.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToUtm17NNad83FromNetcdf() throws Exception {
		final CerpCRS wgs84LatLon = createGeoWgs84CerpCRS();
		final Coordinate sourceCoord = new Coordinate(-80.782470703125d, 26.27371402440643d);
		final Coordinate netcdfCrsCoord = new Coordinate(521719.1597288253, 2906014.7621754548d);
		
		testCoordinateTransformerSourceCrsToNetcdfCrs(AllTests.getDataDirectory() + "/testUTM17NNAD83.nc", wgs84LatLon, sourceCoord, netcdfCrsCoord);
	}

	/**
	 * Test transformation from geo wgs84 to utm17 n Wgs84.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToUtm17NWgs84() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NWgs84 = createUtm17NWgs84CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(-81.309057, 27.68111);
		// This expects the same projected values as the NAD83 case, so the NAD83 to WGS84 shift
		// must stay below the 20-unit tolerance at this point.
		final Coordinate toCoord = new Coordinate(469523.673, 3061916.341);

		coordinateTransformerCheckFromKnownCoords(wgs84LatLong, utm17NWgs84, fromCoord, toCoord);
	}

	/**
	 * Test transformation from geo wgs84 to utm17 n Wgs84, with the utm17 n Wgs84 CRS
	 * read from the WKT in a netcdf file's grid attributes.
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerGeoWgs84ToUtm17NWgs84FromWKT() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NWgs84 = getCerpCrsFromNetCdfTestFileWKT(AllTests.getDataDirectory() + "/testUTM17NWGS84.nc");
		
		final Coordinate fromCoord = new Coordinate(-81.309057, 27.68111);
		final Coordinate toCoord = new Coordinate(469523.673, 3061916.341);

		// The CRS here comes from WKT in the file, not from an EPSG code. The same expected values
		// as the EPSG-based case show that both routes produce equivalent transforms.
		coordinateTransformerCheckFromKnownCoords(wgs84LatLong, utm17NWgs84, fromCoord, toCoord);
	}

	/**
	 * Test coordinate transformer udunits to java javax units. 
	 * @throws Exception exception
	 */
	@Test
	public void testCoordinateTransformerUdunitsToJavaxUnits() throws Exception {
		try (NetcdfFile ncFile = NetcdfFiles.open(AllTests.getDataDirectory() + "/testUnitsConversion.nc")) {
			// Passing means only that the CRS could be built from this variable's unit strings
			// without an exception. No value is checked.
			CerpCRSFactory.getCerpCRS(ncFile, "test3dshort");
		}
	}

	/**
	 * Test transformation from utm17 n Nad27 to geo wgs84 which should match the geowgs84 point
	 * that was transformed to the utm17 n point from
	 * "testCoordinateTransformerGeoWgs84ToUtm17NNad27".
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerUtm17NNad27ToGeoWgs84() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NNad27 = createUtm17NNad27CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(469506.748, 3061711.591);
		final Coordinate toCoord = new Coordinate(-81.309057, 27.68111);

		coordinateTransformerCheckFromKnownCoords(utm17NNad27, wgs84LatLong, fromCoord, toCoord);
	}

	/**
	 * Test transformation from utm17 n Nad83 to geo wgs84 which should match the geowgs84 point
	 * that was transformed to the utm17 n point from
	 * "testCoordinateTransformerGeoWgs84ToUtm17NNad83".
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerUtm17NNad83ToGeoWgs84() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NNad83 = createUtm17NNad83CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(469523.673, 3061916.341);
		final Coordinate toCoord = new Coordinate(-81.309057, 27.68111);

		coordinateTransformerCheckFromKnownCoords(utm17NNad83, wgs84LatLong, fromCoord, toCoord);
	}

	/**
	 * Test transformation from utm17 n Wgs84 to geo wgs84 which should match the geowgs84 point
	 * that was transformed to the utm17 n point from
	 * "testCoordinateTransformerGeoWgs84ToUtm17NWgs84".
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerUtm17NWgs84ToGeoWgs84() throws Exception {
		final CerpCRS wgs84LatLong = createGeoWgs84CerpCRS();
		final CerpCRS utm17NWgs84 = createUtm17NWgs84CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(469523.673, 3061916.341);
		final Coordinate toCoord = new Coordinate(-81.309057, 27.68111);

		coordinateTransformerCheckFromKnownCoords(utm17NWgs84, wgs84LatLong, fromCoord, toCoord);
	}

	/**
	 * Test transformation from utm17 nwgs84 to utm17 n Nad83.
	 * @throws Exception exception 
	 */
	@Test
	public void testCoordinateTransformerUtm17WGS84ToUtm17NNAD83() throws Exception {
		final CerpCRS utm17NWgs84 = createUtm17NWgs84CerpCRS();
		final CerpCRS utm17NNad83 = createUtm17NNad83CerpCRS();
		
		final Coordinate fromCoord = new Coordinate(473400, 2859800);
		// The expected output is equal to the input. The two datums are treated as matching within
		// the 20-unit projected tolerance.
		final Coordinate toCoord = new Coordinate(473400, 2859800);

		coordinateTransformerCheckFromKnownCoords(utm17NWgs84, utm17NNad83, fromCoord, toCoord);
	}


	
	/**
	 * Test equals.
	 * @throws OperationNotFoundException operation not found exception
	 * @throws FactoryException factory exception
	 */
	@Test
	public final void testEquals() throws OperationNotFoundException, FactoryException {
		final List<CoordinateTransformer> transformers = Lists.newArrayList();
		for (CerpCRS fromCRS : m_CRSes) { 
			for (CerpCRS toCRS : m_CRSes) { 
				// 9 CRSes give 81 transformers, in row-major order: from index times 9 plus to
				// index.
				transformers.add(new CoordinateTransformer(fromCRS, toCRS));
			}
		}
		
		for (int i=0; i < transformers.size(); i++) {
			for (int j=0; j < transformers.size(); j++) {
				final CoordinateTransformer expected = transformers.get(i);
				final CoordinateTransformer actual = transformers.get(j);
				
				// Every pair is compared, so an n by n list does n squared comparisons. That is
				// 6561 here.
				if (i == j)
					Assert.assertEquals(expected, actual);
				else
					Assert.assertNotSame(expected, actual);
			}
		}
		
	}

	/**
	 * Test get scale conversion.
	 * @throws Exception 
	 */	
	@Test
	public final void testGetScaleConversion() throws Exception {
		final List<CoordinateTransformer> transformers = Lists.newArrayList();
		for (CerpCRS fromCRS : m_CRSes) { 
			for (CerpCRS toCRS : m_CRSes) { 
				transformers.add(new CoordinateTransformer(fromCRS, toCRS));
			}
		}
		
		// CRSes that aren't metric based and so have a scale conversion other than 1.
		final Set<CerpCRS> nonMetric = Sets.newHashSet(
			createCaliforniaZone1LambertConformalNad83CerpCRS()
		);

		for (CoordinateTransformer transformer : transformers) {
			// Check against all CRSes.
			for (CerpCRS crs : m_CRSes) {
				// The result depends only on crs, so the outer loop over transformers repeats the
				// same 9 checks 81 times.
				final double scaleConversion = CoordinateTransformer.getScaleConversion(crs.getGeotoolsCRS(), 1.0);

				// A non-metric CRS only has to differ from 1.0. The exact factor for its unit is
				// not checked.
				if (nonMetric.contains(crs))
					Assert.assertFalse(1.0 == scaleConversion);
				else
					Assert.assertEquals(crs.toString(), 1.0, scaleConversion, TOLERANCE);
			}
		}
		
	}

	/**
	 * Test get transform.
	 *
	 * @throws OperationNotFoundException the operation not found exception
	 * @throws FactoryException the factory exception
	 * @throws MismatchedDimensionException the mismatched dimension exception
	 */
	@Test
	public final void testGetTransform() throws OperationNotFoundException, FactoryException, MismatchedDimensionException {
		try {
			// This replaces the list built in setUp with only two UTM 17N CRSes. The change lasts
			// for this test only, because setUp runs again before the next one.
			m_CRSes  = Lists.newArrayList(
					createUtm17NNad83CerpCRS(),
					createUtm17NWgs84CerpCRS());
		} catch (Exception e1) {
			Assert.fail(e1.getMessage());
		}
		
		for (int i=0; i < m_CRSes.size(); i++) {
			for (int j=0; j < m_CRSes.size(); j++) {
				final CerpCRS fromCRS = m_CRSes.get(i);
				final CerpCRS toCRS   = m_CRSes.get(j);
				
				final CoordinateTransformer transformer = new CoordinateTransformer(fromCRS, toCRS);
				
				final MathTransform transform = transformer.getTransform();
				
				Assert.assertNotNull(transform);
				
				// The test starts at (0,0), which is far outside the area of a UTM zone. It still
				// has to survive the forward transform and its inverse.
				final DirectPosition2D expected = new DirectPosition2D(0, 0);
				DirectPosition2D actual = new DirectPosition2D();
				
				try {
					transform.transform(expected, actual);
					// The inverse writes into the same object it reads from. The round-trip result
					// therefore overwrites the forward result in actual.
					transform.inverse().transform(actual, actual);
				} catch (TransformException e) {
					e.printStackTrace();
					Assert.fail(String.format("from: %s, to: %s", fromCRS, toCRS));
				}
				
				if (i == j) {
					// For the identity pair the round trip must reproduce (0,0) exactly, because
					// assertEquals on DirectPosition2D uses no tolerance.
					Assert.assertEquals(expected, actual);
				} else {
					Assert.assertNotSame(expected, actual);		
				}
			}
		}
	}

	/**
	 * Test the {@link CoordinateTransformer#hashCode()} method.
	 * 
	 * @throws OperationNotFoundException operation not found exception
	 * @throws FactoryException factory exception
	 */

	@Test
	public final void testHashCode() throws OperationNotFoundException, FactoryException {
		final List<CoordinateTransformer> transformers = Lists.newArrayList();
		for (CerpCRS fromCRS : m_CRSes) { 
			for (CerpCRS toCRS : m_CRSes) { 
				transformers.add(new CoordinateTransformer(fromCRS, toCRS));
			}
		}
		
		for (int i=0; i < transformers.size(); i++) {
			for (int j=0; j < transformers.size(); j++) {
				final CoordinateTransformer expected = transformers.get(i);
				final CoordinateTransformer actual = transformers.get(j);
				
				if (i == j)
					Assert.assertEquals(expected.hashCode(), actual.hashCode());
				else
					Assert.assertNotSame(expected.hashCode(), actual.hashCode());
			}
		}
	}

	/**
	 * Is datum shift accurate. These transformations all have accurate datum shifts.
	 * @throws OperationNotFoundException 
	 * @throws FactoryException 
	 */
	@Test
	public final void testIsDatumShiftAccurate() throws OperationNotFoundException, FactoryException {
		for (CerpCRS fromCRS : m_CRSes) { 
			for (CerpCRS toCRS : m_CRSes) { 
				final CoordinateTransformer transformer = new CoordinateTransformer(fromCRS, toCRS);
				
				// If a transformers datum shift isn't accurate, what do we do? Throw an exception?
				Assert.assertTrue(transformer.isDatumShiftAccurate());
			}
		}

	}

	/**
	 * Test transforming utm17n nad83 to utm17wgs84, with the origin
	 * being the origin of utm17n.
	 * @throws FactoryException 
	 * @throws OperationNotFoundException 
	 */
	@Test
	public final void testTransformCoordinate() throws OperationNotFoundException, FactoryException {
		try {
			// This narrows m_CRSes to the two UTM 17N CRSes, as testGetTransform does. The i and j
			// below index this two-element list.
			m_CRSes  = Lists.newArrayList(
					createUtm17NNad83CerpCRS(),
					createUtm17NWgs84CerpCRS());
		} catch (Exception e1) {
			Assert.fail(e1.getMessage());
		}
		
		for (int i=0; i < m_CRSes.size(); i++) {
			for (int j=0; j < m_CRSes.size(); j++) {
				final CerpCRS fromCRS = m_CRSes.get(i);
				final CerpCRS toCRS   = m_CRSes.get(j);
				
				final CoordinateTransformer transformer = new CoordinateTransformer(fromCRS, toCRS);
				final CoordinateTransformer invtransformer = new CoordinateTransformer(toCRS, fromCRS);
				
				final Coordinate expected = new Coordinate(0, 0);
				Coordinate actual = null;
				
				try {
					actual = transformer.transform(expected);
					// The result of the forward transform is fed to a separate transformer built
					// in the opposite direction, so the round trip tests both constructions
					// together.
					actual = invtransformer.transform(actual);
				} catch (TransformException e) {
					Assert.fail(String.format("from: %s, to: %s: %s", fromCRS, toCRS, e.getMessage()));
				}
				
				if (i == j) {
					// Coordinate equality compares only x and y, so a z value produced by the
					// transform would not affect this check.
					Assert.assertEquals(expected, actual);
				} else {
					Assert.assertNotSame(expected, actual);		
				}
			}
		}
	}

	/**
	 * A transformer from a CRS in US survey feet to itself leaves coordinates where they are: the
	 * unit scaling around the transform adds no offset.
	 * @throws Exception exception
	 */
	@Test
	public final void testTransformCoordinateFeetCRSToItself() throws Exception {
		final CerpCRS feetCRS = createCaliforniaZone1LambertConformalNad83CerpCRS();
		final Coordinate coord = new Coordinate(2000000, 500000);

		final Coordinate actual = new CoordinateTransformer(feetCRS, feetCRS).transform(coord);

		Assert.assertEquals(coord.x, actual.x, TOLERANCE);
		Assert.assertEquals(coord.y, actual.y, TOLERANCE);
	}

	/**
	 * Test transforming utm17n Nad83 to utm 17n Wgs84 the geometrys.
	 * @throws FactoryException 
	 * @throws OperationNotFoundException 
	 */
	@Test
	public final void testTransformGeometry() throws OperationNotFoundException, FactoryException {
		try {
			m_CRSes  = Lists.newArrayList(
					createUtm17NNad83CerpCRS(),
					createUtm17NWgs84CerpCRS());
		} catch (Exception e1) {
			Assert.fail(e1.getMessage());
		}
		
		// A default GeometryFactory is enough here, since only a single point is built and
		// transformed.
		final GeometryFactory f = new GeometryFactory();
		
		for (int i=0; i < m_CRSes.size(); i++) {
			for (int j=0; j < m_CRSes.size(); j++) {
				final CerpCRS fromCRS = m_CRSes.get(i);
				final CerpCRS toCRS   = m_CRSes.get(j);
				
				final CoordinateTransformer transformer = new CoordinateTransformer(fromCRS, toCRS);
				final CoordinateTransformer invtransformer = new CoordinateTransformer(toCRS, fromCRS);
				
				final Geometry expected = f.createPoint(new Coordinate(0, 0));
				Geometry actual = null;
				
				try {
					actual = transformer.transform(expected);
					actual = invtransformer.transform(actual);
				} catch (TransformException e) {
					Assert.fail(String.format("from: %s, to: %s: %s", fromCRS, toCRS, e.getMessage()));
				}
				
				if (i == j) {
					// The point must be unchanged within 1.0E-07 only when the source and target
					// CRS are the same. For the NAD83 and WGS84 pair, the round trip from (0,0) is
					// expected to drift by more than that.
					Assert.assertTrue(expected.equalsExact(actual, TOLERANCE));
				} else {
					// The check uses equalsExact with a tolerance, so it depends on the inverse
					// transformer not returning exactly to the origin. Tightening the datum
					// parameters so the round trip closed would make this assertion fail.
					Assert.assertFalse(expected.equalsExact(actual, TOLERANCE));		
				}
			}
		}
	}

}
