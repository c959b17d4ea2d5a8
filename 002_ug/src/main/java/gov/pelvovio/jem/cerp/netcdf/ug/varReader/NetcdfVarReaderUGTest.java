/*
 * Tests the unstructured-grid NetCDF reader by having _TestAll.createTemporalDataset build a
 * temporal dataset and then running assertions on that dataset inside the callback passed to it.
 * setUp derives the grid sizes that every test shares. The count and ID tests use one data type
 * and one time step. The variable lookup tests loop over every data type except LONG and over
 * every time step. Any exception thrown inside a try-wrapped callback is turned into Assert.fail
 * carrying the exception message, so a failed lookup is reported as a test failure rather than an
 * error.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varReader;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellIdentifierUG;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import java.util.List;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.ma2.Array;
import ucar.nc2.Variable;

/**
 * NAME_ASCENDING makes JUnit run the test methods in alphabetical order of name, so the order is
 * the same on every run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfVarReaderUGTest {

	/**
	 * Side length of the coordinate set handed to the dataset builder; setUp derives the edge and
	 * cell counts from it.
	 */
	private int m_CoordSetSize;
	private NetcdfVarCreator.NcDataType m_DataType;
	private String m_DataVarName;
	private String m_EPSG;
	/**
	 * Expected number of cells in the built grid; the count, ID and transformer tests assert
	 * against it.
	 */
	private int m_NumCells;
	private int m_NumEdges;
	private int m_TSize;
	/**
	 * Default time step; only the non-looping tests use it directly.
	 */
	private NetcdfVarCreator.NcTimeStep m_TimeStep;
		
	/**
	 * Runs once before any test, so if the required-methods check throws, every test in the class
	 * fails.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		
		final Class<?> classToTest = NetcdfVarReaderUG.class;
		final Class<?> testingClass = NetcdfVarReaderUGTest.class;
		
		_TestAll.assertHasRequiredMethods(classToTest, testingClass);

	}

	/**
	 * JUnit calls this before each test, so every test starts from the same values even though the
	 * fields are mutable.
	 */
	@Before
	public void setUp() throws Exception {
		
		m_DataType = NetcdfVarCreator.NcDataType.DOUBLE;
		m_TimeStep = NetcdfVarCreator.NcTimeStep.days;
		m_CoordSetSize = 8;
		// With a set size of 8 this gives 6 edges, which is passed to the builder and asserted by
		// testGetEdgeCount.
		m_NumEdges = m_CoordSetSize - 2;
		// Built once from the default type and time step; the looping tests reuse this same name
		// for every data type and time step they build.
		m_DataVarName = new StringBuilder("d")
				.append(m_CoordSetSize)
				.append(m_DataType.toString())
				.append(m_TimeStep.toString()).toString();
		// 8 * 8 - (6 - 1) = 64 - 5 = 59 expected cells.
		m_NumCells = m_CoordSetSize * m_CoordSetSize - (m_NumEdges - 1 );
		// Number of time steps the builder writes into the temporal dataset.
		m_TSize = 5;
		// EPSG code passed as the dataset's coordinate reference.
		m_EPSG = "32617";
		
	}
	
	@Test
	public final void testGetCellCount() {
	
		// The callback receives the built dataset as x, and the cell count read from it must equal
		// the 59 derived in setUp.
		_TestAll.createTemporalDataset(m_DataVarName, 
				m_DataType,
				m_EPSG,
				m_CoordSetSize, 
				m_NumEdges, 
				m_TimeStep, 
				m_TSize, 
				x -> Assert.assertEquals(m_NumCells, NetcdfVarReaderUG.getCellCount(x)));
		
	}
	
	@Test
	public final void testGetCellIDs() {

		_TestAll.createTemporalDataset(m_DataVarName, m_DataType, m_EPSG, m_CoordSetSize, m_NumEdges, m_TimeStep, m_TSize, 
			x -> {

				try {
				
					// Cell IDs are read for the data variable found by name in the built dataset.
					final Array cellIDs = NetcdfVarReaderUG.getCellIDs(x, x.findVariable(m_DataVarName));
						
					Assert.assertEquals(m_NumCells, cellIDs.getSize());
					
					// IDs must be 1-based and consecutive: position i - 1 holds i, so for 59 cells
					// the array runs 1 through 59.
					for (int i = 1; i <= m_NumCells; i++) {
						Assert.assertEquals(i, cellIDs.getInt(i - 1));
					}
					
				} catch (Exception e) {
					Assert.fail(String.format("Unable to get cell IDs: %s", e.getMessage()));
				} 
				
			});
		
	}
	
	@Test
	public final void testGetCellIndexToCellTransformer() {

		_TestAll.createTemporalDataset(m_DataVarName, m_DataType, m_EPSG, m_CoordSetSize, m_NumEdges, m_TimeStep, m_TSize, 
			x -> {
				
				try {
					
					final Variable dataVariable = x.findVariable(m_DataVarName);
					
					final Function<Integer, Optional<CellIdentifierUG>> cellIndexToCellTransformer = 
							NetcdfVarReaderUG.getCellIndexToCellTransformer(x, dataVariable);
					
					final Array cellIDs = NetcdfVarReaderUG.getCellIDs(x, dataVariable);
						
					Assert.assertEquals(m_NumCells, cellIDs.getSize());
					
					// The loop runs from -1 to m_NumCells inclusive, so it also probes one index
					// below and one above the valid range 0..58; both of those must give an empty
					// Optional.
					for (int i = -1; i <= m_NumCells; i++) {
						
						boolean expected = true;
						
						if (i < 0 || i >= m_NumCells) {
							expected = false;
						}
						
						final Optional<CellIdentifierUG> result = cellIndexToCellTransformer.apply(i);
						
						Assert.assertEquals(expected, result.isPresent());
						
						if (expected) {
							// A valid index i maps to a cell with ID i + 1 and index i, for
							// example index 0 gives ID 1 and index 58 gives ID 59.
							Assert.assertEquals(i + 1, result.get().getID());
							Assert.assertEquals(i, result.get().getIndex());
						}
						
					}
					
				} catch (Exception e) {
					Assert.fail("Unable to get cell index to cell transformer: " + e.getMessage());
				} 
				
			});
		
	}
	
	@Test
	public final void testGetCellMapVariable() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			// Every looping test skips LONG, so the variable lookups are never checked against a
			// LONG dataset.
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							// The lookup starts from the data Variable, and the variable it
							// returns must carry the CELL_MAP name.
							final Variable var = NetcdfVarReaderUG.getCellMapVariable(x, x.findVariable(m_DataVarName));
							Assert.assertNotNull(var);
							Assert.assertEquals(VariableNameUG.CELL_MAP.getName(), NetcdfUtil.getName(var));
						});
				
			}
			
		}
		
	}
	
	@Test
	public final void testGetConnectionsVariable() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							// Same pattern as the cell map test: the variable found from the data
							// variable must carry the CONNECTIONS name.
							final Variable var = NetcdfVarReaderUG.getConnectionsVariable(x, x.findVariable(m_DataVarName));
							Assert.assertNotNull(var);
							Assert.assertEquals(VariableNameUG.CONNECTIONS.getName(), NetcdfUtil.getName(var));
						});
				
			}
			
		}
		
	}
	
	@Test
	public final void testGetCoordinatesVariableNames() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							
							try {
							
								// This lookup takes the data variable's name as a string rather
								// than a Variable, and exactly three coordinates are expected.
								final List<UGCoordinate> coordinatesVariableNames = 
										NetcdfVarReaderUG.getCoordinatesVariableNames(x, m_DataVarName); 
								Assert.assertEquals(3, coordinatesVariableNames.size());
							
							} catch (Exception e) {
								Assert.fail("Unable to get variables: " + e.getMessage());
							}
						});
				
			}
			
		}
		
	}
	
	@Test
	public final void testGetCoordinatesVariables() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							
							try {
							
								// The same three coordinates are expected here, returned as a map
								// from coordinate to Variable.
								final ImmutableMap<UGCoordinate, Variable> coordinatesVariables = 
										NetcdfVarReaderUG.getCoordinatesVariables(x, m_DataVarName); 
								Assert.assertEquals(3, coordinatesVariables.size());
							
							} catch (Exception e) {
								Assert.fail("Unable to get variables: " + e.getMessage());
							}
						});
				
			}
			
		}
		
	}
	
	@Test
	public final void testGetEdgeCount() {
	
		// The edge count read from the dataset must equal the 6 edges passed to the builder.
		_TestAll.createTemporalDataset(m_DataVarName, 
				m_DataType,
				m_EPSG,
				m_CoordSetSize, 
				m_NumEdges, 
				m_TimeStep, 
				m_TSize, 
				x -> Assert.assertEquals(m_NumEdges, NetcdfVarReaderUG.getEdgeCount(x)));
		
	}
	
	@Test
	public final void testGetLocationsVariable() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							final Variable var = NetcdfVarReaderUG.getLocationsVariable(x, x.findVariable(m_DataVarName));
							Assert.assertNotNull(var);
							Assert.assertEquals(VariableNameUG.LOCATIONS.getName(), NetcdfUtil.getName(var));
						});
				
			}
			
		}
		
	}

	@Test
	public final void testGetNodeCount() {
	
		// The expected node count is cells times edges: 59 * 6 = 354.
		_TestAll.createTemporalDataset(m_DataVarName, 
				m_DataType,
				m_EPSG,
				m_CoordSetSize, 
				m_NumEdges, 
				m_TimeStep, 
				m_TSize, 
				x -> Assert.assertEquals(m_NumCells * m_NumEdges, NetcdfVarReaderUG.getNodeCount(x)));
		
	}
	
	@Test
	public final void testGetTimeVariable() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							try {
							
								// The time variable is found by the data variable's name.
								final Variable var = NetcdfVarReaderUG.getTimeVariable(x, m_DataVarName);
								Assert.assertNotNull(var);
								// The expected name is the loop's timeStep value, so each time
								// step is checked against its own name even though the data
								// variable name stays fixed.
								Assert.assertEquals(String.valueOf(timeStep), NetcdfUtil.getName(var));
							
							} catch (Exception e) {
								Assert.fail("Unable to get variable: " + e.getMessage());
							}
						});
				
			}
			
		}
		
	}
	
	@Test
	public final void testGetUnstructuredGridVariables() {

		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName,
					dataType,
					m_EPSG,
					m_CoordSetSize,
					m_NumEdges,
					timeStep,
					m_TSize,
					x -> {
						
						try {
						
							final ImmutableMap<VariableNameUG, Variable> ugVariables =
								NetcdfVarReaderUG.getUnstructuredGridVariables(x, x.findVariable(m_DataVarName));
							
							// Every VariableNameUG constant must be a key in the returned map; any
							// extra keys are not checked.
							Lists.newArrayList(VariableNameUG.values())
								.forEach(v -> Assert.assertEquals(true, ugVariables.containsKey(v)));
						
						} catch (Exception e) {
							Assert.fail("Unable to get variables: " + e.getMessage());
						}
				
					});

			}
			
		}
		
	}
	
	@Test
	public final void testGetXVariable() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							try {
							
								// The x coordinate variable is looked up through the data variable
								// name and must be named "x".
								final Variable var = NetcdfVarReaderUG.getXVariable(x, m_DataVarName);
								Assert.assertNotNull(var);
								Assert.assertEquals("x", NetcdfUtil.getName(var));
							
							} catch (Exception e) {
								Assert.fail("Unable to get variable: " + e.getMessage());
							}
						});
				
			}
			
		}
		
	}
	
	@Test
	public final void testGetYVariable() {
		
		for (final NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values()) {
			
			final boolean isLong = dataType.equals(NetcdfVarCreator.NcDataType.LONG);
			
			if (isLong) {
				continue;
			}
			
			for (final NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values()) {

				_TestAll.createTemporalDataset(m_DataVarName, dataType, m_EPSG, m_CoordSetSize, m_NumEdges, timeStep, m_TSize,
						x -> {
							try {
							
								// Same as the x test, but the variable returned must be named "y".
								final Variable var = NetcdfVarReaderUG.getYVariable(x, m_DataVarName);
								Assert.assertNotNull(var);
								Assert.assertEquals("y", NetcdfUtil.getName(var));
							
							} catch (Exception e) {
								Assert.fail("Unable to get variable: " + e.getMessage());
							}
						});
				
			}
			
		}
		
	}	
	
}
