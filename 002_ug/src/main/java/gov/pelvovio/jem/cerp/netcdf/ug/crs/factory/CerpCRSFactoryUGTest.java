/*
 * Tests CerpCRSFactoryUG by creating temporal unstructured datasets through _TestAll with a known
 * EPSG code, reading the CRS back, and comparing it with the CRS built directly from that code.
 * The file-based reader is run over every data type except LONG and every time step. The
 * variable-based reader is run only for DOUBLE data with daily steps, and once more on an Albers
 * dataset to check that both standard parallels survive. Before any test,
 * _TestAll.assertHasRequiredMethods is called with the tested class and this class.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.crs.factory;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.util.FactoryException;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;

public class CerpCRSFactoryUGTest {

	/**
	 * Agreement is checked at one point, (0,0) in the expected CRS: the expected value is that
	 * point passed through an identity transform, and a matching actual CRS must return it within
	 * 1e-7 on both axes.
	 */
	public static void compareCRSes(CerpCRS p_ExpectedCRS, CerpCRS p_ActualCRS)
			throws TransformException, OperationNotFoundException, FactoryException {
		final Coordinate in = new Coordinate(0, 0);
		final Coordinate expected = new CoordinateTransformer(p_ExpectedCRS, p_ExpectedCRS).transform(in);
		final Coordinate actual = new CoordinateTransformer(p_ExpectedCRS, p_ActualCRS).transform(in);
		final double TOLERANCE = 1e-7;
		Assert.assertEquals(expected.x, actual.x, TOLERANCE);
		Assert.assertEquals(expected.y, actual.y, TOLERANCE);
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = CerpCRSFactoryUG.class;
		final Class<?> testingClass = CerpCRSFactoryUGTest.class;
		_TestAll.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public final void testGetCerpCRSNetcdfFileString() {
		for (NcDataType dataType : NcDataType.values()) {
			if (dataType.equals(NcDataType.LONG)) {
				continue;
			}
			for (NcTimeStep timeStep : NcTimeStep.values()) {
				final int coordSetSize = 5;
				final int numEdges = 3;
				final int tSize = 5;
				final String epsg = "32617";
				// Each data type and time-step pair gets its own variable name.
				final String dataVarName = "d5" + dataType.toString() + timeStep.toString();
				// The checks run in the callback, which receives the created dataset as x.
				_TestAll.createTemporalDataset(dataVarName, dataType, epsg, coordSetSize, numEdges, timeStep, tSize, x -> {
					CerpCRS cerpCRS = null;
					try {
						cerpCRS = CerpCRSFactoryUG.getCerpCRS(x, dataVarName);
						compareCRSes(CerpCRSFactory.getCerpCRS(epsg), cerpCRS);
					} catch (Exception e) {
						// An AssertionError from compareCRSes is not an Exception, so a mismatch
						// propagates as itself; only lookup or transform failures are reported
						// through this message.
						Assert.fail("Unable to get CRS from file: " + e.getMessage());
					}
				});
			}
		}
	}

	@Test
	public final void testGetCerpCRSVariableString() {
		for (NcDataType dataType : Lists.newArrayList(NcDataType.DOUBLE)) {
			for (NcTimeStep timeStep : Lists.newArrayList(NcTimeStep.days)) {

				final int coordSetSize = 5;
				final int numEdges = 3;
				final int tSize = 5;
				final String epsg = "32617";
				final String dataVarName = "d5" + dataType.toString() + timeStep.toString();
				_TestAll.createTemporalDataset(dataVarName, dataType, epsg, coordSetSize, numEdges, timeStep, tSize, x -> {
					Variable dataVariable = x.findVariable(dataVarName);
					// Follows grid_mapping to the mapping variable, as the file-based reader does,
					// and then passes explicit units of "m".
					Attribute gridMappingAttribute = dataVariable.findAttribute("grid_mapping");
					Variable crsVariable = x.findVariable(gridMappingAttribute.getStringValue());
					CerpCRS cerpCRS = null;
					try {
						// The variable-based reader looks up the projection by this variable's
						// name, so the test depends on the name _TestAll gives the mapping
						// variable.
						cerpCRS = CerpCRSFactoryUG.getCerpCRS(crsVariable, "m");
						compareCRSes(CerpCRSFactory.getCerpCRS(epsg), cerpCRS);
					} catch (Exception e) {
						e.printStackTrace();
						Assert.fail(String.format("Unable to get CRS from file: %s", e.getMessage()));
					}
				});
			}
		}
	}

	/**
	 * A grid mapping with two standard parallels (EPSG:3083, 27.5 and 35) is read back with both.
	 */
	@Test
	public final void testGetCerpCRSVariableStringStandardParallels() {
		final String dataVarName = "d5albers";
		_TestAll.createTemporalDataset(dataVarName, NcDataType.DOUBLE, "3083", 5, 3, NcTimeStep.days, 5, x -> {
			Variable crsVariable = x.findVariable(x.findVariable(dataVarName).findAttribute("grid_mapping").getStringValue());
			try {
				ProjectedCRS crs = (ProjectedCRS) CerpCRSFactoryUG.getCerpCRS(crsVariable, "m").getGeotoolsCRS();
				// Reads the parameters back from the projected CRS's conversion to check the
				// array-valued attribute path end to end.
				ParameterValueGroup parameters = crs.getConversionFromBase().getParameterValues();
				Assert.assertEquals(27.5, parameters.parameter("standard_parallel_1").doubleValue(), 1e-9);
				Assert.assertEquals(35.0, parameters.parameter("standard_parallel_2").doubleValue(), 1e-9);
			} catch (Exception e) {
				// Rethrown as an AssertionError so that any failure, with its cause attached,
				// fails the test.
				throw new AssertionError(e);
			}
		});
	}
}
