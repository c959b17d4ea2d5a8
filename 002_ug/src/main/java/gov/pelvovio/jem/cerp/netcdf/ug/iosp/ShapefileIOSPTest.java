/*
 * Tests a NetCDF I/O service provider that presents polygon shapefiles as unstructured-grid NetCDF
 * files, with each polygon part becoming one cell. It uses two kinds of input: a stored shapefile,
 * and small shapefiles the class writes byte by byte. setUp fills the expected counts and columns
 * before each test, and checkStaticNc and checkTemporalNc compare an opened file against those
 * fields. writeShapefile, getMadeCellVertices and checkMadeNc share MADE_FEATURES, so the written
 * file, the expected vertices and the expected attribute values always agree. Time-series tests
 * pass hints that join text-file columns to a shapefile attribute and check the resulting
 * time-by-cell variable.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellIdentifierUG;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.ShapefileIOSP.Hint;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.TimeSeriesTextIOSPTest.TimeStampCase;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.DimensionNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.assertj.core.api.Assertions;
import org.geotools.data.DataStore;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.mockito.Mockito;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.unidata.io.RandomAccessFile;

/**
 * Tests run in ascending method-name order. Each test still opens its own files, and setUp resets
 * the shared fields before each one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShapefileIOSPTest {
    /**
     * Number of variables whose only dimension is the cells dimension, the feature_id variable
     * included.
     */
    private int m_ExpectedStaticDataVariablesCount;

    private int m_ExpectedCells;

    private int m_ExpectedEdges;

    /**
     * Length expected for both the x and the y coordinate variable of every data variable.
     */
    private int m_ExpectedCoords;

    /**
     * Number of time steps in the generated time-series files; also the length expected for the
     * time variable.
     */
    private int m_TSteps;

    /**
     * Column names written to the time-series files; cells whose name is not among them get the
     * fill value.
     */
    private List<String> m_Columns;

    /**
     * Expected feature_id value for each cell, indexed by cell; a repeated value means one feature
     * split into several cells.
     */
    private int[] m_ExpectedCellIDs;

    private String m_ShpPath;

    /**
     * Checks a file opened without time-series hints. Every variable with the cells dimension as
     * its only dimension must carry the same mesh variables, which are sized from the m_Expected
     * fields. The node count must equal cells times edges, so with setUp's values 10 cells and
     * 2701 edges give 27010 nodes.
     */
    private void checkStaticNc(NetcdfFile p_NcFile) {
        int cellCount = NetcdfVarReaderUG.getCellCount(p_NcFile);
        int edgeCount = NetcdfVarReaderUG.getEdgeCount(p_NcFile);
        int nodeCount = NetcdfVarReaderUG.getNodeCount(p_NcFile);

        Assert.assertEquals("cells", m_ExpectedCells, cellCount);
        Assert.assertEquals("edges", m_ExpectedEdges, edgeCount);
        int expectedNodes = m_ExpectedCells * m_ExpectedEdges;
        Assert.assertEquals("nodes", expectedNodes, nodeCount);

        // Conditions:
        // - data variable has a single dimension named DimensionNameUG.CELLS.getName()
        // - the "feature_id" variable is one of them
        Variable fidVariable = null;
        List<Variable> dataVariables = Lists.newArrayList();
        // Picks data variables by shape rather than by name: one dimension, and that dimension is
        // the cells dimension. The feature_id variable is found in the same pass.
        for (Variable candidateDataVariable : p_NcFile.getVariables()) {
            if (candidateDataVariable.getDimensions().size() == 1) {
                if (NetcdfUtil.getName(candidateDataVariable.getDimension(0)).equals(DimensionNameUG.CELLS.getName())) {
                    dataVariables.add(candidateDataVariable);
                    if (NetcdfUtil.getName(candidateDataVariable).equals("feature_id")) {
                        fidVariable = candidateDataVariable;
                    }
                }
            }
        }

        Assert.assertNotNull(fidVariable);
        // The count includes feature_id, so 9 means feature_id plus eight other per-cell
        // variables.
        Assert.assertEquals(m_ExpectedStaticDataVariablesCount, dataVariables.size());

        // iterate over data variables
        for (Variable dataVariable : dataVariables) {
            String dataVarName = NetcdfUtil.getName(dataVariable);

            // check cell ids
            Array cellIDs = null;
            try {
                cellIDs = NetcdfVarReaderUG.getCellIDs(p_NcFile, dataVariable);
            } catch (Exception e) {
                Assert.fail(String.format("Unable to get cell IDs: %s", e.getMessage()));
                return;
            }

            // Cell IDs are 1-based, so cell index i must hold ID i + 1.
            for (int i = 0; i < m_ExpectedCells; i++) {
                Assert.assertEquals(i + 1, cellIDs.getInt(i));
            }

            // check x values
            Variable xVariable = null;
            try {
                xVariable = NetcdfVarReaderUG.getXVariable(p_NcFile, dataVarName);
                Assert.assertNotNull(xVariable);
                Array read = xVariable.read();
                Assert.assertEquals(m_ExpectedCoords, read.getSize());
            } catch (Exception e) {
                Assert.fail("Unable to read x variable: " + e.getMessage());
            }

            // check y values
            Variable yVariable = null;
            try {
                yVariable = NetcdfVarReaderUG.getYVariable(p_NcFile, dataVarName);
                Assert.assertNotNull(yVariable);
                Array read = yVariable.read();
                Assert.assertEquals(m_ExpectedCoords, read.getSize());
            } catch (Exception e) {
                Assert.fail("Unable to read y variable: " + e.getMessage());
            }

            // check cell map values
            try {
                Variable cellMapVariable = NetcdfVarReaderUG.getCellMapVariable(p_NcFile, dataVariable);
                Assert.assertNotNull(cellMapVariable);
                // The cell map has two columns per cell, so 10 cells give 20 values.
                Assert.assertEquals(m_ExpectedCells * 2, cellMapVariable.read().getSize());

                // The two reads take the columns as separate 10-by-1 slices. Column 0 must hold
                // IDs 1..10 and column 1 the 0-based indices 0..9.
                Array cellIDsRead = cellMapVariable.read(new int[] {0, 0}, new int[] {m_ExpectedCells, 1});
                Array cellIndicesRead = cellMapVariable.read(new int[] {0, 1}, new int[] {m_ExpectedCells, 1});
                for (int i = 0; i < m_ExpectedCells; i++) {
                    Assert.assertEquals(i, cellIndicesRead.getInt(i));
                    Assert.assertEquals(i + 1, cellIDsRead.getInt(i));
                }
            } catch (Exception e) {
                Assert.fail("Unable to read cell map variable: " + e.getMessage());
            }

            // check connectivity values
            try {
                Variable connectionsVariable = NetcdfVarReaderUG.getConnectionsVariable(p_NcFile, dataVariable);
                Assert.assertNotNull(connectionsVariable);
                Assert.assertEquals(m_ExpectedCells * m_ExpectedEdges, connectionsVariable.read().getSize());
            } catch (Exception e) {
                Assert.fail("Unable to read connections variable: " + e.getMessage());
            }

            // check locations values
            try {
                Variable locationsVariable = NetcdfVarReaderUG.getLocationsVariable(p_NcFile, dataVariable);
                Assert.assertNotNull(locationsVariable);
                // Each node has an x and a y value, so 27010 nodes give 54020 location values.
                int expectedSize = expectedNodes * 2;
                Assert.assertEquals(expectedSize, locationsVariable.read().getSize());
            } catch (Exception e) {
                Assert.fail("Unable to read locations variable: " + e.getMessage());
            }

            // The long_name is the file's base name without directory or extension, a space, then
            // the variable name.
            String expectedLongName = String.format("%s %s", Files.getNameWithoutExtension(p_NcFile.getLocation()), dataVarName);
            Attribute longNameAttribute = dataVariable.findAttribute("long_name");
            Assert.assertNotNull(longNameAttribute);
            Assert.assertEquals(expectedLongName, longNameAttribute.getStringValue());

            // read data variable
            Array read = null;
            try {
                read = dataVariable.read();
            } catch (IOException e) {
                Assert.fail("Unable to read data variable: " + dataVarName + ": " + e.getMessage());
                return;
            }

            Assert.assertEquals(m_ExpectedCells, read.getSize());

            // verify FID contents
            if (dataVariable.equals(fidVariable)) {
                // Only feature_id has known contents; the other static variables are checked only
                // for their size.
                for (int i = 0; i < m_ExpectedCells; i++) {
                    Assert.assertEquals(m_ExpectedCellIDs[i], read.getInt(i));
                }

                continue;
            }
        }
    }

    /**
     * Checks a file opened with time-series hints. It performs the same mesh checks as
     * checkStaticNc, then checks the named temporal variable's time axis, units, type, fill value
     * and cell_names attribute. Finally it reads every value, with the cell's name choosing the
     * expected column. p_TimeStep sets the dates that the time variable must decode to.
     */
    private void checkTemporalNc(NetcdfFile p_NcFile,
            String p_DataVariableName,
            String p_DataVariableUnits,
            NcDataType p_DataVariableType,
            Number p_FillValue,
            NcTimeStep p_TimeStep) {

        int cellCount = NetcdfVarReaderUG.getCellCount(p_NcFile);
        int edgeCount = NetcdfVarReaderUG.getEdgeCount(p_NcFile);
        int nodeCount = NetcdfVarReaderUG.getNodeCount(p_NcFile);

        Assert.assertEquals("cells", m_ExpectedCells, cellCount);
        Assert.assertEquals("edges", m_ExpectedEdges, edgeCount);
        int expectedNodes = m_ExpectedCells * m_ExpectedEdges;
        Assert.assertEquals("nodes", expectedNodes, nodeCount);

        // Conditions:
        // - static data variable has a single dimension named DimensionNameUG.CELLS.getName()
        // - the "feature_id" variable is one of them
        Variable fidVariable = null;
        List<Variable> staticDataVariables = Lists.newArrayList();
        // The static variables are still the one-dimensional cell variables; the temporal variable
        // has a time dimension too, so it is not among them.
        for (Variable candidateDataVariable : p_NcFile.getVariables()) {
            if (candidateDataVariable.getDimensions().size() == 1) {
                if (NetcdfUtil.getName(candidateDataVariable.getDimension(0)).equals(DimensionNameUG.CELLS.getName())) {
                    staticDataVariables.add(candidateDataVariable);
                    if (NetcdfUtil.getName(candidateDataVariable).equals("feature_id")) {
                        fidVariable = candidateDataVariable;
                    }
                }
            }
        }

        Assert.assertNotNull(fidVariable);
        Assert.assertEquals(m_ExpectedStaticDataVariablesCount, staticDataVariables.size());

        // get temporal variable
        Variable dataVariable = p_NcFile.findVariable(p_DataVariableName);
        Assert.assertNotNull(dataVariable);
        // The temporal variable holds one value per time step per cell, so 2 steps and 10 cells
        // give 20.
        Assert.assertEquals(m_TSteps * m_ExpectedCells, dataVariable.getSize());

        String dataVarName = NetcdfUtil.getName(dataVariable);

        // check cell ids
        Array cellIDs = null;
        try {
            cellIDs = NetcdfVarReaderUG.getCellIDs(p_NcFile, dataVariable);
        } catch (Exception e) {
            Assert.fail(String.format("Unable to get cell IDs: %s", e.getMessage()));
            return;
        }

        for (int i = 0; i < m_ExpectedCells; i++) {
            Assert.assertEquals(i + 1, cellIDs.getInt(i));
        }

        // check time values
        Variable tVariable = null;
        try {
            tVariable = NetcdfVarReaderUG.getTimeVariable(p_NcFile, dataVarName);
            Assert.assertNotNull(tVariable);
            Array read = tVariable.read();
            Assert.assertEquals(m_TSteps, read.getSize());

            // check date values
            List<Date> expectedDates = _TestAll.getDates(p_TimeStep, m_TSteps);
            // Decoded dates must match one for one the dates _TestAll builds for the same time
            // step and count.
            Date[] actualDates = NetcdfVarReader.getDates(p_NcFile, NetcdfUtil.getName(tVariable));
            Assert.assertEquals(expectedDates.size(), actualDates.length);
            for (int i = 0; i < expectedDates.size(); i++) {
                Assert.assertEquals(expectedDates.get(i), actualDates[i]);
            }
        } catch (Exception e) {
            Assert.fail("Unable to read time variable: " + e.getMessage());
        }

        // check x values
        Variable xVariable = null;
        try {
            xVariable = NetcdfVarReaderUG.getXVariable(p_NcFile, dataVarName);
            Assert.assertNotNull(xVariable);
            Array read = xVariable.read();
            Assert.assertEquals(m_ExpectedCoords, read.getSize());
        } catch (Exception e) {
            Assert.fail("Unable to read x variable: " + e.getMessage());
        }

        // check y values
        Variable yVariable = null;
        try {
            yVariable = NetcdfVarReaderUG.getYVariable(p_NcFile, dataVarName);
            Assert.assertNotNull(yVariable);
            Array read = yVariable.read();
            Assert.assertEquals(m_ExpectedCoords, read.getSize());
        } catch (Exception e) {
            Assert.fail("Unable to read y variable: " + e.getMessage());
        }

        // check cell map values
        try {
            Variable cellMapVariable = NetcdfVarReaderUG.getCellMapVariable(p_NcFile, dataVariable);
            Assert.assertNotNull(cellMapVariable);
            Assert.assertEquals(m_ExpectedCells * 2, cellMapVariable.read().getSize());

            Array cellIDsRead = cellMapVariable.read(new int[] {0, 0}, new int[] {m_ExpectedCells, 1});
            Array cellIndicesRead = cellMapVariable.read(new int[] {0, 1}, new int[] {m_ExpectedCells, 1});
            for (int i = 0; i < m_ExpectedCells; i++) {
                Assert.assertEquals(i, cellIndicesRead.getInt(i));
                Assert.assertEquals(i + 1, cellIDsRead.getInt(i));
            }
        } catch (Exception e) {
            Assert.fail("Unable to read cell map variable: " + e.getMessage());
        }

        // check connectivity values
        try {
            Variable connectionsVariable = NetcdfVarReaderUG.getConnectionsVariable(p_NcFile, dataVariable);
            Assert.assertNotNull(connectionsVariable);
            Assert.assertEquals(m_ExpectedCells * m_ExpectedEdges, connectionsVariable.read().getSize());
        } catch (Exception e) {
            Assert.fail("Unable to read connections variable: " + e.getMessage());
        }

        // check locations values
        try {
            Variable locationsVariable = NetcdfVarReaderUG.getLocationsVariable(p_NcFile, dataVariable);
            Assert.assertNotNull(locationsVariable);
            int expectedSize = expectedNodes * 2;
            Assert.assertEquals(expectedSize, locationsVariable.read().getSize());
        } catch (Exception e) {
            Assert.fail("Unable to read locations variable: " + e.getMessage());
        }

        // check contents
        String expectedLongName = String.format("%s %s", Files.getNameWithoutExtension(p_NcFile.getLocation()), dataVarName);
        Attribute longNameAttribute = dataVariable.findAttribute("long_name");
        Assert.assertNotNull(longNameAttribute);
        Assert.assertEquals(expectedLongName, longNameAttribute.getStringValue());

        // check units
        Attribute unitsAttribute = dataVariable.findAttribute("units");
        Assert.assertNotNull(unitsAttribute);
        Assert.assertEquals(p_DataVariableUnits, unitsAttribute.getStringValue());

        // check data type
        Assert.assertEquals(p_DataVariableType, NcDataType.fromDataType(dataVariable.getDataType()));

        // check fill value
        Number fillValue = NetcdfVarReader.getFillValue(dataVariable);
        // A delta of Double.MIN_NORMAL makes this an exact comparison for any value that is not
        // subnormal.
        Assert.assertEquals(p_FillValue.doubleValue(), fillValue.doubleValue(), Double.MIN_NORMAL);

        // get column names via attribute
        Attribute cellsAttribute = dataVariable.findAttribute("cell_names");
        // cell_names must hold one name per cell; it drives the column lookup below.
        Assert.assertNotNull(cellsAttribute);
        Assert.assertEquals(true, cellsAttribute.isArray());
        Assert.assertEquals(m_ExpectedCells, cellsAttribute.getLength());
        List<String> cellNames = Lists.newArrayList();
        for (int i = 0; i < cellsAttribute.getLength(); i++) {
            cellNames.add(cellsAttribute.getStringValue(i));
        }

        // The expected values are cast to this class, so integer variable types are compared
        // against truncated or rounded test values rather than the raw doubles.
        Class<? extends Number> primitiveClassType = dataVariable.getDataType().getPrimitiveClassType();

        // read data variable
        Array read = null;
        try {
            read = dataVariable.read();
        } catch (IOException e) {
            Assert.fail("Unable to read data variable: " + dataVarName + ": " + e.getMessage());
            return;
        }

        for (int cellIndex = 0; cellIndex < m_ExpectedCells; cellIndex++) {
            // indexOf returns -1 when the cell's name is not a column, and then the cell must hold
            // the fill value at every step.
            int colIndex = m_Columns.indexOf(cellNames.get(cellIndex));

            for (int tStep = 0; tStep < m_TSteps; tStep++) {
                Number expectedValue = p_FillValue;

                if (colIndex >= 0) {
                    // The expected value depends only on the column index and the time step, so it
                    // matches whatever values the data file was generated with.
                    double typeDependentValue = TimeSeriesTextIOSPTest.getExpectedValue(colIndex, tStep);
                    expectedValue = NetcdfUtil.cast(typeDependentValue, primitiveClassType);
                }

                Index index = read.getIndex();
                // The array is indexed as (time, cell), so the time step goes first.
                index.set(tStep, cellIndex);

                Number actualValue = (Number) read.getObject(index);
                Assert.assertEquals(
                        String.format("Cell: %s; TStep: %s; Col: %s; DataType: %s", cellIndex, tStep, colIndex, primitiveClassType.getName()),
                        expectedValue.doubleValue(),
                        actualValue.doubleValue(),
                        Double.MIN_NORMAL);
            }
        }

        // Checked after the loop, so a wrong shape shows first as a value mismatch at some (time,
        // cell) index.
        Assert.assertEquals(m_ExpectedCells * m_TSteps, read.getSize());

        // verify FID contents
        if (dataVariable.equals(fidVariable)) {
            for (int i = 0; i < m_ExpectedCells; i++) {
                Assert.assertEquals(m_ExpectedCellIDs[i], read.getInt(i));
            }

            return;
        }
    }

    /**
     * Runs before each test, so any test may change these fields without affecting later tests.
     */
    @Before
    public void setUp() throws Exception {
        // Register our IOService provider.
        NetcdfFiles.registerIOProvider(ShapefileIOSP.class);
        // Resolved against the working directory, so tests must run from the module root.
        m_ShpPath = new File("test/dataFiles/TFC_Regions_1.shp").getAbsolutePath();
        m_Columns = Lists.newArrayList("BCNP", "ENP", "WCA1", "WCA2", "WCA3N", "WCA3S");
        // Ten cells from eight features: the features with values 5 and 6 each span two cells.
        m_ExpectedCellIDs = new int[] {
                0,
                1,
                2,
                3,
                4,
                5,
                5,
                6,
                6,
                7,
        };

        m_TSteps = 2;
        m_ExpectedCells = 10;
        m_ExpectedEdges = 2701;
        m_ExpectedCoords = 3753;
        m_ExpectedStaticDataVariablesCount = 9;
    }

    @Test
    @SuppressWarnings("all")
    public final void testClose() {
        try (NetcdfFile nc = NetcdfFiles.open(m_ShpPath)) {
            try {
                nc.close();
            } catch (Throwable t) {
                Assert.fail("Unable to close shapefile: " + t.getMessage());
            }

        } catch (IOException e) {
            Assert.fail("Unable to open shapefile: " + e.getMessage());
        }
    }

    @Test
    public final void testGetDataStore() {
        try {
            // Only checks that a data store is returned for the stored shapefile path.
            DataStore dataStore = ShapefileIOSP.getDataStore(m_ShpPath);
            Assert.assertNotNull(dataStore);
        } catch (MalformedURLException e) {
            Assert.fail("Unable to open data store: " + e.getMessage());
        } catch (IOException e) {
            Assert.fail("Unable to open data store: " + e.getMessage());
        }
    }

    @Test
    public void testGetFileTypeDescription() {
        // A mock that calls real methods builds an instance without running the constructor, so
        // only the description method itself is exercised.
        ShapefileIOSP testable = Mockito.mock(ShapefileIOSP.class, Mockito.CALLS_REAL_METHODS);
        Assertions.assertThat(testable.getFileTypeDescription()).containsIgnoringCase("shapefile");
    }

    @Test
    public void testGetFileTypeId() {
        ShapefileIOSP testable = Mockito.mock(ShapefileIOSP.class, Mockito.CALLS_REAL_METHODS);
        Assertions.assertThat(testable.getFileTypeDescription()).containsIgnoringCase("shapefile");
    }

    @Test
    public final void testIsValidFile() {
        // Opens the stored shapefile to expect a positive answer, and a generated time-series text
        // file to expect a negative one.
        ShapefileIOSP iosp = new ShapefileIOSP();
        // Test happy-path
        try (RandomAccessFile raf = new RandomAccessFile(m_ShpPath, "r")) {
            Assert.assertEquals(true, iosp.isValidFile(raf));
        } catch (IOException e) {
            Assert.fail("Unable to test if file is valid: " + e.getMessage());
        }

        // The text file uses the first extension, quote and separator the text provider lists,
        // together with integer time stamps and no date format.
        String extension = Iterables.get(TimeSeriesTextIOSP.getExtensions(), 0);
        NcTimeStep timeStep = NcTimeStep.values()[0];
        TimeStampCase timeStepCase = TimeStampCase.INTEGER;
        Optional<String> dateFormat = Optional.empty();
        Optional<String> dateFormatHeader = Optional.empty();
        String quoteChar = Iterables.get(TimeSeriesTextIOSP.getQuotes(), 0);
        String sep = Iterables.get(TimeSeriesTextIOSP.getSeparators(), 0);

        // Test sad-path
        File testFile = TimeSeriesTextIOSPTest.createDataFile(extension, timeStep, 2, timeStepCase, dateFormat, dateFormatHeader, quoteChar, sep, Lists.newArrayList("test"));
        // A text file with one column named test and two time steps must be rejected by the
        // shapefile provider.
        try (RandomAccessFile raf = new RandomAccessFile(testFile.getAbsolutePath(), "r")) {
            Assert.assertEquals(false, iosp.isValidFile(raf));
        } catch (IOException e) {
            Assert.fail("Unable to test if file is valid: " + e.getMessage());
        }
    }

    @Test
    public final void testOpenRandomAccessFileNetcdfFileCancelTask() {
        try {
            try (RandomAccessFile raf = new RandomAccessFile(m_ShpPath, "r")) {
                ShapefileIOSP iosp = new ShapefileIOSP();
                // Builds the NetcdfFile straight from the provider and an open RandomAccessFile.
                // The inner resource closes before the outer raf, so the file is closed while raf
                // is still open.
                try (NetcdfFile nc = NetcdfIospUtil.createNetcdfFile(iosp, raf)) {
                    checkStaticNc(nc);
                }
            }
        } catch (IOException e) {
            Assert.fail("Unable to test if file is valid: " + e.getMessage());
        }
    }

    @Test
    public final void testOpenString() {
        try {
            try (NetcdfFile nc = ShapefileIOSP.open(m_ShpPath)) {
                checkStaticNc(nc);
            }
        } catch (IOException e) {
            Assert.fail("Unable to open the file: " + e.getMessage());
        }
    }

    @Test
    public final void testOpenStringMap() {
        try {
            Map<Hint, Object> hints = Maps.newHashMap();
            // An empty hint map must give the same static view as the open overload that takes no
            // hints.
            try (NetcdfFile nc = ShapefileIOSP.open(m_ShpPath, hints)) {
                checkStaticNc(nc);
            }
        } catch (IOException e) {
            Assert.fail("Unable to open the file: " + e.getMessage());
        }
    }

    @Test
    public final void testOpenStringMapParameterized() {
        // Only cases generated with these first-listed options are checked; the callback ignores
        // every other file.
        String extension = Iterables.get(TimeSeriesTextIOSP.getExtensions(), 0);
        String quote = Iterables.get(TimeSeriesTextIOSP.getQuotes(), 0);
        String sep = Iterables.get(TimeSeriesTextIOSP.getSeparators(), 0);

        // Numbers the checked cases for the failure message only.
        final AtomicInteger count = new AtomicInteger();
        // forEachCase calls this for each generated time-series file with the options used to
        // write it.
        TimeSeriesTextIOSPTest.CallbackForFile checker = (file, timeStep, timeStepCase, dateFormat, dateFormatHeader, quoteChar, sep2) -> {
            if (file.getName().endsWith(extension) && quote.equals(quoteChar) && sep.equals(sep2)) {
                String message = MoreObjects.toStringHelper(String.format("case %s:", count.getAndIncrement()))
                        .add("file", file)
                        .add("timeStep", timeStep)
                        .add("timeStepCase", timeStepCase)
                        .add("dateFormat", dateFormat)
                        .add("dateFormatHeader", dateFormatHeader)
                        .add("quote", quoteChar)
                        .add("sep", sep2)
                        .toString();

                String dataVariableName = String.format("%s_test", "timeseries");
                String dataVariableUnits = "test";
                Number fillValue = 0;

                // Test happy-path
                for (NcDataType dataVariableType : NcDataType.values()) {
                    // LONG is left out of the data types tried here.
                    if (dataVariableType.equals(NcDataType.LONG)) {
                        // LONG is skipped
                        continue;
                    }

                    Map<Hint, Object> hints = Maps.newHashMap();
                    // Joins text columns to cells by the attribute named NAME.
                    hints.put(Hint.ATTRIBUTE, "NAME");
                    hints.put(Hint.TIMESERIES_FILE, file.getAbsolutePath());
                    hints.put(Hint.TIMESERIES_DATA_TYPE, dataVariableType);
                    hints.put(Hint.TIMESERIES_FILL_VALUE, fillValue);
                    hints.put(Hint.TIMESERIES_REFERENCE_DATE, 0L);
                    hints.put(Hint.TIMESERIES_VARIABLE_NAME, dataVariableName);
                    hints.put(Hint.TIMESERIES_VARIABLE_UNITS, "test");

                    try (NetcdfFile nc = ShapefileIOSP.open(m_ShpPath, hints)) {
                        checkTemporalNc(nc, dataVariableName, dataVariableUnits, dataVariableType, fillValue, timeStep);
                    } catch (IOException e) {
                        Assert.fail(String.format("Unable to read file %s: %s", message, e.getMessage()));
                    }

                    // Cleared so the ATTRIBUTE hint does not stay set alongside ATTRIBUTE_INDEX.
                    // The second open must give the same result using only the index.
                    hints.clear();

                    // select the attribute by index instead of by name
                    hints.put(Hint.ATTRIBUTE_INDEX, 5);
                    // Index 5 is expected to reach the same join attribute, since both opens are
                    // checked against the same values.
                    hints.put(Hint.TIMESERIES_FILE, file.getAbsolutePath());
                    hints.put(Hint.TIMESERIES_DATA_TYPE, dataVariableType);
                    hints.put(Hint.TIMESERIES_FILL_VALUE, fillValue);
                    hints.put(Hint.TIMESERIES_REFERENCE_DATE, 0L);
                    hints.put(Hint.TIMESERIES_VARIABLE_NAME, dataVariableName);
                    hints.put(Hint.TIMESERIES_VARIABLE_UNITS, "test");

                    try (NetcdfFile nc = ShapefileIOSP.open(m_ShpPath, hints)) {
                        checkTemporalNc(nc, dataVariableName, dataVariableUnits, dataVariableType, fillValue, timeStep);
                    } catch (IOException e) {
                        Assert.fail(String.format("Unable to read file %s: %s", message, e.getMessage()));
                    }
                }
            }

            // The callback returns true for every file, including the ones it skips.
            return true;
        };

        // Runs the checker over every generated file with 2 time steps and the six setUp columns.
        TimeSeriesTextIOSPTest.forEachCase(checker, m_TSteps, m_Columns);
    }

    @Test
    public final void testReadData() {
        try {
            // Test happy path
            try (NetcdfFile nc = NetcdfFiles.open(m_ShpPath)) {
                checkStaticNc(nc);
                // check FID contents
                Array data = NetcdfVarReader.readCompleteData(nc, "feature_id");
                // Repeats the feature_id check through readCompleteData, which reads the variable
                // by name rather than through the data-variable list.
                for (int i = 0; i < m_ExpectedCellIDs.length; i++) {
                    Assert.assertEquals(m_ExpectedCellIDs[i], data.getInt(i));
                }

            }
        } catch (Exception e) {
            Assert.fail("Unable to open the file: " + e.getMessage());
        }
    }

    /** ESRI WKT of NAD83 / UTM zone 17N, as a .prj file holds it. */
    private static final String PRJ_UTM17N = "PROJCS[\"NAD_1983_UTM_Zone_17N\",GEOGCS[\"GCS_North_American_1983\","
            + "DATUM[\"D_North_American_1983\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],"
            + "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"False_Easting\",500000.0],"
            + "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-81.0],PARAMETER[\"Scale_Factor\",0.9996],"
            + "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";

    /**
     * Features of the made shapefile, as parts of closed rings (clockwise shells, counter-clockwise
     * holes): A is one square; B has two parts, a square and a triangle; C is a square with a hole.
     */
    private static final double[][][][] MADE_FEATURES = {
            {{{500000, 2900000}, {500000, 2900100}, {500100, 2900100}, {500100, 2900000}, {500000, 2900000}}},
            {{{500100, 2900000}, {500100, 2900100}, {500200, 2900100}, {500200, 2900000}, {500100, 2900000}},
                    {{500300, 2900000}, {500300, 2900050}, {500350, 2900000}, {500300, 2900000}}},
            {{{500400, 2900000}, {500400, 2900100}, {500500, 2900100}, {500500, 2900000}, {500400, 2900000}},
                    {{500420, 2900020}, {500440, 2900020}, {500440, 2900040}, {500420, 2900040}, {500420, 2900020}}}};

    /**
     * Writes a shapefile of MADE_FEATURES with the attributes NAME (text), AREA (decimal) and COUNT
     * (integer) and a .prj beside it.
     *
     * @param p_ShapeType Shape type written in the header (5 for polygons).
     * @param p_Prj Text of the .prj file.
     * @return The .shp file.
     */
    public static File writeShapefile(int p_ShapeType, String p_Prj) throws IOException {
        // The temporary directory and the three files written into it are marked for deletion when
        // the JVM exits.
        File dir = java.nio.file.Files.createTempDirectory("shp").toFile();
        dir.deleteOnExit();
        // The header is 100 bytes. Each record adds an 8-byte record header, 44 fixed content
        // bytes, 4 bytes per part and 16 bytes per point. A (1 part, 5 points) gives 136, B (2
        // parts, 9 points) 204 and C (2 parts, 10 points) 220, for 660 in all.
        int length = 100;
        for (double[][][] parts : MADE_FEATURES) {
            length += 8 + 44 + 4 * parts.length + 16 * Arrays.stream(parts).mapToInt(part -> part.length).sum();
        }
        ByteBuffer shp = ByteBuffer.allocate(length);
        // Offsets 0 and 24 are written big-endian, the total length in 16-bit words (660 / 2 =
        // 330). The buffer then switches to little-endian for offsets 28 and 32, where the shape
        // type goes. order() returns the buffer, so the calls chain.
        shp.putInt(0, 9994).putInt(24, length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, p_ShapeType);
        shp.position(100);
        for (int f = 0; f < MADE_FEATURES.length; f++) {
            double[][][] parts = MADE_FEATURES[f];
            int points = Arrays.stream(parts).mapToInt(part -> part.length).sum();
            // Record number (1-based) and content length in 16-bit words are big-endian. For A
            // this is (44 + 4 + 80) / 2 = 64.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(f + 1).putInt((44 + 4 * parts.length + 16 * points) / 2);
            // Content is little-endian: the shape type, then four zero doubles in place of a
            // bounding box.
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(p_ShapeType).putDouble(0).putDouble(0).putDouble(0).putDouble(0);
            shp.putInt(parts.length).putInt(points);
            // Each part is stored as the index of its first point in the record's flat point list;
            // B's parts start at 0 and 5.
            int first = 0;
            for (double[][] part : parts) {
                shp.putInt(first);
                first += part.length;
            }
            // All points of all parts follow the part indices as x,y double pairs in ring order.
            for (double[][] part : parts) {
                for (double[] point : part) {
                    shp.putDouble(point[0]).putDouble(point[1]);
                }
            }
        }
        File shpFile = new File(dir, "regions.shp");
        java.nio.file.Files.write(shpFile.toPath(), shp.array());
        // Each field is name, type letter, width and decimals. Widths 10 + 12 + 5 plus a leading
        // flag byte give the 28-byte record length.
        String[][] fields = {{"NAME", "C", "10", "0"}, {"AREA", "N", "12", "3"}, {"COUNT", "N", "5", "0"}};
        // Each record is exactly 28 ASCII characters: a leading space, NAME left-aligned in 10,
        // AREA right-aligned in 12 and COUNT in 5.
        String[] records = {" A              100.000    1", " B              112.500    2", " C               96.000    3"};
        // A 32-byte header, a 32-byte descriptor per field and one closing byte: 32 + 96 + 1 =
        // 129.
        int headerLength = 32 + 32 * fields.length + 1;
        ByteBuffer dbf = ByteBuffer.allocate(headerLength + 28 * records.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 0, the record count at 4, the header length at 8 and the record length at 10 are
        // written little-endian.
        dbf.put(0, (byte) 3).putInt(4, records.length).putShort(8, (short) headerLength).putShort(10, (short) 28);
        for (int i = 0; i < fields.length; i++) {
            dbf.position(32 + 32 * i);
            // The name goes at the start of the field's 32-byte descriptor, and the type letter at
            // descriptor byte 11 (absolute 43 + 32i).
            dbf.put(fields[i][0].getBytes(StandardCharsets.US_ASCII)).put(43 + 32 * i, (byte) fields[i][1].charAt(0));
            // Width and decimal count go at descriptor bytes 16 and 17.
            dbf.put(48 + 32 * i, Byte.parseByte(fields[i][2])).put(49 + 32 * i, Byte.parseByte(fields[i][3]));
        }
        // The closing header byte goes at offset 128, and writing resumes right after it for the
        // records.
        dbf.put(headerLength - 1, (byte) 0x0D).position(headerLength);
        for (String record : records) {
            dbf.put(record.getBytes(StandardCharsets.US_ASCII));
        }
        // One trailing byte after the three records fills the last byte the allocation reserved.
        dbf.put((byte) 0x1A);
        java.nio.file.Files.write(new File(dir, "regions.dbf").toPath(), dbf.array());
        java.nio.file.Files.write(new File(dir, "regions.prj").toPath(), p_Prj.getBytes(StandardCharsets.US_ASCII));
        // Registered after all three files exist, so the .prj is also covered.
        for (File file : dir.listFiles()) {
            file.deleteOnExit();
        }
        return shpFile;
    }

    /**
     * Vertices of each cell of the made shapefile: every part's shell without its closing point,
     * holes left out.
     */
    private static List<List<Coordinate>> getMadeCellVertices() {
        // Order follows MADE_FEATURES and the parts within each feature, which is the cell order
        // the provider is expected to produce.
        List<List<Coordinate>> cells = Lists.newArrayList();
        for (double[][][] parts : MADE_FEATURES) {
            for (double[][] part : parts) {
                // a counter-clockwise ring is a hole
                if (Orientation.isCCW(Arrays.stream(part).map(p -> new Coordinate(p[0], p[1])).toArray(Coordinate[]::new))) {
                    // C's inner square runs counter-clockwise and is skipped, so 5 shells remain
                    // minus 1 hole: 4 cells.
                    continue;
                }
                List<Coordinate> vertices = Lists.newArrayList();
                // Starting at index 1 drops the first point and keeps the closing one. A's shell
                // gives (500000,2900100), (500100,2900100), (500100,2900000), (500000,2900000),
                // and B's triangle gives 3 vertices.
                for (int i = 1; i < part.length; i++) {
                    vertices.add(new Coordinate(part[i][0], part[i][1]));
                }
                cells.add(vertices);
            }
        }
        return cells;
    }

    /**
     * Checks a NetCDF view of the made shapefile: one cell per part, the cells' vertices, the
     * per-cell attribute variables and the feature IDs.
     */
    private static void checkMadeNc(NetcdfFile p_NcFile, String p_GridMappingName) throws Exception {
        // Checks 4 cells, since B's two parts count separately. The edge count 4 is the largest
        // vertex count, and the node count 16 is 4 cells by 4 edges.
        List<List<Coordinate>> expectedCells = getMadeCellVertices();
        Assert.assertEquals(4, expectedCells.size());
        Assert.assertEquals(4, NetcdfVarReaderUG.getCellCount(p_NcFile));
        Assert.assertEquals(4, NetcdfVarReaderUG.getEdgeCount(p_NcFile));
        Assert.assertEquals(16, NetcdfVarReaderUG.getNodeCount(p_NcFile));

        // Feature indices are 0-based and repeated per part: B's square and triangle both map to
        // 1.
        Assert.assertArrayEquals(new int[] {0, 1, 1, 2}, (int[]) NetcdfVarReader.readCompleteData(p_NcFile, "feature_id").copyTo1DJavaArray());
        // Numeric attributes become per-cell variables with each feature's value copied to all its
        // parts. AREA is read as doubles and COUNT as ints.
        Assert.assertArrayEquals(new double[] {100, 112.5, 112.5, 96}, (double[]) p_NcFile.findVariable("AREA").read().copyTo1DJavaArray(), 0);
        Assert.assertArrayEquals(new int[] {1, 2, 2, 3}, (int[]) p_NcFile.findVariable("COUNT").read().copyTo1DJavaArray());
        // text attributes are not cell variables
        Assert.assertNull(p_NcFile.findVariable("NAME"));

        Variable area = p_NcFile.findVariable("AREA");
        // The grid_mapping attribute names the variable that carries the projection. Its
        // grid_mapping_name must match the projection in the .prj.
        Variable gridMapping = p_NcFile.findVariable(area.findAttribute("grid_mapping").getStringValue());
        Assert.assertEquals(p_GridMappingName, gridMapping.findAttribute("grid_mapping_name").getStringValue());

        // The transformer turns a cell index into that cell's vertices; each list must equal the
        // shell from getMadeCellVertices, in the same order.
        java.util.function.Function<Integer, Optional<CellIdentifierUG>> cells = NetcdfVarReaderUG.getCellIndexToCellTransformer(p_NcFile, area);
        for (int cellIndex = 0; cellIndex < expectedCells.size(); cellIndex++) {
            Assert.assertEquals(expectedCells.get(cellIndex), Lists.newArrayList(cells.apply(cellIndex).get().getVertices()));
        }
    }

    @Test
    public final void testOpenMadeShapefile() throws Exception {
        // Opens through the registered provider with no hints and a UTM .prj, which must map to a
        // transverse Mercator grid mapping.
        try (NetcdfFile nc = NetcdfFiles.open(writeShapefile(5, PRJ_UTM17N).getPath())) {
            checkMadeNc(nc, "transverse_mercator");
        }
    }

    @Test
    public final void testOpenMadeShapefileWithTimeSeries() throws Exception {
        // The columns are written in the order C, A, B, so a correct join must match them by name
        // rather than by position.
        File textFile = File.createTempFile("regions", ".csv");
        textFile.deleteOnExit();
        Files.asCharSink(textFile, StandardCharsets.US_ASCII).write("Date,C,A,B\n2020-01-01,3.5,1.5,2.5\n2020-01-02,3.25,1.25,2.25\n");
        // No ATTRIBUTE or ATTRIBUTE_INDEX hint is given, so the provider must pick the join
        // attribute itself.
        Map<Hint, Object> hints = Maps.newHashMap();
        hints.put(Hint.TIMESERIES_FILE, textFile.getPath());
        hints.put(Hint.TIMESERIES_VARIABLE_NAME, "stage");
        hints.put(Hint.TIMESERIES_VARIABLE_UNITS, "ft");
        try (NetcdfFile nc = ShapefileIOSP.open(writeShapefile(5, PRJ_UTM17N).getPath(), hints)) {
            checkMadeNc(nc, "transverse_mercator");
            // the text columns join to the NAME attribute, the one string attribute that matches them
            Variable stage = nc.findVariable("stage");
            // Units come from the hint, not from the text file.
            Assert.assertEquals("ft", stage.findAttribute("units").getStringValue());
            // Names are per cell, so B appears twice, once for each of its parts.
            Attribute cellNames = stage.findAttribute("cell_names");
            Assert.assertEquals(Lists.newArrayList("A", "B", "B", "C"),
                    Lists.newArrayList(cellNames.getStringValue(0), cellNames.getStringValue(1), cellNames.getStringValue(2), cellNames.getStringValue(3)));
            // Time-major order: step 0 gives A 1.5, B 2.5 twice, C 3.5; step 1 gives 1.25, 2.25
            // twice, 3.25. Each value comes from its named column, not its position.
            Assert.assertArrayEquals(new double[] {1.5, 2.5, 2.5, 3.5, 1.25, 2.25, 2.25, 3.25}, (double[]) stage.read().copyTo1DJavaArray(), 0);
            Date[] dates = NetcdfVarReader.getDates(nc, NetcdfUtil.getName(NetcdfVarReaderUG.getTimeVariable(nc, "stage")));
            // The two expected instants are 86400000 ms apart, one per text row.
            Assert.assertArrayEquals(new Date[] {new Date(1577836800000L), new Date(1577923200000L)}, dates);
        }
    }

    @Test
    public final void testOpenMadeShapefileCentralParallel() throws Exception {
        // an ESRI parameter name that the .prj parser of the data store rejects; the provider's
        // own reading of the .prj renames it
        String prj = "PROJCS[\"NAD_1983_Florida_GDL_Albers\",GEOGCS[\"GCS_North_American_1983_HARN\","
                + "DATUM[\"D_North_American_1983_HARN\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],"
                + "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Albers\"],PARAMETER[\"False_Easting\",400000.0],"
                + "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-84.0],PARAMETER[\"Standard_Parallel_1\",24.0],"
                + "PARAMETER[\"Standard_Parallel_2\",31.5],PARAMETER[\"Central_Parallel\",24.0],UNIT[\"Meter\",1.0]]";
        // The Albers .prj must still yield an albers_conical_equal_area grid mapping and the same
        // cells as the UTM file.
        try (NetcdfFile nc = NetcdfFiles.open(writeShapefile(5, prj).getPath())) {
            checkMadeNc(nc, "albers_conical_equal_area");
        }
    }

    @Test
    public final void testOpenMadeShapefileJoinedOnAttributeIndexZero() throws Exception {
        // the feature IDs stay one value per cell when the join attribute is the first one
        File textFile = File.createTempFile("regions", ".csv");
        // Columns are in attribute order here, and ATTRIBUTE_INDEX 0 selects the first attribute,
        // NAME.
        textFile.deleteOnExit();
        Files.asCharSink(textFile, StandardCharsets.US_ASCII).write("Date,A,B,C\n2020-01-01,1.5,2.5,3.5\n2020-01-02,1.25,2.25,3.25\n");
        Map<Hint, Object> hints = Maps.newHashMap();
        hints.put(Hint.TIMESERIES_FILE, textFile.getPath());
        hints.put(Hint.ATTRIBUTE_INDEX, 0);
        try (NetcdfFile nc = ShapefileIOSP.open(writeShapefile(5, PRJ_UTM17N).getPath(), hints)) {
            Variable fid = nc.findVariable("feature_id");
            // Joining on index 0 must not change feature_id: still 4 values, one per cell.
            Assert.assertArrayEquals(new int[] {4}, fid.getShape());
            // Elements 1 and 2 are B's two parts, both holding feature index 1.
            Assert.assertArrayEquals(new int[] {1, 1}, (int[]) fid.read(new int[] {1}, new int[] {2}).copyTo1DJavaArray());
        }
    }

    @Test
    public final void testIsValidFilePolygonZ() throws IOException {
        // a valid shapefile of another shape type (15, PolygonZ) is not one this provider reads
        try (RandomAccessFile raf = new RandomAccessFile(writeShapefile(15, PRJ_UTM17N).getPath(), "r")) {
            // Only the header and record shape type differ from the polygon file; the rest of the
            // file has the same layout.
            Assert.assertFalse(new ShapefileIOSP().isValidFile(raf));
        }
    }

    /**
     * Runs once before any test, passing the provider class and this test class to _TestAll's
     * method check.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Tested Class
        Class<?> classToTest = ShapefileIOSP.class;
        // Current Class
        Class<?> testingClass = ShapefileIOSPTest.class;

        _TestAll.assertHasRequiredMethods(classToTest, testingClass);
    }
}
