/*
 * Round-trip tests for the unstructured-grid variable creators: each test defines dimensions and
 * variables through a NetcdfWriter, writes the file, then reopens it with NetcdfFiles and checks
 * data types, dimension counts, element counts and attributes. createAndCheck carries that
 * sequence, running a creator callback before the writer's create() and a checker callback only
 * once the writer has been closed and the file reopened. The two data-variable tests run the same
 * checks for every NcDataType except LONG, differing only in which createDataVariable overload
 * they call.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;

public class NetcdfVarCreatorUGTest {
	/**
	 * Both callbacks use the same temp path, so the checker sees exactly what the creator wrote;
	 * the writer is closed by try-with-resources before the file is reopened for reading.
	 */
	private static void createAndCheck(Consumer<NetcdfWriter> p_VariableCreator,
									   Consumer<NetcdfFile> p_VariableChecker) {
		
		String path = _TestAll.getTempFilePath();
		
		try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
			p_VariableCreator.accept(w);
			// create() runs after the callback, so every dimension and variable must already be
			// defined on the writer when the callback returns.
			w.create();
		}
		catch (Exception e) {
			// Only Exceptions land here; an AssertionError raised inside the creator callback is
			// an Error, so it passes through unchanged and fails the test with its own message.
			e.printStackTrace();
			Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
		}
		
		try (NetcdfFile r = NetcdfFiles.open(path)) {
			p_VariableChecker.accept(r);
		} 
		catch (Throwable e) {
			Assert.fail(String.format("Unable to read from file: %s", e.getMessage()));
		}	
	}

	/**
	 * Runs once before any test in this class, handing the class under test and this test class to
	 * the shared helper; if it throws, none of the tests run.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = NetcdfVarCreatorUG.class;
		Class<?> testingClass = NetcdfVarCreatorUGTest.class;
		_TestAll.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public final void testCreateCellMapVariable() {
		// Expected element count is numCells times the length of the second dimension: 100 * 2 =
		// 200 INT values across 2 dimensions.
		int numCells = 100;
		String varName = VariableNameUG.CELL_MAP.getName();
		
		createAndCheck(w -> {
			// Create dimensions.
			Dimension cellsDimension = NetcdfDimCreatorUG.createCellsDimension(w, numCells);
			Dimension twoDimension = NetcdfDimCreatorUG.createTwoDimension(w);
			
			// Create variable.
			Variable var = null;
			try {
				// The variable name comes from the enum, so the checker can look it up by the same
				// string after the file is reopened.
				var = NetcdfVarCreatorUG.createCellMapVariable(w, varName, cellsDimension, twoDimension);
			} 
			catch (Exception e) {
				Assert.fail(String.format("Unable to create variable: %s", e.getMessage()));
			}
			
			Assert.assertNotNull(var);
		}, r -> {
			// Get variable.
			Variable var = r.findVariable(varName);
			
			// Check basic properties.
			Assert.assertNotNull(var);
			Assert.assertEquals(DataType.INT, var.getDataType());
			Assert.assertEquals(2, var.getDimensions().size());
			// getSize() is the product of the dimension lengths, so this also confirms that the
			// "two" dimension has length 2.
			Assert.assertEquals(numCells*2, var.getSize());
		});
	}
	
	@Test
	public final void testCreateConnectionsVariable() {
		int numCells = 100;
		int numEdges = 100;
		String varName = VariableNameUG.CONNECTIONS.getName();
		
		createAndCheck(w -> {
			// Create dimensions.
			Dimension cellsDimension = NetcdfDimCreatorUG.createCellsDimension(w, numCells);
			Dimension edgesDimension = NetcdfDimCreatorUG.createEdgesDimension(w, numEdges);
			
			// Create variable.
			Variable var = null;
			try {
				var = NetcdfVarCreatorUG.createConnectionsVariable(w, varName, cellsDimension, edgesDimension);
			} 
			catch (Exception e) {
				Assert.fail(String.format("Unable to create variable: %s", e.getMessage()));
			}
			
			Assert.assertNotNull(var);
		}, r -> {
			// Get variable.
			Variable var = r.findVariable(varName);
			
			// Check basic properties.
			Assert.assertNotNull(var);
			Assert.assertEquals(DataType.INT, var.getDataType());
			Assert.assertEquals(2, var.getDimensions().size());
			// Cells by edges: 100 * 100 = 10000 elements.
			Assert.assertEquals(numCells*numEdges, var.getSize());
		});
	}

	@Test
	public final void testCreateDataVariableNetcdfWriterNcDataTypeStringStringStringImmutableMapListNumber() {
		// Each non-LONG data type gets its own createAndCheck call, so each one goes through a
		// full write and read.
		for (NcDataType dataType : NcDataType.values()) {
			
			// LONG is skipped.
			if (!dataType.equals(NcDataType.LONG)) {
				int numCells = 10;
				int numEdges = 10;
				String dataVarName = "test";

				createAndCheck(w -> {
					try {
						String units = "meter";
						
						// Create XY variables.
						Variable xVar = NetcdfVarCreator.createXVariable(w, "x", 
								                                         units, 1, false);
						// Both coordinate variables share the units "meter"; they are passed in y,
						// x order to the data variable, and the checker only requires that a
						// "coordinates" attribute exists.
						Variable yVar = NetcdfVarCreator.createYVariable(w, "y", 
								                                         units, 1, false);
						
						// Create unstructured grid variables.
						ImmutableMap<VariableNameUG, Variable> ugVariables = NetcdfVarCreatorUG.createUnstructuredGridVariables(w, numCells, numEdges);

						// Now add the data variable.
						Variable dataVariable = NetcdfVarCreatorUG.createDataVariable(w, dataType, dataVarName, "test", "cm",
																					  ugVariables, Lists.newArrayList(yVar, xVar), dataType.fillValueDefault());
						// The map overload receives the whole result of
						// createUnstructuredGridVariables and picks the grid variables it needs
						// from it.
						Assert.assertNotNull(dataVariable);
					} 
					catch (Exception e) {
						Assert.fail(String.format("Unable to create ug variables: %s", e.getMessage()));
					}
				}, r -> {
					// Get variable.
					Variable dataVariable = r.findVariable(dataVarName);
					
					// Check basics.
					Assert.assertNotNull(dataVariable);
					Assert.assertEquals(dataVarName, NetcdfUtil.getName(dataVariable));
					// A shape of length 1 means the data variable has exactly one dimension, even
					// though each grid variable it refers to has two.
					Assert.assertEquals(1, dataVariable.getShape().length);
					// The NetCDF DataType stored in the file must match the one mapped from the
					// NcDataType used to create it.
					Assert.assertEquals(dataType.getDataType(), dataVariable.getDataType());		
					Assert.assertNotNull(dataVariable.findAttribute("long_name"));
					Assert.assertNotNull(dataVariable.findAttribute("units"));
					Assert.assertNotNull(dataVariable.findAttribute("coordinates"));
					Assert.assertNotNull(dataVariable.findAttribute("_FillValue"));
					
					// Check UG stuff.
					Assert.assertNotNull(dataVariable.findAttribute(VariableNameUG.CELL_MAP.getAttributeName()));
					// These attributes are looked up by getAttributeName(), not getName(), so the
					// data variable points at the grid variables through the second string of each
					// enum constant.
					Assert.assertNotNull(dataVariable.findAttribute(VariableNameUG.CONNECTIONS.getAttributeName()));
					Assert.assertNotNull(dataVariable.findAttribute(VariableNameUG.LOCATIONS.getAttributeName()));
				});
			}
		}
	}

	@Test
	public final void testCreateDataVariableNetcdfWriterNcDataTypeStringStringStringListVariableVariableVariableListNumber() {
		for (NcDataType dataType : NcDataType.values()) {
			
			// LONG is skipped.
			if (!dataType.equals(NcDataType.LONG)) {
				int numCells = 10;
				int numEdges = 10;
				String dataVarName = "test";

				createAndCheck(w -> {
					try {
						String units = "meter";
						
						// Create XY variables.
						Variable xVar = NetcdfVarCreator.createXVariable(w, "x", 
								                                         units, 1, false);
						Variable yVar = NetcdfVarCreator.createYVariable(w, "y", 
								                                         units, 1, false);
						
						// Create unstructured grid variables.
						ImmutableMap<VariableNameUG, Variable> ugVariables = NetcdfVarCreatorUG.createUnstructuredGridVariables(w, numCells, numEdges);

						// Now add the data variable.
						Variable cellMap = ugVariables.get(VariableNameUG.CELL_MAP);
						// The single dimension handed to the data variable is the first dimension
						// of the cell map variable, which keeps this overload's result
						// one-dimensional, as checked below.
						List<Dimension> dimensions = Lists.newArrayList(cellMap.getDimension(0));
						Variable connections = ugVariables.get(VariableNameUG.CONNECTIONS);
						Variable locations = ugVariables.get(VariableNameUG.LOCATIONS);
						List<Variable> coordinates = Lists.newArrayList(yVar, xVar);
						// This overload takes the dimensions and the three grid variables
						// separately rather than as a map; the checker asserts the same attributes
						// as the map-based test.
						Variable dataVariable = NetcdfVarCreatorUG.createDataVariable(w, dataType, dataVarName, "test", "cm",
																					  dimensions, cellMap, connections, locations,
																					  coordinates, dataType.fillValueDefault());
						Assert.assertNotNull(dataVariable);
					} 
					catch (Exception e) {
						Assert.fail(String.format("Unable to create ug variables: %s", e.getMessage()));
					}
				}, r -> {
					// Get variable.
					Variable dataVariable = r.findVariable(dataVarName);
					
					// Check basics.
					Assert.assertNotNull(dataVariable);
					Assert.assertEquals(dataVarName, NetcdfUtil.getName(dataVariable));
					Assert.assertEquals(1, dataVariable.getShape().length);
					Assert.assertEquals(dataType.getDataType(), dataVariable.getDataType());		
					Assert.assertNotNull(dataVariable.findAttribute("long_name"));
					Assert.assertNotNull(dataVariable.findAttribute("units"));
					Assert.assertNotNull(dataVariable.findAttribute("coordinates"));
					Assert.assertNotNull(dataVariable.findAttribute("_FillValue"));
					
					// Check UG stuff.
					Assert.assertNotNull(dataVariable.findAttribute(VariableNameUG.CELL_MAP.getAttributeName()));
					Assert.assertNotNull(dataVariable.findAttribute(VariableNameUG.CONNECTIONS.getAttributeName()));
					Assert.assertNotNull(dataVariable.findAttribute(VariableNameUG.LOCATIONS.getAttributeName()));
				});
			}
		}
	}
	
	@Test
	public final void testCreateLocationsVariable() {
		int numNodes = 100;
		String varName = VariableNameUG.CELL_MAP.getName();
		
		createAndCheck(w -> {
			// Create dimensions.
			Dimension nodesDimension = NetcdfDimCreatorUG.createNodesDimension(w, numNodes);
			Dimension twoDimension = NetcdfDimCreatorUG.createTwoDimension(w);
			
			// Create variable.
			Variable var = null;
			try {
				var = NetcdfVarCreatorUG.createLocationsVariable(w, varName, nodesDimension, twoDimension);
			} 
			catch (Exception e) {
				Assert.fail(String.format("Unable to create variable: %s", e.getMessage()));
			}
			
			Assert.assertNotNull(var);
		}, r -> {
			// Get variable.
			Variable var = r.findVariable(varName);
			
			// Check basic properties.
			Assert.assertNotNull(var);
			Assert.assertEquals(DataType.INT, var.getDataType());
			Assert.assertEquals(2, var.getDimensions().size());
			Assert.assertEquals(numNodes*2, var.getSize());
		});
	}

	@Test
	public final void testCreateUnstructuredGridVariables() {
		int numCells = 100;
		int numEdges = 100;
		
		createAndCheck(w -> {
			try {
				// Create.
				ImmutableMap<VariableNameUG, Variable> ugVariables = 
						NetcdfVarCreatorUG.createUnstructuredGridVariables(w, numCells, numEdges);
				
				// Check that they are correct.
				Lists.newArrayList(VariableNameUG.values()).forEach(v -> 
					Assert.assertEquals(true, ugVariables.containsKey(v))
				);
			} 
			catch (Exception e) {
				Assert.fail(String.format("Unable to create ug variables: %s", e.getMessage()));
			}
		}, r -> {
			// Check that they are correct.
			Lists.newArrayList(VariableNameUG.values()).forEach(v -> {
				// size stays 0 for any constant not handled by the switch; the three cases below
				// cover all three current constants.
				int size = 0;
				switch (v) {
					case CELL_MAP:
						size = numCells*2;
						break;
					case CONNECTIONS:
						// 100 * 100 = 10000 elements.
						size = numCells*numEdges;
						break;
					case LOCATIONS:
						// (100 * 2) * 100 = 20000 elements.
						size = (numCells*2)*numEdges;
						break;
				}
				
				// Get variable.
				Variable var = r.findVariable(v.getName());
				
				// Check basic properties.
				Assert.assertNotNull(var);
				Assert.assertEquals(DataType.INT, var.getDataType());
				// Each grid variable is expected to be a two-dimensional INT variable whose
				// element count matches the size chosen above.
				Assert.assertEquals(2, var.getDimensions().size());
				Assert.assertEquals(size, var.getSize());
			});
		});
	}
}
