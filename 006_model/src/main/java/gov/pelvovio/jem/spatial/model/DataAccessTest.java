/*
 * Runs JUnit tests of DataAccessImpl against two sample NetCDF files, one holding a structured
 * grid and one an unstructured grid, each read through the "depth" variable. Before each test,
 * setUp builds a fresh instance of each kind through DataAccessFactory and keys it by
 * DataAccessType. Most tests pass a lambda to the test() helper, which opens that instance's
 * dataset, hands both to the lambda and closes the dataset afterwards. Expected values come from
 * the AllTests helpers (reference cells, dates and native envelopes per type) or from the
 * standalone NetCDF variable readers. Tests run in name order, and a class-level check ties the
 * methods of DataAccessImpl to the test methods here.
 */
package gov.pelvovio.jem.spatial.model;

import static gov.pelvovio.jem.internal.util.StreamExceptionWrapper.biconsumer;
import static gov.pelvovio.jem.internal.util.StreamExceptionWrapper.bifunction;
import static gov.pelvovio.jem.spatial.model.AllTests.assertHasRequiredMethods;
import static gov.pelvovio.jem.spatial.model.AllTests.getTestDates;
import static gov.pelvovio.jem.spatial.model.AllTests.getTestEnvelopeNative;
import static gov.pelvovio.jem.spatial.model.AllTests.getTestGeometry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Function;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.internal.collect.Streams;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.AllTests.GeomInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.geotools.geometry.Envelope2D;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * Test cases for {@link DataAccessImpl}
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataAccessTest {

    /**
     * Class-wide log4j logger. Catch blocks log the caught exception here before calling fail(),
     * because fail() carries only a message and would otherwise drop the stack trace.
     */
    private static final Logger log = Logger.getLogger(DataAccessTest.class);

    /**
     * Runs once, before any setUp or test in the class. An assertion failure here stops every test
     * in the class from running.
     */
    @BeforeClass
    public static void setUpBeforeClass() {
        // Check that the tested class's methods have matching test methods
        Class<?> classToTest = DataAccessImpl.class;
        Class<?> testingClass = DataAccessTest.class;
        // Hands the implementation class and this test class to the AllTests helper. Because this
        // runs before anything else, a mismatch is reported before any grid file is opened.
        assertHasRequiredMethods(classToTest, testingClass);

        // Raises the root logger threshold to WARN, so INFO and DEBUG output from the libraries is
        // hidden during the run. The log.error calls in this class still print, since ERROR is
        // above WARN.
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /**
     * Class containing info about test instance
     */
    private static class DataAccessInfo {
        /**
         * Sample file location, resolved against the user.dir system property plus test/dataFiles.
         * The working directory of the test run therefore decides where the grid files are looked
         * up; "depth_test.nc" becomes user.dir/test/dataFiles/depth_test.nc.
         */
        public File              file;
        /**
         * The exact properties the instance was built from. testEquals and testHashCode pass them
         * back to the factory to get an equal second instance, and the date tests copy FILE_PATH
         * and VARIABLE_NAME from them into new properties that also restrict the dates.
         */
        public Properties        initProperties;
        /**
         * The factory is declared to return the DataAccess type, so its result is cast here to let
         * tests call DataAccessImpl methods such as openNetcdfDataset. If the factory returned
         * another DataAccess type, the cast would throw ClassCastException and setUp would fail
         * every test.
         */
        public DataAccessImpl dataAccess;

        /**
         * Any failure while building the path, the properties or the instance propagates out of
         * setUp and fails the current test before its body runs.
         */
        public DataAccessInfo(final String p_FileName)
                throws Exception {
            this.file = Paths.get(StandardSystemProperty.USER_DIR.value(),
                    "test/dataFiles",
                    p_FileName)
                    .toFile();
            // Properties are given as key, value pairs: FILE_PATH maps to the absolute path string
            // and VARIABLE_NAME to "depth". Several tests depend on that name, for example
            // testGetDataVariable, which asserts the resolved variable is called "depth".
            this.initProperties = new Properties(
                    DataAccessInit.FILE_PATH,
                        this.file.getAbsolutePath(),
                    DataAccessInit.VARIABLE_NAME,
                        "depth");

            // Create the instance through the factory
            this.dataAccess =
                    (DataAccessImpl)DataAccessFactory.create(this.initProperties);
        }
    }

    /**
     * One entry per grid kind. It is rebuilt before every test, so setters called by one test
     * (setNumCells, setCellIDs, the bounding-envelope setters) cannot leak into another. It is a
     * HashMap, so the order in which the two kinds are visited is unspecified and no test may rely
     * on it.
     */
    private Map<DataAccessType, DataAccessInfo> m_Types;

    /**
     * @see org.junit.Before
     */
    @Before
    public void setUp() throws Exception {
        // A new map and new instances on every run. Without this, the instances changed by the
        // setter tests would carry altered state into later tests in name order.
        this.m_Types = Maps.newHashMap();
        // The map key only selects the sample file. Tests that need per-kind behaviour switch on
        // p_DataAccess.getDataAccessType(), not on this key.
        this.m_Types.put(DataAccessType.STRUCTURED_GRID, new DataAccessInfo("depth_test.nc"));
        this.m_Types.put(DataAccessType.UNSTRUCTURED_GRID, new DataAccessInfo("depth_ug_test.nc"));
    }

    /**
     * Test method helper
     * @param p_BiConsumer    code to test
     */
    private void test(final BiConsumer<DataAccessImpl, NetcdfDataset> p_BiConsumer) {
        // Loop through data access types
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            // Each instance opens its own dataset in try-with-resources, so the file is closed
            // even when an assertion inside the lambda throws. AssertionError is not an
            // IOException, so assertion failures pass through the catch unchanged and fail the
            // test with their own message. Only errors raised while opening or closing the dataset
            // become the generic failure below.
            final DataAccessImpl dataAccess = entry.getValue().dataAccess;
            try {
                try (final NetcdfDataset nc = dataAccess.openNetcdfDataset()) {
                    // The lambda gets both the instance and the open dataset. Tests that compare
                    // against raw NetCDF variables look them up in this same dataset, and the
                    // dataset must not be kept after the lambda returns because the enclosing try
                    // closes it.
                    p_BiConsumer.accept(dataAccess, nc);
                }
            } catch (final IOException e) {
                // String.format is called with no arguments, so the message is the literal text
                // unchanged.
                final String message = String.format(
                        "Unable to open dataset.");
                log.error(message, e);
                // Logging first keeps the IOException and its stack trace in the log. fail() then
                // throws AssertionError, which stops the loop, so the remaining grid kind is not
                // checked in that run.
                fail(message);
            }
        }
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#buildSpatialIndex()}.
     */
    @Test
    public final void testBuildSpatialIndex() {
        // TODO Implement me
    }

    /**
     * Test method for {@link DataAccess#createCRS()}.
     */
    @Test
    public final void testCreateCRS() {
        // Calls createCRS twice: once to check that it returns a value, and once to check that a
        // freshly created CRS equals the one the instance already holds through getCRS. Any
        // Exception, checked or not, is logged and turned into a failure. AssertionError is an
        // Error, not an Exception, so it escapes this catch and reports its own message.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            try {
                assertNotNull(p_DataAccess.createCRS());
                assertEquals(p_DataAccess.getCRS(), p_DataAccess.createCRS());
            } catch (final Exception e) {
                final String message = String.format(
                        "Unable to create CRS");
                log.error(message, e);
                fail(message);
            }
        });
    }

    /**
     * Test method for {@link DataAccess#createGeometry(Integer)}
     */
    @Test
    public final void testCreateGeometry() {
        // Looks each reference cell up by cell ID. The result must carry the same cell ID and the
        // same DimSpec index as the reference, and its polygon must match vertex by vertex within
        // 1E-6.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load key test values
            final List<GeomInfo> testGeometry =
                    getTestGeometry(p_DataAccess.getDataAccessType());

            // The reference cells come from AllTests.getTestGeometry for the current grid kind, so
            // the structured and unstructured runs check different cells.
            for (final GeomInfo expected : testGeometry) {
                final DataAccessGeometry actual =
                        p_DataAccess.createGeometry(expected.getCellID());
                assertEquals(expected.getCellID(), actual.getCellID());
                assertEquals(expected.getIndex(), actual.getCellIndex());
                // Loops over the reference vertex count. A result with fewer vertices throws
                // ArrayIndexOutOfBoundsException here. Extra vertices are not seen by this loop,
                // but the equalsExact check below rejects them.
                for (int i = 0; i < expected.getCoordinates().size(); i++) {
                    assertEquals(
                            expected.getCoordinates().get(i).x,
                            actual.getGeometry().getCoordinates()[i].x,
                            1E-6);
                    assertEquals(
                            expected.getCoordinates().get(i).y,
                            actual.getGeometry().getCoordinates()[i].y,
                            1E-6);
                }
                // Builds the reference polygon from the same vertex list, so the whole-geometry
                // comparison uses the same vertex order as the per-vertex loop.
                final Geometry expectedGeom =
                        Geometries.createPolygon(expected.getCoordinates());
                // equalsExact requires the same geometry type, the same vertex count and each
                // vertex in the same order within the tolerance. A polygon of the same shape that
                // starts on a different vertex would fail this check even if the area matched.
                assertTrue(
                        expectedGeom.equalsExact(
                                actual.getGeometry(),
                                1E-6));
            }
        });
    }

    /**
     * Test method for {@link DataAccess#DataAccess(Properties)}
     */
    @Test
    public final void testDataAccessImpl() {
        // Tested previously
    }

    /**
     * Test method for {@link DataAccess#determineCoordinateVariables(ucar.nc2.dataset.NetcdfDataset)}
     */
    @Test
    public final void testDetermineCoordinateVariables() {
        // Tested previously
    }

    /**
     * Test method for {@code DataAccess#equals(Object)}
     */
    @Test
    public final void testEquals()
            throws Exception {
        // Collects the instance of each grid kind so they can be compared pairwise after the
        // equality check.
        final List<DataAccess> dataAccessList = Lists.newArrayList();

        // Compare data access instances against their factory created clones
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            final DataAccess dataAccess = entry.getValue().dataAccess;
            // A second instance created by the factory from the same properties must be equal to
            // the first. Equality therefore follows the construction properties, not object
            // identity.
            assertEquals(
                    dataAccess,
                    DataAccessFactory.create(entry.getValue().initProperties));
            dataAccessList.add(dataAccess);
        }

        // Verify all are different
        for (int i = 0; i < dataAccessList.size(); i++) {
            // Visits every ordered pair of distinct positions. With the two grid kinds that is the
            // pairs (0,1) and (1,0).
            for (int j = 0; j < dataAccessList.size(); j++) {
                if (i != j) {
                    // assertNotSame checks only that the two references are different objects; it
                    // does not call equals.
                    assertNotSame(dataAccessList.get(i), dataAccessList.get(j));
                }
            }
        }
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#getCellIDs()}.
     */
    @Test
    public final void testGetCellIDs() {
        // The expected cell count is the product of all dimension lengths reported by
        // getDataDimensions. For example, dimensions of 10 and 20 give 200 cells, and the expected
        // IDs are 1 through 200.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            int size = 1;
            for (final Integer dim : p_DataAccess.getDataDimensions()
                    .toMap()
                    .values()) {
                size *= dim;
            }
            // Cell IDs are expected to start at 1 and run without gaps. Range.closed includes both
            // ends, so size 200 yields exactly 200 IDs.
            final List<Integer> expected =
                ContiguousSet.create(
                        Range.closed(1, size),
                        DiscreteDomain.integers())
                .asList();
            final List<Integer> actual =
                    p_DataAccess.getCellIDs()
                    .collect(Collectors.toList());
            // The size is checked first so that a short stream fails with a clear count mismatch
            // before the element loop, which also relies on the stream's encounter order.
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i), actual.get(i));
            }
        });
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#getCentroid(DimSpec)}.
     */
    @Test
    public final void testGetCentroid() {
        // The expected centroid is computed by JTS from a polygon built from the reference
        // vertices. The actual centroid comes from the geometry returned for the reference DimSpec
        // index.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load key test values
            final List<GeomInfo> testGeometry =
                    getTestGeometry(p_DataAccess.getDataAccessType());

            for (final GeomInfo geomInfo : testGeometry) {
                // Calculate expected polygon centroid
                final Point centroid =
                        Geometries.createPolygon(geomInfo.getCoordinates())
                        .getCentroid();
                final Coordinate expected = centroid.getCoordinate();

                // Coordinate.equals compares only x and y, and compares them exactly. Unlike the
                // vertex checks elsewhere, this assertion has no tolerance, so the two centroid
                // computations must give bit-identical values.
                assertEquals(
                        expected,
                        p_DataAccess.getGeometry(geomInfo.getIndex())
                        .getCentroid()
                        .getCoordinate());
            }
        });
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#getCoordinatesAs1DJavaArray(Class, Dim)}.
     */
    @Test
    public final void testGetCoordinatesAs1DJavaArray() {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // The requested element class decides the type of the returned array, and the caller
            // must cast it to the matching primitive array type.
            switch (p_DataAccess.getDataAccessType()) {
            case STRUCTURED_GRID:
                // Structured grid: X is requested as double and Y as float, and each length must
                // equal the grid's x or y dimension. Asking for different primitive types checks
                // the conversion as well as the read.
                final double[] x = (double[])p_DataAccess
                        .getCoordinatesAs1DJavaArray(
                                double.class,
                                Dim.X);
                assertEquals(p_DataAccess.getDataDimensions().x(), x.length);
                final float[] y = (float[])p_DataAccess
                        .getCoordinatesAs1DJavaArray(
                                float.class,
                                Dim.Y);
                assertEquals(p_DataAccess.getDataDimensions().y(), y.length);
                break;

            case UNSTRUCTURED_GRID:
                // Unstructured grid: X is requested as long and Y as short. Lengths are compared
                // with the coordinate lists from getXCoordinates and getYCoordinates, not with the
                // grid dimensions.
                final long[] ugX = (long[])p_DataAccess
                        .getCoordinatesAs1DJavaArray(
                                long.class,
                                Dim.X);
                assertEquals(p_DataAccess.getXCoordinates().size(), ugX.length);
                final short[] ugY = (short[])p_DataAccess
                        .getCoordinatesAs1DJavaArray(
                                short.class,
                                Dim.Y);
                assertEquals(p_DataAccess.getYCoordinates().size(), ugY.length);
                break;
            default:
                // Any grid kind not handled above fails, so adding a new DataAccessType requires a
                // new case here.
                fail("Not yet implemented");
            }
        });
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#getCRS()}.
     */
    @Test
    public final void testGetCRS() {
        // The CRS held by the instance must be non-null and equal to the native CRS reported by
        // its own CRS transformer, so the two always describe the same projection.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final CerpCRS crs = p_DataAccess.getCRS();
            assertNotNull(crs);
            assertEquals(
                    p_DataAccess.getCRSTransformer().getNativeCerpCRS(),
                    crs);
        });
    }

    /**
     * Test method for {@link DataAccess#getCRSTransformer()}.
     */
    @Test
    public final void testGetCRSTransformer() {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Only checks that a transformer exists. Its native CRS is checked in testGetCRS.
            assertNotNull(p_DataAccess.getCRSTransformer());
        });
    }

    /**
     * Test method for {@link DataAccess#getDataAccessGeometry(DimSpec)}
     */
    @Test
    public final void testGetDataAccessGeometry() {
        // Same checks as testCreateGeometry, but the lookup goes by DimSpec index instead of cell
        // ID. Both paths must agree on cell ID, index and polygon for every reference cell.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load key test values
            final List<GeomInfo> testGeometry =
                    getTestGeometry(p_DataAccess.getDataAccessType());

            for (final GeomInfo expected : testGeometry) {
                final DataAccessGeometry actual =
                        p_DataAccess.getDataAccessGeometry(
                                expected.getIndex());
                assertEquals(expected.getCellID(), actual.getCellID());
                assertEquals(expected.getIndex(), actual.getCellIndex());
                for (int i = 0; i < expected.getCoordinates().size(); i++) {
                    assertEquals(
                            expected.getCoordinates().get(i).x,
                            actual.getGeometry().getCoordinates()[i].x,
                            1E-6);
                    assertEquals(
                            expected.getCoordinates().get(i).y,
                            actual.getGeometry().getCoordinates()[i].y,
                            1E-6);
                }
                final Geometry expectedGeom =
                        Geometries.createPolygon(expected.getCoordinates());
                assertTrue(
                        expectedGeom.equalsExact(
                                actual.getGeometry(),
                                1E-6));
            }
        });
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.DataAccess#getDataRange()}.
     */
    @Test
    public final void testGetDataRange() {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // setUp builds a fresh instance, so no data range has been set yet and the range must
            // be empty. testSetDataRange covers the value once it is set.
            final Optional<MinMax> dataRange = p_DataAccess.getDataRange();
            assertFalse(dataRange.isPresent());
        });
    }

    /**
     * Test method for {@link DataAccess#getDataVariable(NetcdfDataset)}
     */
    @Test
    public final void testGetDataVariable()
            throws IOException {
        // Supplies the producer that asks the instance directly for its data variable in the open
        // dataset.
        testGetDataVariable((p_DataAccess, p_Nc) -> {
            return p_DataAccess.getDataVariable(p_Nc);
        });
    }

    /**
     * Helper to reduce code duplication
     */
    private void testGetDataVariable(
            final BiFunction<DataAccessImpl, NetcdfDataset, Variable> p_VariableProducer)
                    throws IOException {
        // Shared by the two data-variable tests. Whatever the producer returns must exist and be
        // named "depth", the VARIABLE_NAME given at construction.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable dataVariable =
                    p_VariableProducer.apply(p_DataAccess, p_Nc);
            assertNotNull(dataVariable);
            assertEquals("depth", NetcdfUtil.getName(dataVariable));
        });
    }

    /**
     * Test method for {@link DataAccess#getDataVariableName()}.
     */
    @Test
    public final void testGetDataVariableName()
        throws IOException {
        testGetDataVariable(
                (final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
                    // Looks the variable up by the name the instance reports. If that name is
                    // wrong, findVariable gives nothing and the shared helper's non-null check
                    // fails.
                    return p_Nc.findVariable(p_DataAccess.getDataVariableName());
                });
    }

    /**
     * Test method for {@link DataAccess#getDateAsString(int)}.
     */
    @Test
    public final void testGetDateAsString()
        throws Exception {
        // Does not use test(), because no dataset needs to be opened: dates are read through the
        // DataAccess interface alone.
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            final DataAccess dataAccess = entry.getValue().dataAccess;
            final List<String> expected =
                    getTestDates(dataAccess.getDataAccessType());

            // Verify all dates
            for (int i = 0; i < expected.size(); i++) {
                // Index i in the instance's date list must format to the i-th reference string for
                // that grid kind.
                assertEquals(expected.get(i), dataAccess.getDateAsString(i));
            }

            // Verify one date by creating an array of indices
            final int dateIndex = 1;
            // Builds a second instance limited to DATE_INDICES {1}. The restricted instance
            // numbers its selected dates from 0, so getDateAsString(0) must return the reference
            // date at position 1. The reference list must hold at least two dates, or
            // expected.get(1) throws.
            final Properties initProperties = new Properties(
                    DataAccessInit.FILE_PATH,
                        entry.getValue().initProperties.get(DataAccessInit.FILE_PATH),
                    DataAccessInit.VARIABLE_NAME,
                        entry.getValue().initProperties.get(DataAccessInit.VARIABLE_NAME),
                    DataAccessInit.DATE_INDICES, new Integer[] {dateIndex});
            final DataAccess dataAccess2 =
                    DataAccessFactory.create(initProperties);
            // Compares the restricted instance's first position with the full list's second entry.
            assertEquals(expected.get(dateIndex), dataAccess2.getDateAsString(0));
        }
    }

    /**
     * Test method for {@link DataAccess#getDateIndexList()}
     */
    @Test
    public final void testGetDateIndexList()
        throws Exception {
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            // The expected index list is 0 up to but not including the number of reference dates.
            // For three reference dates that is [0, 1, 2].
            final List<Integer> expected =
                    ContiguousSet.create(
                            Range.<Integer>closedOpen(
                                    0,
                                    getTestDates(entry
                                        .getValue()
                                        .dataAccess
                                        .getDataAccessType()).size()),
                            DiscreteDomain.integers())
                    .asList();
            final DataAccess dataAccess = entry.getValue().dataAccess;
            final ImmutableList<Integer> actual =
                    dataAccess.getDateIndexList();

            // Check all
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i), actual.get(i));
            }

            // Check a single selected date
            final Integer dateIndex = 1;
            // Same one-date restriction as in testGetDateAsString, with the index held as an
            // Integer.
            final Properties initProperties = new Properties(
                    DataAccessInit.FILE_PATH,
                        entry.getValue().initProperties.get(DataAccessInit.FILE_PATH),
                    DataAccessInit.VARIABLE_NAME,
                        entry.getValue().initProperties.get(DataAccessInit.VARIABLE_NAME),
                    DataAccessInit.DATE_INDICES,
                        new Integer[] {dateIndex});
            final DataAccess dataAccess2 =
                    DataAccessFactory.create(initProperties);
            // Unlike getDateAsString, which takes positions in the restricted list, the index list
            // keeps the original file index: the single entry must be 1, which is what
            // expected.get(1) holds.
            assertEquals(1, dataAccess2.getDateIndexList().size());
            assertEquals(
                    expected.get(dateIndex),
                    dataAccess2.getDateIndexList().get(0));
        }
    }

    /**
     * Test method for {@link DataAccess#getDateListAsDates()}
     */
    @Test
    public final void testGetDateListAsDates()
        throws Exception {
        // The pattern must match the strings returned by getTestDates, including the literal
        // trailing Z. Setting the UTC zone makes the parsed instants independent of the machine's
        // default time zone.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A Guava Function, so it can be passed to Lists.transform. A parse failure fails the
        // test; fail() throws, so the null return is never reached.
        final Function<String, Date> stringToDate = new Function<String, Date>() {
            @Override
            public Date apply(final String p_DateString) {
                try {
                    return dateFormat.parse(p_DateString);
                } catch (final ParseException e) {
                    fail("Unable to parse string to date. " + e.getMessage());
                    return null;
                }
            }
        };

        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            // Lists.transform returns a lazy view, so each get() parses its string again with the
            // shared DateFormat instead of converting once up front.
            final List<Date> expected = Lists.transform(
                    getTestDates(entry.getValue().dataAccess.getDataAccessType()),
                    stringToDate);
            final DataAccess dataAccess = entry.getValue().dataAccess;
            // Date equality compares milliseconds, so the instance's dates must match the parsed
            // UTC instants exactly.
            final ImmutableList<Date> actual =
                    dataAccess.getDateListAsDates();

            // Check all
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i), actual.get(i));
            }

            // Check a single selected date
            final Integer dateIndex = 1;
            // A one-date instance must return a list holding only the date at original position 1.
            final Properties initProperties = new Properties(
                    DataAccessInit.FILE_PATH,
                        entry.getValue().initProperties.get(DataAccessInit.FILE_PATH),
                    DataAccessInit.VARIABLE_NAME,
                        entry.getValue().initProperties.get(DataAccessInit.VARIABLE_NAME),
                    DataAccessInit.DATE_INDICES, new Integer[] {dateIndex});
            final DataAccess dataAccess2 =
                    DataAccessFactory.create(initProperties);
            assertEquals(1, dataAccess2.getDateListAsDates().size());
            assertEquals(
                    expected.get(dateIndex),
                    dataAccess2.getDateListAsDates().get(0));
        }
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#getDateListAsStrings()}.
     */
    @Test
    public final void testGetDateListAsStrings()
        throws Exception {
        // Same pattern as the date-object test, but the reference strings are compared directly
        // without parsing.
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            final List<String> expected = getTestDates(
                    entry.getValue().dataAccess.getDataAccessType());
            final DataAccess dataAccess = entry.getValue().dataAccess;
            final ImmutableList<String> actual =
                    dataAccess.getDateListAsStrings();

            // Check all
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i), actual.get(i));
            }

            // Check a single selected date
            final Integer dateIndex = 1;
            // Restricting to DATE_INDICES {1} must leave a one-entry list holding the second
            // reference string.
            final Properties initProperties = new Properties(
                    DataAccessInit.FILE_PATH,
                        entry.getValue().initProperties.get(DataAccessInit.FILE_PATH),
                    DataAccessInit.VARIABLE_NAME,
                        entry.getValue().initProperties.get(DataAccessInit.VARIABLE_NAME),
                    DataAccessInit.DATE_INDICES, new Integer[] {dateIndex});
            final DataAccess dataAccess2 =
                    DataAccessFactory.create(initProperties);
            assertEquals(1, dataAccess2.getDateListAsStrings().size());
            assertEquals(
                    expected.get(dateIndex),
                    dataAccess2.getDateListAsStrings().get(0));
        }
    }

    /**
     * Test method for {@link DataAccess#getDateTimeStep()}
     */
    @Test
    public final void testGetDateTimeStep() {
        // Both sample files are expected to report a daily time step.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            assertEquals(
                    Optional.of(NcTimeStep.days),
                    p_DataAccess.getDateTimeStep());
        });
    }

    /**
     * Test method for {@link DataAccess#getFillValue()}
     */
    @Test
    public final void testGetFillValue() {
        // Both sample files are expected to report the default fill value of the FLOAT type.
        // assertEquals compares with equals, so the boxed class and the value must both match.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            assertEquals(
                    NcDataType.FLOAT.fillValueDefault(),
                    p_DataAccess.getFillValue());
        });
    }

    /**
     * Test method for {@link DataAccess#getFillValueNumber()}
     */
    @Test
    public final void testGetFillValueNumber() {
        // The Number form of the fill value must equal the same FLOAT default. With boxed numbers,
        // a Float and a Double holding the same value are not equal, so the returned type matters
        // here.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            assertEquals(
                    NcDataType.FLOAT.fillValueDefault(),
                    p_DataAccess.getFillValueNumber());
        });
    }

    /**
     * Test method for {@link DataAccess#getGeometry()}.
     */
    @Test
    public final void testGetGeometry() {
        // The expected cell count is the product of the dimension lengths, as in testGetCellIDs.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Get expected cell IDs
            int size = 1;
            for (final Integer dim : p_DataAccess.getDataDimensions()
                    .toMap()
                    .values()) {
                size *= dim;
            }
            // Copied into a mutable ArrayList because IDs are removed from the front as geometries
            // arrive. The list from ContiguousSet.asList cannot be changed.
            final List<Integer> expected =
                    Lists.newArrayList(
                            ContiguousSet.create(
                                    Range.closed(1, size),
                                    DiscreteDomain.integers())
                            .asList());

            // Test method
            try (final Stream<DataAccessGeometry> actualGeometries =
                    p_DataAccess.getGeometry()) {
                // Verify all Geometries by loop
                final Set<DimSpec> dims = Sets.newHashSet();
                // Streams.toIterable lets the stream be walked with a for loop. The enclosing
                // try-with-resources closes the stream even when an assertion fails partway.
                for (final DataAccessGeometry geometry :
                        Streams.toIterable(actualGeometries)) {
                    // Verify cell ID
                    assertTrue(!expected.isEmpty());
                    // With an int argument, remove(0) resolves to remove(int index), so it takes
                    // off and returns the first remaining ID, not the value 0. Geometries must
                    // therefore arrive in ascending cell ID order, starting at 1.
                    final int nextCellID = expected.remove(0);
                    // Each streamed geometry must carry the next ID, so the stream's order and the
                    // ID numbering must agree exactly.
                    assertEquals(nextCellID, geometry.getCellID());

                    // Keep track of dims
                    dims.add(geometry.getCellIndex());
                }

                // Verify all expected cell IDs scanned
                assertTrue(expected.isEmpty());

                // Verify all dims scanned
                assertEquals(size, dims.size());
            }
        });
    }

    /**
     * Test method for {@link DataAccess#getGeometry(DimSpec)}
     */
    @Test
    public final void testGetGeometryDimSpec() {
        // Plain-geometry version of the reference cell check: vertices within 1E-6, then the whole
        // polygon with equalsExact. Cell ID and index are not part of this result.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load key test values
            final List<GeomInfo> testGeometry =
                    getTestGeometry(p_DataAccess.getDataAccessType());

            for (final GeomInfo expected : testGeometry) {
                final Geometry actual = p_DataAccess.getGeometry(expected.getIndex());
                for (int i = 0; i < expected.getCoordinates().size(); i++) {
                    assertEquals(
                            expected.getCoordinates().get(i).x,
                            actual.getCoordinates()[i].x,
                            1E-6);
                    assertEquals(
                            expected.getCoordinates().get(i).y,
                            actual.getCoordinates()[i].y,
                            1E-6);
                }
                final Geometry expectedGeom =
                        Geometries.createPolygon(expected.getCoordinates());
                assertTrue(
                        expectedGeom.equalsExact(
                                actual,
                                1E-6));
            }
        });
    }

    /**
     * Test method for {@link DataAccess#getGridIndex(Coordinate)}.
     */
    @Test
    public final void testGetGridIndex() {
        // For each reference cell, a point just inside the cell is looked up, and the grid index
        // found must be that cell's DimSpec.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load key test values
            final List<GeomInfo> testGeometry =
                    getTestGeometry(p_DataAccess.getDataAccessType());

            for (final GeomInfo geomInfo : testGeometry) {
                // Calculate polygon centroid, then offset it slightly
                final Geometry contractedGeom =
                        Geometries.createPolygon(geomInfo.getCoordinates())
                        .getCentroid();

                // getCoordinate returns the point's own Coordinate object. Shifting it in place
                // changes the centroid point, which is not used again.
                final Coordinate coordinate = contractedGeom.getCoordinate();
                // Moves the query point 0.1 off the centroid in both x and y. For a centroid at
                // (100.0, 200.0), the query is (100.1, 200.1). The reference cells must be wider
                // than this offset for the point to stay inside.
                coordinate.x += 0.1;
                coordinate.y += 0.1;
                // An empty Optional means no cell was found, and it fails the equality below just
                // as a wrong index does.
                final Optional<DimSpec> index =
                        p_DataAccess.getGridIndex(coordinate);

                assertEquals(
                        Optional.of(geomInfo.getIndex()),
                        index);
            }
        });
    }

    /**
     * Test method for {@link DataAccess#getNcDataType()}.
     */
    @Test
    public final void testGetNcDataType()
        throws IOException {
        // The data type reported through getNcDataType must match the raw NetCDF data type of the
        // "depth" variable in the open dataset.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable dataVariable = p_DataAccess.getDataVariable(p_Nc);
            assertEquals(
                    dataVariable.getDataType(),
                    p_DataAccess.getNcDataType().getDataType());
        });
    }

    /**
     * Test method for {@link DataAccess#getNumCells()}
     */
    @Test
    public final void testGetNumCells() {
        // The cell count must equal the product of the data dimensions, the same number that
        // testGetCellIDs and testGetGeometry count up to.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            int size = 1;
            for (final Integer dim : p_DataAccess.getDataDimensions()
                    .toMap()
                    .values()) {
                size *= dim;
            }
            assertEquals(size, p_DataAccess.getNumCells());
        });
    }

    /**
     * Test method for {@link DataAccess#getNumEdges()}
     */
    @Test
    public final void testGetNumEdges() {
        // Expected edge counts are fixed per grid kind: 4 for the structured grid and 2701 for the
        // unstructured sample mesh. Any other kind fails.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            switch(p_DataAccess.getDataAccessType()) {
            case STRUCTURED_GRID:
                assertEquals(
                        4l,
                        p_DataAccess.getNumEdges());
                break;
            case UNSTRUCTURED_GRID:
                assertEquals(
                        2701,
                        p_DataAccess.getNumEdges());
                break;
            default:
                fail("Not yet implemented");
                break;
            }
        });
    }

    /**
     * Test method for {@link DataAccess#getTimeVariable(NetcdfDataset)}
     */
    @Test
    public final void testGetTimeVariable()
        throws Exception {
        // Supplies the producer that asks the instance directly for its time variable.
        testGetTimeVariable((p_DataAccess, p_Nc) -> {
            return p_DataAccess.getTimeVariable(p_Nc);
        });
    }

    /**
     * Helper to reduce code duplication
     */
    private void testGetTimeVariable(
            final BiFunction<DataAccessImpl, NetcdfDataset, Variable> p_VariableProducer)
                    throws Exception {
        // Shared by the time-variable tests. The lambda is wrapped with biconsumer before being
        // passed to test(). The result must exist and must equal the time variable that the reader
        // for that grid kind finds for the same data variable name.
        test(
                biconsumer((
                        final DataAccessImpl p_DataAccess,
                        final NetcdfDataset p_Nc) -> {
                    // Load variable
                    final Variable timeVariable =
                            p_VariableProducer.apply(p_DataAccess, p_Nc);
                    assertNotNull(timeVariable);

                    // Verify contents
                    switch (p_DataAccess.getDataAccessType()) {
                    // Structured grids are checked against NetcdfVarReader; unstructured grids,
                    // below, against NetcdfVarReaderUG. Both readers are called with the same
                    // dataset and data variable name.
                    case STRUCTURED_GRID:
                        assertEquals(
                                NetcdfVarReader.getTimeVariable(
                                        p_Nc,
                                        p_DataAccess.getDataVariableName()),
                                timeVariable);
                        break;
                    case UNSTRUCTURED_GRID:
                        assertEquals(
                                NetcdfVarReaderUG.getTimeVariable(
                                        p_Nc,
                                        p_DataAccess.getDataVariableName()),
                                timeVariable);
                        break;
                    default:
                        fail("Not yet implemented");
                        break;
                    }
                }));
    }

    /**
     * Test method for {@link DataAccess#getTimeVariableName()}
     */
    @Test
    public final void testGetTimeVariableName()
            throws Exception {
        testGetTimeVariable((
                final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Looking up the reported time variable name must resolve to the same variable the
            // reader finds.
            return p_Nc.findVariable(p_DataAccess.getTimeVariableName());
        });
    }

    /**
     * Test method for {@link DataAccess#getTimeVariableUnits()}.
     */
    @Test
    public final void testGetTimeVariableUnits()
            throws Exception {
        testGetTimeVariable((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Checks the units inside the producer, then returns the variable so the shared
            // helper's non-null and reader comparisons also run.
            final Variable variable = p_DataAccess.getTimeVariable(p_Nc);
            assertEquals(variable.getUnitsString(), p_DataAccess.getTimeVariableUnits());
            return variable;
        });
    }

    /**
     * Test method for {@code DataAccess#getUnits()}
     */
    @Test
    public final void testGetUnits() {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Both sample files are expected to report units of "cm" for the data variable.
            assertEquals("cm", p_DataAccess.getUnits());
        });
    }

    /**
     * Test method for {@link DataAccess#getValuesAt}
     */
    @Test
    public final void testGetValuesAt() {
        // Tested in StructuredGridDataAccessTest and UnstructuredGridDataAccessTest
    }

    /**
     * Test method for {@link DataAccess#getXCoordinates()}
     */
    @Test
    public final void testGetXCoordinates() {
        // The coordinate list and the double array from getCoordinatesAs1DJavaArray must have the
        // same length and the same first and last values within 0.1. For the unstructured grid the
        // cast must also succeed, so that path has to return a double array when double.class is
        // asked for.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load values
            final List<Number> xCoordinates =
                    p_DataAccess.getXCoordinates();
            final double[] x = (double[])p_DataAccess
                    .getCoordinatesAs1DJavaArray(
                            double.class,
                            Dim.X);

            // Verify values
            assertEquals(x.length, xCoordinates.size());
            assertEquals(x[0], xCoordinates.get(0).doubleValue(), 1E-1);
            assertEquals(
                    x[x.length - 1],
                    Iterables.getLast(xCoordinates).doubleValue(),
                    1E-1);
        });
    }

    /**
     * Test method for {@link DataAccess#getXVariable(NetcdfDataset)}
     */
    @Test
    public final void testGetXVariable()
        throws Exception {
        // The producer is wrapped with bifunction and asks the instance directly for its X
        // variable.
        testGetXVariable(bifunction((
                final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            return p_DataAccess.getXVariable(p_Nc);
        }));
    }

    /**
     * Helper to reduce code duplication
     */
    private void testGetXVariable(
            final BiFunction<DataAccessImpl, NetcdfDataset, Variable> p_VariableProducer)
                    throws Exception {
        // Shared by the X-variable tests. The variable must exist and must equal what the reader
        // for that grid kind returns for the data variable name.
        test(
                biconsumer((
                        final DataAccessImpl p_DataAccess,
                        final NetcdfDataset p_Nc) -> {
                    // Load variable
                    final Variable xVariable =
                            p_VariableProducer.apply(p_DataAccess, p_Nc);
                    assertNotNull(xVariable);

                    // Verify contents
                    switch (p_DataAccess.getDataAccessType()) {
                    case STRUCTURED_GRID:
                        assertEquals(
                                NetcdfVarReader.getXVariable(
                                        p_Nc,
                                        p_DataAccess.getDataVariableName()),
                                xVariable);
                        break;
                    case UNSTRUCTURED_GRID:
                        assertEquals(
                                NetcdfVarReaderUG.getXVariable(
                                        p_Nc,
                                        p_DataAccess.getDataVariableName()),
                                xVariable);
                        break;
                    default:
                        fail("Not yet implemented");
                        break;
                    }
                }));
    }

    /**
     * Test method for {@link DataAccess#getXVariableName()}
     */
    @Test
    public final void testGetXVariableName()
        throws Exception {
        // Looking up the reported X variable name must give the same variable the reader finds.
        testGetXVariable(
                (final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
                    return p_Nc.findVariable(p_DataAccess.getXVariableName());
                });
    }

    /**
     * Test method for {@link DataAccess#getXVariableUnits()}.
     */
    @Test
    public final void testGetXVariableUnits()
            throws Exception {
        testGetXVariable(bifunction((
                final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // The units check runs inside the producer, and the variable is returned so the shared
            // comparisons also apply.
            final Variable variable = p_DataAccess.getXVariable(p_Nc);
            assertEquals(variable.getUnitsString(), p_DataAccess.getXVariableUnits());
            return variable;
        }));
    }

    /**
     * Test method for {@link DataAccess#getYCoordinates()}
     */
    @Test
    public final void testGetYCoordinates() {
        // Same end-point check as for X, applied to the Y coordinate list and the double array for
        // Y.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Load values
            final List<Number> yCoordinates =
                    p_DataAccess.getYCoordinates();
            final double[] y = (double[])p_DataAccess
                    .getCoordinatesAs1DJavaArray(
                            double.class,
                            Dim.Y);

            // Verify values
            assertEquals(y.length, yCoordinates.size());
            assertEquals(y[0], yCoordinates.get(0).doubleValue(), 1E-1);
            assertEquals(
                    y[y.length - 1],
                    Iterables.getLast(yCoordinates).doubleValue(),
                    1E-1);
        });
    }

    /**
     * Test method for {@link DataAccess#getYVariable(NetcdfDataset)}
     */
    @Test
    public final void testGetYVariable()
        throws Exception {
        // The producer asks the instance directly for its Y variable, wrapped with bifunction.
        testGetYVariable(bifunction((
                final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            return p_DataAccess.getYVariable(p_Nc);
        }));
    }

    /**
     * Helper to reduce code duplication
     */
    private void testGetYVariable(
            final BiFunction<DataAccessImpl, NetcdfDataset, Variable> p_VariableProducer)
                    throws Exception {
        // Shared by the Y-variable tests, with the same per-kind reader comparison as for X and
        // time.
        test(
                biconsumer((
                        final DataAccessImpl p_DataAccess,
                        final NetcdfDataset p_Nc) -> {
                    // Load variable
                    final Variable yVariable =
                            p_VariableProducer.apply(p_DataAccess, p_Nc);
                    assertNotNull(yVariable);

                    // Verify contents
                    switch (p_DataAccess.getDataAccessType()) {
                    case STRUCTURED_GRID:
                        assertEquals(
                                NetcdfVarReader.getYVariable(
                                        p_Nc,
                                        p_DataAccess.getDataVariableName()),
                                yVariable);
                        break;
                    case UNSTRUCTURED_GRID:
                        assertEquals(
                                NetcdfVarReaderUG.getYVariable(
                                        p_Nc,
                                        p_DataAccess.getDataVariableName()),
                                yVariable);
                        break;
                    default:
                        fail("Not yet implemented");
                        break;
                    }
                }));
    }

    /**
     * Test method for {@link DataAccess#getYVariableName()}
     */
    @Test
    public final void testGetYVariableName()
        throws Exception {
        // The reported Y variable name must resolve to the reader's Y variable.
        testGetYVariable(
                (final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
                    return p_Nc.findVariable(p_DataAccess.getYVariableName());
                });
    }

    /**
     * Test method for {@link DataAccess#getYVariableUnits()}.
     */
    @Test
    public final void testGetYVariableUnits()
            throws Exception {
        testGetYVariable(bifunction((
                final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // The units come from the Y variable found by the instance, which is then returned for
            // the shared checks.
            final Variable variable = p_DataAccess.getYVariable(p_Nc);
            assertEquals(variable.getUnitsString(), p_DataAccess.getYVariableUnits());
            return variable;
        }));
    }

    /**
     * Test method for {@link Object#hashCode()}.
     */
    @Test
    public final void testHashCode()
            throws Exception {
        // Mirrors testEquals for hash codes. Two instances built from the same properties are
        // equal, so their hash codes must be equal too.
        final List<DataAccess> dataAccessList = Lists.newArrayList();

        // Compare data access instances against their factory created clones
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            final DataAccess dataAccess = entry.getValue().dataAccess;
            // The second instance comes from the same construction properties, so the hash code
            // must depend only on what equals compares.
            assertEquals(
                    dataAccess.hashCode(),
                    DataAccessFactory.create(entry.getValue().initProperties).hashCode());
            dataAccessList.add(dataAccess);
        }

        // Verify all are different
        for (int i = 0; i < dataAccessList.size(); i++) {
            for (int j = 0; j < dataAccessList.size(); j++) {
                if (i != j) {
                    assertNotSame(
                            dataAccessList.get(i).hashCode(),
                            dataAccessList.get(j).hashCode());
                }
            }
        }
    }

    /**
     * Test method for {@link DataAccess#hasTemporalData()}
     */
    @Test
    public final void testHasTemporalData() {
        // Both sample files have a time dimension, so each instance must report temporal data.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            assertTrue(p_DataAccess.hasTemporalData());
        });
    }

    /**
     * Test method for {@link DataAccess#hasXCoordsAscending()}
     */
    @Test
    public final void testHasXCoordsAscending() {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // In both sample files the X coordinates must be in ascending order.
            assertTrue(p_DataAccess.hasXCoordsAscending());
        });
    }

    /**
     * Test method for {@link DataAccess#hasYCoordsAscending()}
     */
    @Test
    public final void testHasYCoordsAscending() {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Y is expected not to be ascending in either sample file, unlike X. Code that walks
            // rows must not assume Y increases with index.
            assertFalse(p_DataAccess.hasYCoordsAscending());
        });
    }

    /**
     * Test method for {@link DataAccess#internalGetBoundingEnvelopeLatLon()}.
     */
    @Test
    public final void testInternalGetBoundingEnvelopeLatLon()
            throws NoSuchAuthorityCodeException, FactoryException {
        // Computes the expected lon/lat envelope independently: the native reference range is
        // turned into an Envelope2D and reprojected with a new CRSTransformer built from the
        // instance's CRS.
        test(
                biconsumer((
                        final DataAccessImpl p_DataAccess,
                        final NetcdfDataset p_Nc) -> {
                    // Calculate expected value
                    final Range<Coordinate> range =
                            getTestEnvelopeNative(p_DataAccess.getDataAccessType());
                    // The envelope is x and y from the lower corner, with width and height as
                    // differences of the corners. A lower corner of (10, 20) and an upper corner
                    // of (40, 60) give x=10, y=20, width=30, height=40 before reprojection.
                    final Envelope2D expected =
                            new CRSTransformer(p_DataAccess.getCRS())
                                .nativeToLonLat(
                                        new Envelope2D(
                                                p_DataAccess.getCRS()
                                                    .getGeotoolsCRS(),
                                                range.lowerEndpoint().x,
                                                range.lowerEndpoint().y,
                                                range.upperEndpoint().x
                                                - range.lowerEndpoint().x,
                                                range.upperEndpoint().y
                                                - range.lowerEndpoint().y));

                    // Test method
                    assertNull(p_DataAccess.internalGetBoundingEnvelopeLatLon());
                    final Envelope2D actual =
                            p_DataAccess.getBoundingEnvelopeLatLon();

                    // A loose tolerance of 0.1 is used for the reprojected values, while the
                    // native test uses 1E-6.
                    assertEquals(expected.x, actual.x, 1E-1);
                    assertEquals(expected.y, actual.y, 1E-1);
                    assertEquals(expected.height, actual.height, 1E-1);
                    assertEquals(expected.width, actual.width, 1E-1);
                }));
    }

    /**
     * Test method for {@link DataAccess#internalGetBoundingEnvelopeNative()}.
     */
    @Test
    public final void testInternalGetBoundingEnvelopeNative() {
        // Builds the expected native envelope from the reference corners in the same x, y, width,
        // height form. No reprojection is involved.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Calculate expected value
            final Range<Coordinate> range =
                    getTestEnvelopeNative(p_DataAccess.getDataAccessType());
            final Envelope2D expected =
                    new Envelope2D(
                            p_DataAccess.getCRS().getGeotoolsCRS(),
                            range.lowerEndpoint().x,
                            range.lowerEndpoint().y,
                            range.upperEndpoint().x - range.lowerEndpoint().x,
                            range.upperEndpoint().y - range.lowerEndpoint().y);

            // Test method
            assertNull(p_DataAccess.internalGetBoundingEnvelopeNative());
            final Envelope2D actual =
                    p_DataAccess.getBoundingEnvelopeNative();

            // Tolerance 1E-6, since these values come straight from the grid's native coordinates.
            assertEquals(expected.x, actual.x, 1E-6);
            assertEquals(expected.y, actual.y, 1E-6);
            assertEquals(expected.height, actual.height, 1E-6);
            assertEquals(expected.width, actual.width, 1E-6);
        });
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#internalSetBoundingEnvelopeLatLon(org.geotools.geometry.Envelope2D)}.
     */
    @Test
    public final void testInternalSetBoundingEnvelopeLatLon() {
        // Storing an empty envelope through the internal setter makes the public getter return it
        // unchanged. A stored value is returned as-is, even when it differs from the grid's real
        // extent.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Envelope2D expected = new Envelope2D();
            p_DataAccess.internalSetBoundingEnvelopeLatLon(expected);
            assertEquals(expected, p_DataAccess.getBoundingEnvelopeLatLon());
        });
    }

    /**
     * Test method for {@link DataAccess#internalSetBoundingEnvelopeNative(Envelope2D)}.
     */
    @Test
    public final void testInternalSetBoundingEnvelopeNative() {
        // Same check for the native envelope: the stored value wins over any value computed from
        // the grid.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Envelope2D expected = new Envelope2D();
            p_DataAccess.internalSetBoundingEnvelopeNative(expected);
            assertEquals(expected, p_DataAccess.getBoundingEnvelopeNative());
        });
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#isIdentifyObjectTypeSupported(gov.pelvovio.jem.spatial.model.GeometryType)}.
     */
    @Test
    public final void testIsIdentifyObjectTypeSupported() {
        // Every GeometryType, taken in GeometryType's sorted order, must be supported for identify
        // by both grid kinds.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            for (final GeometryType type : GeometryType.valuesSorted()) {
                assertTrue(p_DataAccess.isIdentifyObjectTypeSupported(type));
            }
        });
    }

    /**
     * Test method for {@link DataAccess#isMissingValue(Number)}
     */
    @Test
    public final void testIsMissingValue() {
        // A value is missing if it is null, equals the instance's fill value or the default for
        // its own data type, or equals the default fill value of any NcDataType. So a value equal
        // to some other type's default also counts as missing.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            assertTrue(p_DataAccess.isMissingValue(null));
            assertTrue(p_DataAccess.isMissingValue(p_DataAccess.getFillValueNumber()));
            assertTrue(p_DataAccess.isMissingValue(p_DataAccess.getNcDataType().fillValueDefault()));
            for (final NcDataType dataType : NcDataType.values()) {
                assertTrue(p_DataAccess.isMissingValue(dataType.fillValueDefault()));
            }
            // TODO: add tests with defined missing values
        });
    }

    /**
     * Test method for {@link DataAccess#lastModified()}.
     */
    @Test
    public final void testLastModified()
        throws IOException {
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            // Reads the modification time from the dataset the helper opened, not through the
            // instance.
            final long lastModified = p_Nc.getLastModified();
            assertNotSame(0, lastModified);
        });
    }

    /**
     * Test method for {@link DataAccess#openNetcdfDataset()}.
     */
    @Test
    public final void testOpenNetcdfDataset()
            throws IOException {
        // Loop through all data access types
        for (final Entry<DataAccessType, DataAccessInfo> entry : this.m_Types.entrySet()) {
            // Opens the same file twice, once directly with NetcdfDatasets.openDataset and once
            // through the instance, and requires the same toString output. try-with-resources
            // closes both datasets.
            final DataAccessImpl dataAccess = entry.getValue().dataAccess;

            // Set up expected and actual NetcdfDatasets
            try (
                final NetcdfDataset expected =
                    NetcdfDatasets.openDataset(
                        entry.getValue().initProperties
                            .get(DataAccessInit.FILE_PATH)
                            .toString());
                final NetcdfDataset actual =
                    dataAccess.openNetcdfDataset();) {
                assertNotNull(actual);
                assertEquals(expected.toString(), actual.toString());
                actual.close();
            }
        }
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#setCellIDs(Iterable<Integer>)}
     */
    @Test
    public final void testSetCellIDs() {
        // Replaces the cell IDs with the single value 0, which is outside the normal 1-based
        // range. The stream must then start with 0, so the stored list is used as given.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final List<Integer> expected = Lists.newArrayList(0);
            p_DataAccess.setCellIDs(expected);
            assertEquals(expected.get(0), p_DataAccess.getCellIDs().findFirst().get());
        });
    }

    /**
     * Test method for {@link DataAccess#setDataRange(Optional)}.
     */
    @Test
    public final void testSetDataRange() {
        // A range set as an Optional holding min 0 and max 1 must come back equal through
        // getDataRange.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Optional<MinMax> expected = Optional.of(new MinMax(0d, 1d));
            p_DataAccess.setDataRange(expected);
            assertEquals(expected, p_DataAccess.getDataRange());
        });
    }

    /**
     * Test method for {@link DataAccess#setNumCells(int)}
     */
    @Test
    public final void testSetNumCells() {
        // Integer.MAX_VALUE must round-trip unchanged, so the stored count is returned as given
        // even though it far exceeds the sample grid's real cell count.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final int expected = Integer.MAX_VALUE;
            p_DataAccess.setNumCells(expected);
            assertEquals(Integer.MAX_VALUE, p_DataAccess.getNumCells());
        });
    }

    /**
     * Test method for {@link DataAccess#setNumEdges(int)}
     */
    @Test
    public final void testSetNumEdges() {
        // Same round trip for the edge count, again with Integer.MAX_VALUE.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final int expected = Integer.MAX_VALUE;
            p_DataAccess.setNumEdges(expected);
            assertEquals(Integer.MAX_VALUE, p_DataAccess.getNumEdges());
        });
    }

    /**
     * Test method for {@link DataAccess#setTimeVariableName(String)}.
     */
    @Test
    public final void testSetTimeVariableName()
            throws IOException {
        // Sets the time variable name to the name of the data variable ("depth"). The getter must
        // return it as set, whether or not it names a time variable.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable expected =
                    p_Nc.findVariable(p_DataAccess.getDataVariableName());
            final String name = NetcdfUtil.getName(expected);
            p_DataAccess.setTimeVariableName(name);
            assertEquals(name, p_DataAccess.getTimeVariableName());
        });
    }

    /**
     * Test method for {@link DataAccess#setTimeVariableUnits(String)}.
     */
    @Test
    public final void testSetTimeVariableUnits()
            throws IOException {
        // Takes its units from the time variable the instance already names in the dataset, then
        // checks that the setter and getter round-trip that string.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable expected =
                    p_Nc.findVariable(p_DataAccess.getTimeVariableName());
            p_DataAccess.setTimeVariableUnits(expected.getUnitsString());
            assertEquals(expected.getUnitsString(), p_DataAccess.getTimeVariableUnits());
        });
    }

    /**
     * Test method for {@link DataAccess#setXVariableName(String)}.
     */
    @Test
    public final void testSetXVariableName()
            throws IOException {
        // The X variable name is set to the data variable's name and must be returned as set.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable expected =
                    p_Nc.findVariable(p_DataAccess.getDataVariableName());
            final String name = NetcdfUtil.getName(expected);
            p_DataAccess.setXVariableName(name);
            assertEquals(name, p_DataAccess.getXVariableName());
        });
    }

    /**
     * Test method for {@link DataAccess#setXVariableUnits(String)}.
     */
    @Test
    public final void testSetXVariableUnits()
            throws IOException {
        // Units are taken from the dataset's X variable and must round-trip through the setter and
        // getter.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable expected =
                    p_Nc.findVariable(p_DataAccess.getXVariableName());
            p_DataAccess.setXVariableUnits(expected.getUnitsString());
            assertEquals(expected.getUnitsString(), p_DataAccess.getXVariableUnits());
        });
    }

    /**
     * Test method for {@link DataAccess#setYVariableName(String)}.
     */
    @Test
    public final void testSetYVariableName()
            throws IOException {
        // The Y variable name is set to the data variable's name and must be returned as set.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable expected =
                    p_Nc.findVariable(p_DataAccess.getDataVariableName());
            final String name = NetcdfUtil.getName(expected);
            p_DataAccess.setYVariableName(name);
            assertEquals(name, p_DataAccess.getYVariableName());
        });
    }

    /**
     * Test method for {@link DataAccess#setYVariableUnits(String)}.
     */
    @Test
    public final void testSetYVariableUnits()
            throws IOException {
        // Units are taken from the dataset's Y variable and must round-trip through the setter and
        // getter.
        test((final DataAccessImpl p_DataAccess, final NetcdfDataset p_Nc) -> {
            final Variable expected =
                    p_Nc.findVariable(p_DataAccess.getYVariableName());
            p_DataAccess.setYVariableUnits(expected.getUnitsString());
            assertEquals(expected.getUnitsString(), p_DataAccess.getYVariableUnits());
        });
    }

    /**
     * Test method for
     * {@link gov.pelvovio.jem.spatial.model.DataAccess#spatialIndexInsert(Geometry, Integer)}.
     */
    @Test
    public final void testSpatialIndexInsert() {
        // TODO Implement me
    }
}
