/*
 * Tests the two creators in NetcdfVarCreatorUGIosp by building variables on a NetcdfFile opened
 * through a minimal stub IO service provider over a temporary file, then inspecting what was
 * built. Each test hands a creator lambda and a checker lambda to createAndCheck, which runs them
 * in that order on the same file, with finish called in between. setUp must run before each test
 * so that the provider supplier and the RandomAccessFile exist. The checks cover names, data
 * types, shapes, sizes and attributes, never data values.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import static gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil.createNetcdfFile;
import static gov.pelvovio.jem.cerp.netcdf.ug._TestAll.assertHasRequiredMethods;
import static gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUGIosp.createDataVariable;
import static gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUGIosp.createUnstructuredGridVariables;
import static gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.finish;
import static gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.getName;
import static gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIosp.createXVariable;
import static gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIosp.createYVariable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.unidata.io.RandomAccessFile;

/**
 * Unit tests for {@link NetcdfVarCreatorUGIosp}.
 * 
 */
public class NetcdfVarCreatorUGIospTest {

    /**
     * Each get() builds a new anonymous provider, so every createAndCheck call opens its file with
     * its own provider instance.
     */
    private Supplier<AbstractIOServiceProvider> m_AbstractIOServiceProvider;
    /**
     * Opened read-only in setUp for each test and handed to createNetcdfFile together with the
     * provider.
     */
    private RandomAccessFile m_RAF;

