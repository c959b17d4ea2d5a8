/*
 * Tests the unstructured-grid data access against a netCDF file, depth_ug_test.nc, read from
 * test/dataFiles under the working directory with the variable "depth". Before each test a new
 * access object is built through DataAccessFactory from file-path and variable-name properties,
 * then cast to the unstructured implementation. Most tests compare the object's answers with
 * reference cells from AllTests.getTestGeometry: each reference cell has a cell ID, a grid index,
 * corner coordinates and a time series of values. Methods run in ascending name order, but JUnit
 * creates a new instance per test and setUp runs each time, so setter tests do not change the
 * object other tests see.
 */
package gov.pelvovio.jem.spatial.model;

import static com.google.common.base.StandardSystemProperty.USER_DIR;
import static gov.pelvovio.jem.spatial.model.AllTests.getTestGeometry;
import static gov.pelvovio.jem.spatial.model.DataAccessInit.FILE_PATH;
import static gov.pelvovio.jem.spatial.model.DataAccessInit.VARIABLE_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Objects;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.internal.collect.Streams;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.AllTests.GeomInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.SubMonitor;
import org.geotools.geometry.Envelope2D;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

import ucar.ma2.Array;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Test case for {@link UnstructuredGridDataAccessImpl}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnstructuredGridDataAccessTest {

    /**
     * Access under test, rebuilt by setUp before every test method, so changes made by the setter
     * tests stay within the test that makes them.
     */
    private UnstructuredGridDataAccessImpl m_DataAccess;

    /**
     * Resolved from the user.dir system property, so the tests only find the file when run with
     * the module directory as the working directory.
     */
    private File m_File;

    /**
     * Properties handed to DataAccessFactory: the absolute file path under FILE_PATH and "depth"
     * under VARIABLE_NAME; the factory picks the implementation from these.
     */
    private Properties m_InitProperties;

    @BeforeClass
    public static void setUpBeforeClass() {
        // make sure every method of the tested class has a matching test
        Class<?> classToTest = UnstructuredGridDataAccessImpl.class;
        // Runs once for the class, before any test instance exists, so a failure here stops every
        // test in it.
        Class<?> testingClass = UnstructuredGridDataAccessTest.class;
        // Checks the implementation's methods against this class's test methods by way of
        // AllTests, as the comment above states.
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        // Only WARN and higher from log4j reach the output while these tests run.
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    @Before
    public void setUp() throws Exception {
        // USER_DIR is Guava's handle on the user.dir property; the relative parts test/dataFiles
        // and the file name are joined onto it.
        m_File = Paths.get(USER_DIR.value(), "test/dataFiles", "depth_ug_test.nc").toFile();
        m_InitProperties = new Properties(FILE_PATH, m_File.getAbsolutePath(), VARIABLE_NAME, "depth");
        DataAccess daUG = DataAccessFactory.create(m_InitProperties);
        // Confirms the factory recognised the file as an unstructured grid; without this check the
        // cast on the next line would fail with a ClassCastException rather than an assertion.
        assertTrue(daUG instanceof UnstructuredGridDataAccessImpl);
        m_DataAccess = (UnstructuredGridDataAccessImpl) daUG;
    }

    /**
     * Make sure (roughly) that the cell connections contain one unique entry per cell.
     */
    @Test
    public final void testCreateCellConnections() throws Exception {
        List<Integer> createCellConnections = m_DataAccess.createCellConnections();
        // One entry per cell: the list length must equal the cell count.
        assertEquals(m_DataAccess.getNumCells(), createCellConnections.size());
        // The set drops duplicates, so its size equals the cell count only if no entry repeats;
        // the values themselves are not checked, hence "roughly".
        assertEquals(m_DataAccess.getNumCells(), Sets.newHashSet(createCellConnections).size());
    }

    /**
     * Make sure (roughly) that the created cell IDs contain one unique ID per cell.
     */
    @Test
    public final void testCreateCellIDs() throws Exception {
        List<Integer> createCellIDs = m_DataAccess.createCellIDs();
        assertEquals(m_DataAccess.getNumCells(), createCellIDs.size());
        // Same duplicate test as for connections: a repeated ID shrinks the set below the cell
        // count.
        assertEquals(m_DataAccess.getNumCells(), Sets.newHashSet(createCellIDs).size());
    }

    /**
     * Test that we are creating the geometry of a cell correctly with the corner points as read from the netCDF.
     * <p>
     * These are the geometries of the cell WITHOUT index offsetting or anything like that.
     * <p>
     * If these fail, then its because the coordinates are not being extracted properly from the file when generating
     * the {@link Geometry} for the cell.
     */
    @Test
    public final void testCreateGeometry() {
        UnstructuredGridDataAccessImpl dataAccess = m_DataAccess;
        // Reference cells for the unstructured-grid type; each supplies the ID passed in and the
        // index and corners expected back.
        List<GeomInfo> testGeometry = getTestGeometry(dataAccess.getDataAccessType());

        for (GeomInfo expectedG : testGeometry) {
            // createGeometry is keyed by cell ID, while getDataAccessGeometry in a later test
            // takes the grid index; both must produce the same cell.
            DataAccessGeometry actualG = dataAccess.createGeometry(expectedG.getCellID());
            assertEquals(expectedG.getCellID(), actualG.getCellID());
            assertEquals(expectedG.getIndex(), actualG.getCellIndex());

            Polygon expected = Geometries.createPolygon(expectedG.getCoordinates());
            Geometry actual = actualG.getGeometry();
            // The point-by-point loop is driven by the expected polygon's length, so a shorter
            // actual ring throws an index exception there; equalsExact then also checks ring
            // length and point order within the same 1e-6 tolerance.
            for (int i = 0; i < expected.getCoordinates().length; i++) {
                assertEquals(expected.getCoordinates()[i].x, actual.getCoordinates()[i].x, 1e-6);
                assertEquals(expected.getCoordinates()[i].y, actual.getCoordinates()[i].y, 1e-6);
            }
            assertTrue(expected.equalsExact(actual, 1e-6));
        }

    }

    @Test
    public final void testDetermineCoordinateVariables() {
    }

    /**
     * Test to make sure that the bounding envelope of the data is calculated correctly.
     */
    @Test
    public final void testGetBoundingEnvelopeLatLon() throws NoSuchAuthorityCodeException, FactoryException {
        UnstructuredGridDataAccessImpl dataAccess = m_DataAccess;
        // The reference envelope is a range of two corner coordinates; origin is the lower corner
        // and size is upper minus lower, e.g. lower (10, 20) and upper (15, 26) give x 10, y 20,
        // width 5, height 6.
        Range<Coordinate> range = AllTests.getTestEnvelopeNative(dataAccess.getDataAccessType());
        // Builds the native envelope in the access's CRS and transforms it to lon/lat with
        // CRSTransformer, so the expected value follows the same transform the implementation is
        // compared against.
        Envelope2D expected = new CRSTransformer(dataAccess.getCRS()).nativeToLonLat(new Envelope2D(
                dataAccess.getCRS().getGeotoolsCRS(), range.lowerEndpoint().x, range.lowerEndpoint().y,
                range.upperEndpoint().x - range.lowerEndpoint().x, range.upperEndpoint().y - range.lowerEndpoint().y));

        Envelope2D actual = dataAccess.getBoundingEnvelopeLatLon();
        // The tolerance is 1e-1 here, wider than the 1e-6 used for the native envelope, since both
        // sides have passed through a coordinate transform.
        assertEquals(expected.x, actual.x, 1e-1);
        assertEquals(expected.y, actual.y, 1e-1);
        assertEquals(expected.height, actual.height, 1e-1);
        assertEquals(expected.width, actual.width, 1e-1);
    }

    /**
     * Test to make sure that the bounding envelope of the data is calculated correctly.
     */
    @Test
    public final void testGetBoundingEnvelopeNative() {
        UnstructuredGridDataAccessImpl dataAccess = m_DataAccess;
        Range<Coordinate> range = AllTests.getTestEnvelopeNative(dataAccess.getDataAccessType());
        Envelope2D expected = new Envelope2D(dataAccess.getCRS().getGeotoolsCRS(), range.lowerEndpoint().x,
                range.lowerEndpoint().y, range.upperEndpoint().x - range.lowerEndpoint().x,
                range.upperEndpoint().y - range.lowerEndpoint().y);

        // Native envelope needs no transform, so it is compared with the tight 1e-6 tolerance on
        // origin and size.
        Envelope2D actual = dataAccess.getBoundingEnvelopeNative();
        assertEquals(expected.x, actual.x, 1e-6);
        assertEquals(expected.y, actual.y, 1e-6);
        assertEquals(expected.height, actual.height, 1e-6);
        assertEquals(expected.width, actual.width, 1e-6);
    }

    @Test
    public final void testGetCellIDForIndex() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            // Maps a grid index to its cell ID; testGetGridIndexForCellID checks the reverse
            // mapping on the same reference cells.
            assertEquals(geomInfo.getCellID(), m_DataAccess.getCellIDForIndex(geomInfo.getIndex()));
        }
    }

    @Test
    public final void testGetCellIDToConnectionIndex() {
        // The map from cell ID to connection index must hold exactly one entry per cell.
        assertEquals(m_DataAccess.getNumCells(), m_DataAccess.getCellIDToConnectionIndex().size());
    }

    @Test
    public final void testGetCellMapVariableName() {
        assertNotNull(m_DataAccess.getCellMapVariableName());
    }

    /**
     * Test to verify that the centroids are calculated correctly.
     */
    @Test
    public final void testGetCentroid() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            // Expected centroid is computed by JTS from the reference corners, the same polygon
            // construction used elsewhere in these tests.
            Point point = Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid();
            Coordinate expected = point.getCoordinate();

            // JTS Coordinate.equals compares x and y with exact double equality, so the
            // implementation's centroid must match this computation bit for bit, not within a
            // tolerance.
            assertEquals(expected, m_DataAccess.getCentroid(geomInfo.getIndex()));
        }
    }

    @Test
    public final void testGetClosestCoordsAndIndices() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            // Expected pair holds a null coordinate and the reference grid index; the actual pair
            // is the one found nearest the cell's centroid.
            CoordinateIndexPair expected = new CoordinateIndexPair(null, geomInfo.getIndex());
            Point centroid = Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid();
            assertEquals(expected, m_DataAccess.getClosestCoordsAndIndices(centroid.getCoordinate()));
        }
    }

    /**
     * Test that we get the expected number of connections for each grid cell: the number of non-fill values must
     * match the number of corner coordinates of the cell.
     */
    @Test
    public final void testGetConnections() throws IOException {

        // try-with-resources closes the dataset after the check; the fill value comes from the
        // connections variable named by the access.
        try (NetcdfDataset nc = m_DataAccess.openNetcdfDataset()) {
            Comparable<?> fillValue = Variables.getFillValue(nc.findVariable(m_DataAccess.getConnectionsVariableName()));

            for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
                int[] connections = m_DataAccess.getConnections(geomInfo.getIndex());
                List<Integer> connectionsList = Lists.newArrayList();

                for (Integer connection : connections) {
                    // Objects.equal compares the boxed fill value with a boxed Integer, so a fill
                    // value held as another wrapper type, such as Short, never equals an Integer
                    // and is counted as a real connection.
                    if (!Objects.equal(fillValue, connection)) {
                        connectionsList.add(connection);
                    }
                }
                // Non-fill entries must equal the corner count, e.g. a triangle stored in a
                // four-slot row with one fill value yields 3.
                assertEquals(geomInfo.getCoordinates().size(), connectionsList.size());
            }
        }

    }

    /**
     * Test that checks we have successfully grabbed a variable name when the file was opened.
     */
    @Test
    public final void testGetConnectionsVariableName() {
        assertNotNull(m_DataAccess.getConnectionsVariableName());
    }

    /**
     * This test tries to validate that the {@link CoordinateIndexPair}s can be found from a point inside the
     * geometry's bounds. We check the centroid, which should be a decent approximation.
     */
    @Test
    public final void testGetCoordinateIndexPairs() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            // Queries with the centroid point and an empty Optional as the second argument, then
            // collects the resulting stream into a list.
            List<CoordinateIndexPair> result = m_DataAccess
                    .getCoordinateIndexPairs(Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid(),
                            Optional.empty())
                    .collect(Collectors.toList());
            // The centroid lies inside one cell only, so exactly one pair must come back, carrying
            // that cell's grid index.
            assertEquals(1L, result.size());
            assertEquals(new CoordinateIndexPair(null, geomInfo.getIndex()), result.get(0));
        }
    }

    @Test
    public final void testGetDataAccessGeometry() {
        UnstructuredGridDataAccessImpl dataAccess = m_DataAccess;
        List<GeomInfo> testGeometry = getTestGeometry(dataAccess.getDataAccessType());

        for (GeomInfo expectedG : testGeometry) {
            // Looked up by grid index here rather than by cell ID; the ID, index and ring checks
            // that follow match testCreateGeometry.
            DataAccessGeometry actualG = dataAccess.getDataAccessGeometry(expectedG.getIndex());
            assertEquals(expectedG.getCellID(), actualG.getCellID());
            assertEquals(expectedG.getIndex(), actualG.getCellIndex());

            Polygon expected = Geometries.createPolygon(expectedG.getCoordinates());
            Geometry actual = actualG.getGeometry();
            for (int i = 0; i < expected.getCoordinates().length; i++) {
                assertEquals(expected.getCoordinates()[i].x, actual.getCoordinates()[i].x, 1e-6);
                assertEquals(expected.getCoordinates()[i].y, actual.getCoordinates()[i].y, 1e-6);
            }
            assertTrue(expected.equalsExact(actual, 1e-6));
        }

    }

    /**
     * Test for completeness.
     */
    @Test
    public final void testGetDataAccessType() {
        assertEquals(DataAccessType.UNSTRUCTURED_GRID, m_DataAccess.getDataAccessType());
    }

    /**
     * Test that the array for the first time index holds one value per cell.
     */
    @Test
    public final void testGetDataArrayInt() {
        // Time index 0; the returned array must hold exactly one value per cell.
        Array dataArray = m_DataAccess.getDataArray(0);
        assertEquals(m_DataAccess.getNumCells(), dataArray.getSize());
    }

    /**
     * Checks that the data array read for a single cell at each time index matches the expected values for all test
     * geometries.
     */
    @Test
    public final void testGetDataArrayIntDimSpecDimSpec() {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        // check the results for all test geometries
        for (GeomInfo geomInfo : testGeometry) {
            List<Number> expected = geomInfo.getValues();
            // check the results for each time index of the cell
            for (int i = 0; i < expected.size(); i++) {
                // Reads time index i at the cell's grid index with an extent of one cell, so
                // exactly one value comes back.
                Array actual = m_DataAccess.getDataArray(i, geomInfo.getIndex(), DimSpec.cell(1));
                assertEquals(1, actual.getSize());
                // Missing values in the reference series are NaN; this branch requires NaN in the
                // result instead of a numeric match.
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.getDouble(0)));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.getDouble(0), 1E-6);
                }
            }
        }
    }

    /**
     * Test for access to a range of time indices for a specific geometry.
     */
    @Test
    public final void testGetDataArrayRangeDimSpec() {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        for (GeomInfo geomInfo : testGeometry) {
            List<Number> expected = geomInfo.getValues();
            // Range.closed includes both ends, so 0 to size minus 1 covers every value, e.g. five
            // values give closed(0, 4) and an array of size 5.
            Array actual = m_DataAccess.getDataArray(Range.closed(0, expected.size() - 1), geomInfo.getIndex());

            assertEquals(expected.size(), actual.getSize());

            for (int i = 0; i < expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.getDouble(i)));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.getDouble(i), 1E-6);
                }
            }
        }
    }

    @Test
    public final void testGetDataDimensions() {
        DimSpec dataDimensions = m_DataAccess.getDataDimensions();
        // The cell entry of the data dimensions must equal the cell count.
        assertEquals(m_DataAccess.getNumCells(), dataDimensions.cell());
    }

    @Test
    public final void testGetGeometry() {
        // how many cells do we have to generate geometry for?
        int size = 1;
        // Multiplies all dimension sizes to get the number of cells; size starts at 1 so the
        // product is correct even for a single dimension.
        for (Integer dim : m_DataAccess.getDataDimensions().toMap().values()) {
            size *= dim;
        }

        // generate all the automatic geometry cell IDs
        List<Integer> expected = Lists
                .newArrayList(ContiguousSet.create(Range.closed(1, size), DiscreteDomain.integers()).asList());

        // The stream is closed by try-with-resources once iteration finishes.
        try (Stream<DataAccessGeometry> actualGeometries = m_DataAccess.getGeometry()) {
            // check that we got geometry for all index dimensions in it
            Set<DimSpec> dims = Sets.newHashSet();
            for (DataAccessGeometry geometry : Streams.toIterable(actualGeometries)) {
                // Checked before remove so an extra geometry fails as an assertion rather than an
                // IndexOutOfBoundsException.
                assertTrue(!expected.isEmpty());
                int nextCellID = expected.remove(0);
                assertEquals(nextCellID, geometry.getCellID());
                dims.add(geometry.getCellIndex());
            }

            // No IDs left means the stream produced exactly size geometries.
            assertTrue(expected.isEmpty());
            // The set size equals size only if each geometry carries a distinct grid index, as
            // judged by DimSpec equality.
            assertEquals(size, dims.size());
        }

    }

    @Test
    public final void testGetGridIndexForCellID() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            assertEquals(geomInfo.getIndex(), m_DataAccess.getGridIndexForCellID(geomInfo.getCellID()));
        }
    }

    @Test
    public final void testGetLocations() {
        // Fixed values the test file holds for location index 0; order matters, as they are
        // compared position by position.
        Integer[] expected = new Integer[] { 3703, 144 };
        Integer[] actual = m_DataAccess.getLocations(0);
        assertEquals(expected.length, actual.length);

        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual[i]);
        }
    }

    /**
     * These are the geometries of the cell WITHOUT index offsetting or anything like that.
     * <p>
     * If these fail, then its because the cell coordinates are not being read properly from the netCDF.
     */
    @Test
    public final void testGetLocationsForCell() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            List<Coordinate> expected = geomInfo.getCoordinates();
            // Copies the corner coordinates so they can be compared by position with the reference
            // list.
            List<Coordinate> actual = Lists.newArrayList(m_DataAccess.getLocationsForCell(geomInfo.getIndex()));
            assertEquals(expected.size(), actual.size());

            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i).x, actual.get(i).x, 1e-6);
                assertEquals(expected.get(i).y, actual.get(i).y, 1e-6);
            }
        }

    }

    @Test
    public final void testGetLocationsVariableName() {
        assertNotNull(m_DataAccess.getLocationsVariableName());
    }

    /**
     * This is an exact check of each cell's data values given a begin time index of zero and a duration covering all
     * the expected values.
     */
    @Test
    public final void testGetValuesAtDimSpecIntIntIProgressMonitor() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            List<Number> expected = geomInfo.getValues();
            // Begin index 0 and a count equal to the reference length; SubMonitor.convert(null)
            // gives a monitor that reports nowhere.
            List<Number> actual = Lists.newArrayList(
                    m_DataAccess.getValuesAt(geomInfo.getIndex(), 0, expected.size(), SubMonitor.convert(null)));

            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 1E-6);
                }
            }
        }
    }

    /**
     * This is an exact check of each cell's data values given a begin time index of one and a duration covering all
     * the expected values after the first.
     */
    @Test
    public final void testGetValuesAtDimSpecIntIntIProgressMonitor2() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            // subList drops the first value, e.g. six reference values leave five, read from begin
            // index 1 with count 5.
            List<Number> expected = geomInfo.getValues().subList(1, geomInfo.getValues().size());
            List<Number> actual = Lists.newArrayList(
                    m_DataAccess.getValuesAt(geomInfo.getIndex(), 1, expected.size(), SubMonitor.convert(null)));

            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 1E-6);
                }
            }
        }
    }

    @Test
    public final void testGetValuesAtDimSpecIProgressMonitor() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            List<Number> expected = geomInfo.getValues();
            // Without a begin index or count the whole series for the cell is expected.
            List<Number> actual = Lists
                    .newArrayList(m_DataAccess.getValuesAt(geomInfo.getIndex(), SubMonitor.convert(null)));

            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 1E-6);
                }
            }
        }
    }

    @Test
    public final void testGetValuesAtListIntIntValueAggregationMethodIProgressMonitor() {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        List<DimSpec> indices = Lists.newArrayList();
        for (GeomInfo geomInfo : testGeometry) {
            indices.add(geomInfo.getIndex());
        }
        // Each of the four aggregation methods is checked in turn against values computed here
        // from the reference series.
        for (ValueAggregationMethod method : new ValueAggregationMethod[] { ValueAggregationMethod.AVERAGE,
                ValueAggregationMethod.MAXIMUM, ValueAggregationMethod.MINIMUM, ValueAggregationMethod.SUM }) {

            List<Number> expected = Lists.newArrayList();
            // One step fewer than the series length, since reading starts at index 1; e.g. six
            // values give five steps, indices 1 to 5.
            int numSteps = testGeometry.get(0).getValues().size() - 1;

            for (int i = 0; i < numSteps; i++) {
                List<Number> input = Lists.newArrayList();
                for (GeomInfo geomInfo : testGeometry) {
                    // The i + 1 offset lines the expected inputs up with begin index 1.
                    input.add(geomInfo.getValues().get(i + 1));
                }
                // Values the access treats as missing are excluded from the expected aggregate, so
                // both sides apply the same missing-value rule across all reference cells at one
                // time step.
                Number result = method.calculate(input, v -> !m_DataAccess.isMissingValue(v));
                expected.add(result);
            }

            // Aggregates over all reference cell indices from begin index 1 for numSteps steps,
            // giving one number per step.
            List<Number> actual = Lists
                    .newArrayList(m_DataAccess.getValuesAt(indices, 1, numSteps, method, SubMonitor.convert(null)));

            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 1E-6);
            }
        }
    }

    @Test
    public final void testGetValuesAtListIntIProgressMonitor() {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        // Time index used for the expected values; the read below also passes index 1.
        int dateIndex = 1;
        List<DimSpec> indices = Lists.newArrayList();
        List<Number> expected = Lists.newArrayList();

        for (GeomInfo geomInfo : testGeometry) {
            indices.add(geomInfo.getIndex());
            expected.add(geomInfo.getValues().get(dateIndex));
        }

        List<Number> actual = Lists.newArrayList(m_DataAccess.getValuesAt(indices, 1, SubMonitor.convert(null)));
        assertEquals(expected.size(), actual.size());

        for (int i = 0; i < expected.size(); i++) {
            // Compared with a tolerance of 1e-1, wider than the 1e-6 used elsewhere.
            assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 1e-1);
        }

    }

    @Test
    public final void testGetValuesAtListValueAggregationMethodIProgressMonitor() throws Exception {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        List<DimSpec> indices = Lists.newArrayList();
        for (GeomInfo geomInfo : testGeometry) {
            indices.add(geomInfo.getIndex());
        }
        for (ValueAggregationMethod method : new ValueAggregationMethod[] { ValueAggregationMethod.AVERAGE,
                ValueAggregationMethod.MAXIMUM, ValueAggregationMethod.MINIMUM, ValueAggregationMethod.SUM }) {

            List<Number> expected = Lists.newArrayList();
            // Every time step from index 0, so the step count is the full series length.
            int numSteps = testGeometry.get(0).getValues().size();

            for (int i = 0; i < numSteps; i++) {
                List<Number> input = Lists.newArrayList();
                for (GeomInfo geomInfo : testGeometry) {
                    input.add(geomInfo.getValues().get(i));
                }
                Number result = method.calculate(input, v -> !m_DataAccess.isMissingValue(v));
                expected.add(result);
            }

            // Returns one Callable per time step; a value is produced only when call() runs in the
            // loop below, which is why the test declares throws Exception.
            ImmutableList<Callable<Number>> actual = m_DataAccess.getValuesAt(indices, method,
                    SubMonitor.convert(null));

            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertEquals(expected.get(i).doubleValue(), actual.get(i).call().doubleValue(), 1E-6);
            }
        }
    }

    /**
     * The x-dimension is the second data dimension.
     */
    @Test
    public final void testGetXDimensionIndex() {
        assertEquals(1, m_DataAccess.getXDimensionIndex());
    }

    /**
     * The y-dimension is the first data dimension.
     */
    @Test
    public final void testGetYDimensionIndex() {
        assertEquals(0, m_DataAccess.getYDimensionIndex());
    }

    /**
     * Test that makes sure we never mess with indices for unstructured grids.
     */
    @Test
    public final void testIsNativeIndexReversed() {
        assertFalse(m_DataAccess.isNativeIndexReversed());
    }

    /**
     * Tests that we can use the spatial query interface to retrieve all the geometry of the data model.
     */
    @Test
    public final void testNewGeometryQuery() {
        // A query with no filter must yield every cell, so the stream count equals the cell count.
        assertEquals(m_DataAccess.getNumCells(), m_DataAccess.newGeometryQuery().execute().count());
    }

    /**
     * Check that we can retrieve the geometry of a cell at a specific index from the spatial query interface.
     */
    @Test
    public final void testNewGeometryQuery2() {
        for (GeomInfo geomInfo : getTestGeometry(m_DataAccess.getDataAccessType())) {
            // Filtering by grid index must return only the cell at that index, identified by its
            // cell ID.
            List<DataAccessGeometry> result = m_DataAccess.newGeometryQuery().forIndex(geomInfo.getIndex()).execute()
                    .collect(Collectors.toList());
            assertEquals(1L, result.size());
            assertEquals(geomInfo.getCellID(), result.get(0).getCellID());
        }
    }

    /**
     * Check that we can retrieve the geometry of a cell at specific Coordinate using the spatial query interface. These
     * Coordinates are in native data access CRS that it contains (centroids of the cells).
     */
    @Test
    public final void testNewGeometryQuery3() {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        for (GeomInfo geomInfo : testGeometry) {
            List<DataAccessGeometry> result = m_DataAccess.newGeometryQuery()
                    .forNativeCoordinate(
                            Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid().getCoordinate())
                    .execute().collect(Collectors.toList());
            assertEquals(1L, result.size());
            assertEquals(geomInfo.getCellID(), result.get(0).getCellID());
        }
    }

    @Test
    public final void testNewGeometryQuery4() {
        List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        for (GeomInfo geomInfo : testGeometry) {
            // Same expectation as the coordinate form, but the centroid is passed as a Point
            // geometry in the native CRS.
            List<DataAccessGeometry> result = m_DataAccess.newGeometryQuery()
                    .forNativeGeometry(Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid()).execute()
                    .collect(Collectors.toList());
            assertEquals(1L, result.size());
            assertEquals(geomInfo.getCellID(), result.get(0).getCellID());
        }
    }

    @Test
    public final void testSetCellMapVariableName() throws IOException {
        try (NetcdfDataset nc = m_DataAccess.openNetcdfDataset()) {
            // Any variable found in the file serves as the name; only the setter and getter round
            // trip is checked, not how the name is used.
            Variable expected = nc.findVariable(m_DataAccess.getDataVariableName());
            String name = NetcdfUtil.getName(expected);
            // Changes the variable name on this test's instance only; setUp builds a new one for
            // the next test.
            m_DataAccess.setCellMapVariableName(name);
            assertEquals(name, m_DataAccess.getCellMapVariableName());
        }
    }

    @Test
    public final void testSetConnectionsVariableName() throws IOException {
        try (NetcdfDataset nc = m_DataAccess.openNetcdfDataset()) {
            Variable expected = nc.findVariable(m_DataAccess.getDataVariableName());
            String name = NetcdfUtil.getName(expected);
            m_DataAccess.setConnectionsVariableName(name);
            assertEquals(name, m_DataAccess.getConnectionsVariableName());
        }
    }

    @Test
    public final void testSetLocationsVariableName() throws IOException {
        try (NetcdfDataset nc = m_DataAccess.openNetcdfDataset()) {
            Variable expected = nc.findVariable(m_DataAccess.getDataVariableName());
            String name = NetcdfUtil.getName(expected);
            m_DataAccess.setLocationsVariableName(name);
            assertEquals(name, m_DataAccess.getLocationsVariableName());
        }
    }

    @Test
    public final void testSetXDimensionIndex() {
        int expected = 500;
        // 500 is far from the 0 and 1 asserted earlier; the test passes only if the setter keeps
        // such a value unchanged.
        m_DataAccess.setXDimensionIndex(expected);
        assertEquals(expected, m_DataAccess.getXDimensionIndex());
    }

    @Test
    public final void testSetYDimensionIndex() {
        int expected = 500;
        // Same round trip as for the x index, with the same out-of-range value.
        m_DataAccess.setYDimensionIndex(expected);
        assertEquals(expected, m_DataAccess.getYDimensionIndex());
    }

    @Test
    public final void testSpatialIndexInsert() {

    }

}
