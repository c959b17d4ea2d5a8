package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.opengis.util.FactoryException;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;
import ucar.units.ConversionException;
import ucar.units.NoSuchUnitException;
import ucar.units.PrefixDBException;
import ucar.units.SpecificationException;
import ucar.units.Unit;
import ucar.units.UnitDBException;
import ucar.units.UnitFormat;
import ucar.units.UnitParseException;
import ucar.units.UnitSystemException;

/**
 * Tests for the {@link CerpCRSFactory} class.
 * 
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CerpCRSFactoryTest {

	/**
	 * Compare 2 different CRS's using the translation of a point in space.
	 * 
	 * @param p_ExpectedCRS
	 *          expected CRS, an independent CRS definition to compare against, must not be <code>null</code>.
	 * @param p_ActualCRS
	 *          actual CRS under test, must not be <code>null</code>.
	 * @throws TransformException
	 *           Exception when calculating coordinate transforms.
	 * @throws OperationNotFoundException
	 *           Thrown when a transform can't be created.
	 * @throws FactoryException
	 *           Failure to refer to an authority factory database.
	 */
	public static void compareCRSes(final CerpCRS p_ExpectedCRS,
			final CerpCRS p_ActualCRS) throws TransformException, OperationNotFoundException, FactoryException {

		// The origin is used only as a probe point; any point valid in both CRSs would serve, and
		// one point cannot tell apart CRSs that agree there but differ elsewhere.
		final Coordinate in = new Coordinate(0, 0);
		// Transforming from the expected CRS to itself gives the baseline, so only a disagreement
		// between the two CRS definitions can move the second result away from it.
		final Coordinate expected = new CoordinateTransformer(p_ExpectedCRS, p_ExpectedCRS)
				.transform(in);
		final Coordinate actual = new CoordinateTransformer(p_ExpectedCRS, p_ActualCRS)
				.transform(in);

		// Very tight tolerance.
		final double TOLERANCE = 1E-7;
		// With a 1E-7 tolerance, an actual x of 0.0000002 against an expected 0.0 fails, so even
		// small parameter drift such as a wrong false easting is caught.
		Assert.assertEquals(expected.x, actual.x, TOLERANCE);
		Assert.assertEquals(expected.y, actual.y, TOLERANCE);

	}

	/**
	 * Confirm sufficient JUnit test coverage on class under test.
	 * @throws Exception test failed.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {

		final Class<?> classToTest = CerpCRSFactory.class;
		final Class<?> testingClass = CerpCRSFactoryTest.class;

		// Runs once before any test in this class, with the factory as the class under test and
		// this class as its tester, so a failure here stops every test below.
		AllTests.assertHasRequiredMethods(classToTest, testingClass);

	}

	@Before
	public void setUp() throws Exception {

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#addEllipsoidParameters(ucar.nc2.Variable, ucar.unidata.geoloc.Projection, java.util.List)}.
	 */
	@Test
	public final void testAddEllipsoidParameters() {

		final Variable variable = Mockito.mock(Variable.class);
		// Mockito returns an empty list for an unstubbed getProjectionParameters, so
		// getProjectionParameter finds none of the three names and every attribute counts as
		// missing from the projection.
		final Projection projection = Mockito.mock(Projection.class);

		final List<Parameter> parameters = Lists.newArrayList();

		final List<String> parameterNames = Arrays.asList("semi_major_axis", "semi_minor_axis", "inverse_flattening");

		final Map<String, Attribute> attributes = parameterNames
				.stream()
				.collect(Collectors.toMap(k -> k, v -> Mockito.mock(Attribute.class)));

		for (final String parameterName : parameterNames) {

			final Attribute attribute = attributes.get(parameterName);

			Mockito.when(variable.findAttribute(parameterName)).thenReturn(attribute);
			// Each attribute reports the value 1; only the parameter names are asserted below, so
			// any number would do.
			Mockito.when(attribute.getNumericValue()).thenReturn(1);

		}

		CerpCRSFactory.addEllipsoidParameters(variable, projection, parameters);

		// Three parameters are expected because all three attributes exist and the empty mock
		// projection already has none of them.
		Assertions.assertThat(parameters)
				.hasSize(3);

		final Set<String> parameterNameSet = parameters
				.stream()
				.map(Parameter::getName)
				.collect(Collectors.toSet());

		Assertions.assertThat(parameterNameSet)
				.containsExactlyInAnyOrderElementsOf(parameterNames);

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#addFalseEastingAndNorthing(ucar.nc2.Variable, java.lang.String, ucar.units.Unit, ucar.units.UnitFormat, java.util.List)}.
	 */
	@Test
	public final void testAddFalseEastingAndNorthing() throws NoSuchUnitException, UnitParseException, SpecificationException, UnitDBException, PrefixDBException, UnitSystemException, ConversionException {

		final Variable variable = Mockito.mock(Variable.class);
		// Transverse Mercator is one of the grid mapping names the method accepts, so the false
		// easting and northing branch runs; a name outside that list would add nothing and leave
		// the list empty.
		final String projectionName = CRSType.TRANSVERSE_MERCATOR.getGridMappingName();
		final Unit unit = Mockito.mock(Unit.class);
		final Unit kmUnit = Mockito.mock(Unit.class);
		final String kmUnitValue = "km";
		final UnitFormat unitFormat = Mockito.mock(UnitFormat.class);

		final List<Parameter> parameters = Lists.newArrayList();

		final List<String> parameterNames = Arrays.asList("false_easting", "false_northing");

		final Map<String, Attribute> attributes = parameterNames
				.stream()
				.collect(Collectors.toMap(k -> k, v -> Mockito.mock(Attribute.class)));

		final double convertTo = 2;

		for (final String parameterName : parameterNames) {

			final Attribute attribute = attributes.get(parameterName);

			Mockito.when(variable.findAttribute(parameterName)).thenReturn(attribute);
			Mockito.when(attribute.getNumericValue()).thenReturn(1);

		}

		Mockito.when(unitFormat.parse(ArgumentMatchers.eq(kmUnitValue))).thenReturn(kmUnit);
		// Any value converted from the km unit to the coordinate unit comes back as 2, so each
		// attribute value of 1 becomes a parameter value of 2; the assertion below checks that the
		// converted value is stored, not the raw attribute.
		Mockito.when(kmUnit.convertTo(ArgumentMatchers.anyDouble(), ArgumentMatchers.eq(unit))).thenReturn(convertTo);

		CerpCRSFactory.addFalseEastingAndNorthing(variable, projectionName, unit, unitFormat, parameters);

		Assertions.assertThat(parameters)
				.hasSize(2);

		final Set<String> parameterNameSet = parameters
				.stream()
				.peek(p -> Assertions.assertThat(p.getNumericValue())
						.isEqualTo(convertTo))
				.map(Parameter::getName)
				.collect(Collectors.toSet());

		Assertions.assertThat(parameterNameSet)
				.containsExactlyInAnyOrderElementsOf(parameterNames);

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#createProjection(java.lang.String)}.
	 */
	@Test
	public final void testCreateProjection() {

		for (final CRSType type : CRSType.values()) {

			// Only types that report an operation method are checked, and for each one the
			// projection built directly from the enum must equal the one found by grid mapping
			// name.
			if (type.hasOperationMethod()) {

				Projection expected = null;

				try {

					expected = type.createProjection();

				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {

					Assert.fail(String.format("Unable to create projection impl for %s: %s", type, e.getMessage()));

				}

				String name = type.getGridMappingName();

				/*
				 * Produced a projection
				 */
				Projection actual = null;

				try {

					// The lookup takes the first CRSType whose grid mapping name equals this name
					// exactly, so the assertEquals below also fails if an earlier type shares the
					// name but builds a different projection.
					actual = CerpCRSFactory.createProjection(name);

				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {

					Assert.fail(String.format("Unable to create projection impl for %s: %s", name, e.getMessage()));

				}

				Assert.assertNotNull(type.toString(), actual);

				/*
				 * produced the expected projection
				 */
				Assert.assertEquals(expected, actual);

			}

		}

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#getCerpCRSFromWKT(java.lang.String)}.
	 */
	@Test
	public final void testGetCerpCRSFromWKT() throws Exception {

		final CerpCRS expectedCRS = CerpCRSFactory.getCerpCRS("4326");
		// Writes the EPSG-built CRS out as WKT and parses it back, so the comparison shows that
		// WKT parsing rebuilds an equivalent CRS.
		final String wkt = expectedCRS.getGeotoolsCRS().toWKT();
		final CerpCRS actualCRS = CerpCRSFactory.getCerpCRSFromWKT(wkt);

		Assert.assertNotNull(actualCRS);

		compareCRSes(expectedCRS, actualCRS);

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#getCerpCRS(ucar.nc2.NetcdfFile, java.lang.String)}.
	 */
	@Test
	public final void testGetCerpCRSNetcdfFileString() {

		final String path = AllTests.getDataDirectory() + "/testUTM17NWGS84.nc";

		try (
				NetcdfFile netcdfFile = NetcdfFiles.open(path)) {

			final CerpCRS expectedCRS = CerpCRSFactory.getCerpCRS("32617");
			// Reads the CRS of the depth variable from the file's own metadata, through either its
			// esri_pe_string or its grid_mapping variable, and compares it with the matching EPSG
			// definition.
			final CerpCRS actualCRS = CerpCRSFactory.getCerpCRS(netcdfFile, "depth");

			Assert.assertNotNull(actualCRS);

			/*
			 * Might want to consider comparing the CRS's in a more definitive way
			 */
			compareCRSes(expectedCRS, actualCRS);

		} catch (final Exception e) {

			Assert.fail(String.format("Unable to read data from file %s: %s.", path, e.getMessage()));

		}

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#getCerpCRS(ucar.nc2.NetcdfFile, java.lang.String)}.
	 */
	@Test
	public void testGetCerpCRSProjectionUnitOfQextendsLength() throws Exception {

		final String inputFileName = AllTests.getDataDirectory() + "/baseUnitTest.nc";

		/*
		 * Check that the grid dataset provides a projection for the grid.
		 */
		try (
				final GridDataset dataSet = GridDataset.open(inputFileName)) {

			final List<GridDatatype> gridList = dataSet.getGrids();
			GridDatatype depthGrid = null;

			for (final GridDatatype grid : gridList) {

				// Each grid named stage replaces the previous match because the loop never breaks,
				// so the last such grid is kept.
				if (grid.getName().equals("stage")) {

					depthGrid = grid;

				}

			}

			if (depthGrid == null) {

				Assert.fail("Did not file depth grid");
				return;

			}

			Assert.assertNotNull(depthGrid.getProjection());
			dataSet.close();

		} catch (Exception e) {

			e.printStackTrace();
			Assert.fail("Error calling getProjection: " + e.getMessage());

		}

		/*
		 * Build the coordinate reference system from the file for the first grid.
		 */
		try (
				GridDataset gds = GridDataset.open(inputFileName)) {

			// Only the grid name is taken from the dataset; the CRS is then read through a
			// separately opened NetcdfFile, and the test passes as long as getCerpCRS throws
			// nothing.
			String gridName = gds.getGrids().get(0).getName();
			gds.close();

			CerpCRS tempCRS = CerpCRSFactory.getCerpCRS(NetcdfFiles.open(inputFileName), gridName);

		}

	}

	/**
	 * A CRS written as a grid mapping with two standard parallels (EPSG:3083, 27.5 and 35) is read
	 * back with both.
	 * @throws Exception exception
	 */
	@Test
	public final void testGetCerpCRSFromGridMappingStandardParallels() throws Exception {
		final String path = AllTests.getTempFilePath();
		try (NetcdfWriter writer = NetcdfWriter.writerFor(path)) {
			final Variable x = NetcdfVarCreator.createXVariable(writer, NcDataType.DOUBLE, "x", "m", 2, true);
			final Variable y = NetcdfVarCreator.createYVariable(writer, NcDataType.DOUBLE, "y", "m", 2, true);
			// The projection variable is written from an EPSG CRS whose conversion has two
			// standard parallels, with metres as the coordinate unit to match the x and y
			// variables.
			final Variable crs = NetcdfVarCreator.createProjectionVariable(CerpCRSFactory.getCerpCRS("3083"), writer,
					NetcdfVarCreator.createCoordinateUnit("m"));
			final Variable data = NetcdfVarCreator.createDataVariable(writer, NcDataType.FLOAT, "data", "data", "1",
					Lists.newArrayList(y, x), null);
			// The grid_mapping attribute links the data variable to the projection variable by
			// name; without it getCerpCRS would find neither link and throw.
			writer.addVariableAttribute(data, new Attribute("grid_mapping", NetcdfUtil.getName(crs)));
			// The writer closes when this try block ends, so the file is complete before it is
			// reopened for reading.
			writer.create();
		}

		try (NetcdfFile file = NetcdfFiles.open(path)) {
			// On read-back the standard parallel attribute is numeric, so getCerpCRS widens all of
			// its values into one double array; that keeps both parallels instead of only the
			// first.
			final ProjectedCRS crs = (ProjectedCRS) CerpCRSFactory.getCerpCRS(file, "data").getGeotoolsCRS();
			final ParameterValueGroup parameters = crs.getConversionFromBase().getParameterValues();

			Assert.assertEquals(27.5, parameters.parameter("standard_parallel_1").doubleValue(), 1e-9);
			Assert.assertEquals(35.0, parameters.parameter("standard_parallel_2").doubleValue(), 1e-9);
		}
	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#getCerpCRS(java.lang.String)}.
	 */
	@Test
	public final void testGetCerpCRSString() throws NoSuchAuthorityCodeException, FactoryException, TransformException {

		final CerpCRS first = CerpCRSFactory.getCerpCRS("4326");

		Assert.assertNotNull(first);

		// Both the bare code and the EPSG-prefixed form are looked up through the same EPSG
		// authority factory and must give the same CRS.
		final CerpCRS second = CerpCRSFactory.getCerpCRS("EPSG:4326");

		Assert.assertNotNull(second);

		compareCRSes(first, second);

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#getProjectionParameter(ucar.unidata.geoloc.Projection, java.lang.String)}.
	 */
	@Test
	public final void testGetProjectionParameter() {

		final Projection projection = Mockito.mock(Projection.class);
		final String parameterName = "parameterName";
		final Parameter parameter = Mockito.mock(Parameter.class);

		Mockito.when(projection.getProjectionParameters()).thenReturn(Arrays.asList(parameter));
		// Name matching uses exact string equality, so this parameter is found and findFirst
		// returns it.
		Mockito.when(parameter.getName()).thenReturn("parameterName");

		final Optional<Parameter> result = CerpCRSFactory.getProjectionParameter(projection, "parameterName");

		Assertions.assertThat(result.isPresent()).isTrue();

	}

	/**
	 * Test method for
	 * {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory#getProjectionParameter(ucar.unidata.geoloc.Projection, java.lang.String)}.
	 */
	@Test
	public final void testGetProjectionParameterAbsent() {

		final Projection projection = Mockito.mock(Projection.class);
		final String parameterName = "parameterName";
		final Parameter parameter = Mockito.mock(Parameter.class);

		Mockito.when(projection.getProjectionParameters()).thenReturn(Arrays.asList(parameter));
		// The trailing hyphen makes the names differ, so no element passes the filter and the
		// result is empty rather than null.
		Mockito.when(parameter.getName()).thenReturn("parameterName-");

		final Optional<Parameter> result = CerpCRSFactory.getProjectionParameter(projection, "parameterName");

		Assertions.assertThat(result.isPresent()).isFalse();

	}

}
