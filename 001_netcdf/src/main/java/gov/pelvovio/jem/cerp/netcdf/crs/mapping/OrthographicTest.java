/*
 * Checks the Orthographic adapter against a WKT string rather than an EPSG code, through the
 * shared UtilTest checks plus one direct test of the earth_radius parameter. setUp builds the WKT,
 * whose spheroid has a 6378140.0 semi-major axis, along with the supplier and type check used by
 * UtilTest.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class OrthographicTest {
	private Predicate<Projection> m_InstanceCheck;
	private Supplier<NetCDFGeoToolsCRSAdapter> m_Mapping;
	private String m_WKT;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = Orthographic.class;
		Class<?> testingClass = OrthographicTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Before
	public void setUp() throws Exception {
		// createProjection looks up central_meridian and latitude_of_origin, so these tests pass
		// only if parsing this WKT yields a parameter group with those names.
		m_WKT = "PROJCS[\"Earth_Orthographic_AUTO\","
				+ "GEOGCS[\"Earth 2000\","
				+ "DATUM[\"D_Earth_2000\","
				+ "SPHEROID[\"Earth_2000_IAU_IAG\",6378140.0,298.18326320710611]],"
				+ "PRIMEM[\"Greenwich\",0],"
				+ "UNIT[\"Decimal_Degree\",0.0174532925199433]],"
				+ "PROJECTION[\"Orthographic\"],"
				+ "PARAMETER[\"False_Easting\",0],"
				+ "PARAMETER[\"False_Northing\",0],"
				+ "PARAMETER[\"Longitude_Of_Center\",0.0],"
				+ "PARAMETER[\"Latitude_Of_Center\",90.0],"
				+ "UNIT[\"Meter\",1]]";
		m_Mapping = () -> new Orthographic();
		m_InstanceCheck = x -> (x instanceof ucar.unidata.geoloc.projection.Orthographic);

	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.Orthographic#createProjection(org.opengis.referencing.crs.SingleCRS)}.
	 */
	@Test
	public final void testCreateProjection() {
		UtilTest.testCreateProjection(m_WKT, m_Mapping, m_InstanceCheck);
	}

	/**
	 * The projection keeps the earth radius of the CRS: the WKT's 6378140 m semi-major axis.
	 * @throws Exception exception
	 */
	@Test
	public final void testCreateProjectionEarthRadius() throws Exception {
		// The projection is built directly rather than through UtilTest so that earth_radius can
		// be read back with CerpCRSFactory.getProjectionParameter. Its Optional is unwrapped with
		// get(), so an absent parameter throws and fails the test.
		final Projection projection = new Orthographic()
				.createProjection(CerpCRSFactory.getCerpCRSFromWKT(m_WKT).getGeotoolsCRS());

		Assert.assertEquals(6378140.0,
				CerpCRSFactory.getProjectionParameter(projection, "earth_radius").get().getNumericValue(), 1e-6);
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.Orthographic#defineMappings()}.
	 */
	@Test
	public final void testDefineMappings() {
		UtilTest.testDefineMappings(m_Mapping);
	}

}