    /**
     * Runs once before any test and stops the whole class if assertHasRequiredMethods rejects the
     * pairing of the class under test with this test class.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        final Class<?> classToTest = NetcdfVarCreatorUGIosp.class;
        final Class<?> testingClass = NetcdfVarCreatorUGIospTest.class;
        assertHasRequiredMethods(classToTest, testingClass);
    }

    /**
     * Any Throwable from creation, finish or checking, including assertion errors raised inside
     * the lambdas, is caught here and reported through fail with only its message.
     */
    private void createAndCheck(final Consumer<NetcdfFile> p_VariableCreator,
            final Consumer<NetcdfFile> p_VariableChecker) {
        // Read with created from RAF
        try (NetcdfFile n = createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF);) {
            // Call the creation method given
            p_VariableCreator.accept(n);
            // Called after all variables are added, so the checker sees the file only once finish
            // has been applied to it.
            finish(n);
            // Call the check method given
            p_VariableChecker.accept(n);
        }
        catch (final Throwable e) {
            fail(String.format("Unable to read from file: %s", e.getMessage()));
        }

    }

    @Before
    public void setUp() throws Exception {
        final String path = _TestAll.getTempFilePath();
        // Mode "r" opens for reading only, so the temp file must already exist at this path.
        m_RAF = new RandomAccessFile(path, "r");
        // readData returns null, so the stub gives structure and no data, which is why the
        // checkers only look at metadata.
        m_AbstractIOServiceProvider = () -> new AbstractIOServiceProvider() {

            @Override
            public String getFileTypeDescription() {
                return "Test";
            }

            @Override
            public String getFileTypeId() {
                return "Test";
            }

            @Override
            public boolean isValidFile(final RandomAccessFile p_File) throws IOException {
                // Accepts any file regardless of its contents.
                return true;
            }

            @Override
            public Array readData(final Variable p_Variable, final Section p_Section)
                    throws IOException, InvalidRangeException {
                return null;
            }

        };
    }

    /**
     * Test method for
     * {@link NetcdfVarCreatorUGIosp#createDataVariable(NetcdfFile, NcDataType, String, String, String, ImmutableMap, java.util.List, Number)}
     */
    @Test
    public final void testCreateDataVariable() {
        // The long type is not tested.
        for (final NcDataType dataType : NcDataType.values()) {
            // LONG is skipped, and every other NcDataType gets its own file and its own data
            // variable named test.
            if (!dataType.equals(NcDataType.LONG)) {
                final int numCells = 10;
                final int numEdges = 10;
                final String dataVarName = "test";
                // @formatter:off
                createAndCheck(w -> {
                    // Test creation
                    try {
                        final String meter = "meter";
                        // Coordinates variables
                        final Variable xVar = createXVariable(w,"x", meter, 1, false);
                        final Variable yVar = createYVariable(w,"y", meter, 1, false);
                        // Need ug variables
                        final ImmutableMap<VariableNameUG, Variable> ugVariables =
                                createUnstructuredGridVariables(w, numCells, numEdges);
                        // Use data type
                        final Variable dataVariable =
                                createDataVariable(w, dataType, dataVarName, "test", "cm", ugVariables, Lists.newArrayList(yVar, xVar), dataType.fillValueDefault());
                        // Exactly two coordinates (y then x) are passed, so createDataVariable
                        // adds no leading dimension and the variable spans only the cells
                        // dimension.
                        assertNotNull(dataVariable);
                        
                    } catch (final Exception e) {
                        fail(String.format("Unable to create ug variables: %s", e.getMessage()));
                    }
                }, r -> {
                    // Test created
                    final Variable dataVariable = r.findVariable(dataVarName);
                    assertNotNull(dataVariable);
                    assertEquals(dataVarName, getName(dataVariable));
                    // Length 1 follows from the two-coordinate list; a third coordinate would put
                    // the first coordinate's name in front as an extra dimension.
                    assertEquals(1, dataVariable.getShape().length);
                    assertEquals(dataType.getDataType(), dataVariable.getDataType());
                    assertNotNull(dataVariable.findAttribute("long_name"));
                    assertNotNull(dataVariable.findAttribute("units"));
                    assertNotNull(dataVariable.findAttribute("coordinates"));
                    // Present because each type's fillValueDefault is passed in; with a null fill
                    // value createDataVariable adds no _FillValue.
                    assertNotNull(dataVariable.findAttribute("_FillValue"));
                    // These three attributes hold the names of the CELL_MAP, CONNECTIONS and
                    // LOCATIONS variables taken from the grid map.
                    assertNotNull(dataVariable.findAttribute("mapping"));
                    assertNotNull(dataVariable.findAttribute("connectivity"));
                    assertNotNull(dataVariable.findAttribute("positions"));
                });
                // @formatter:on
            }
        }
    }

    /**
     * Test method for
     * {@link NetcdfVarCreatorUGIosp#createUnstructuredGridVariables(NetcdfFile, int, int)}
     */
    @Test
    public final void testCreateUnstructuredGridVariables() {
        // With 100 cells and 100 edges the expected sizes below come to 200, 10,000 and 20,000.
        final int numCells = 100;
        final int numEdges = 100;
        // @formatter:off
        createAndCheck(w -> {
            // Test creation
            try {
                final ImmutableMap<VariableNameUG, Variable> ugVariables =
                        createUnstructuredGridVariables(w, numCells, numEdges);
                // With variables created, check results
                Lists.newArrayList(VariableNameUG.values()).forEach(v -> {
                    // Confirms the returned map has an entry for every VariableNameUG constant.
                    assertEquals(true, ugVariables.containsKey(v));
                });
            } catch (final Exception e) {
                fail(String.format("Unable to create ug variables: %s", e.getMessage()));
            }
        }, r -> {
            // Test created
            Lists.newArrayList(VariableNameUG.values()).forEach(v -> {
                // Check size based on what is expected
                int size = 0;
                switch (v) {
                case CELL_MAP:
                    // The cell map spans cells by the TWO dimension, giving 100 * 2 = 200 values.
                    size = numCells * 2;
                    break;
                case CONNECTIONS:
                    // Connections span cells by edges, giving 100 * 100 = 10,000 values.
                    size = numCells * numEdges;
                    break;
                case LOCATIONS:
                    // Locations span nodes by TWO, so this expects the nodes dimension to hold
                    // numCells * numEdges entries: 100 * 100 * 2 = 20,000 values.
                    size = numCells * numEdges * 2;
                    break;
                // Leaves the expected size at 0 for any constant that has no case above.
                default:
                    break;
                }
                // Get the variable and check
                final Variable var = r.findVariable(v.getName());
                assertNotNull(var);
                // All three grid variables are created with NcDataType.INT.
                assertEquals(DataType.INT, var.getDataType());
                assertEquals(2, var.getDimensions().size());
                // getSize is the product of the dimension lengths, so it tests both dimensions
                // together.
                assertEquals(size, var.getSize());
            });
        });
        // @formatter:on
    }
}
