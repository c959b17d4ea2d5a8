/*
 * Tests NetcdfVarWriterUG.writeCellData over grid sizes 5 to 14 and edge counts from 3 up to one
 * less than the size, letting _TestAll.createTemporalDataset build each file and checking it in
 * the callback.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varWriter;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUG;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUGTest;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;

public class NetcdfVarWriterUGTest {

	/**
	 * @throws Exception
	 * @see _TestAll#assertHasRequiredMethods(Class, Class)
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Runs once before the tests, pairing the writer class with this test class.
		_TestAll.assertHasRequiredMethods(NetcdfVarWriterUG.class, NetcdfVarWriterUGTest.class);
	}

	@Test
	public final void testWriteCellData() {
		final String epsg = "32617";

		for(final NetcdfVarCreator.NcDataType dataType : Lists.newArrayList(NetcdfVarCreator.NcDataType.DOUBLE)) {
			for(final NetcdfVarCreator.NcTimeStep timeStep : Lists.newArrayList(NetcdfVarCreator.NcTimeStep.days)) {
				for(int i = 5; i < 15; i++) {
					for(int j = 3; j < i; j++) {
						final int tSize = 5;
						final String dataVarName = new StringBuilder("d").append(i).append(dataType.toString()).append(timeStep.toString()).toString();
						final int numEdges = j;
						// A sliding window of numEdges vertices over i*i grid vertices gives i*i -
						// (numEdges - 1) cells, e.g. 25 - 3 = 22 for i = 5 and 4 edges.
						final int numCells = (i * i) - (numEdges - 1);
						// Each cell gets its own node per edge, so 22 cells of 4 edges give 88
						// nodes.
						final int numNodes = numEdges * numCells;

						_TestAll.createTemporalDataset(dataVarName, dataType, epsg, i, numEdges, timeStep, tSize, x -> {
							final Variable dataVariable = x.findVariable(dataVarName);
							final Attribute gridMappingAttribute = dataVariable.findAttribute("grid_mapping");
							final Variable crsVariable = x.findVariable(gridMappingAttribute.getStringValue());
							CerpCRS cerpCRS = null;
							try {
								// Reads the CRS back from the grid_mapping variable and compares
								// it with the EPSG one.
								cerpCRS = CerpCRSFactoryUG.getCerpCRS(crsVariable, "m");
								CerpCRSFactoryUGTest.compareCRSes(CerpCRSFactory.getCerpCRS(epsg), cerpCRS);
							} catch (Exception e) {
								Assert.fail(String.format("Unable to get CRS from file: %s", e.getMessage()));
							}
							// Checks the written counts against the expected values.
							_TestAll.checkWrite(x, dataVarName, numCells, numEdges, numNodes);
						});
					}
				}
			}
		}
	}
}
