/*
 * Checks StructuredGridDataAccessImpl against the NetCDF file test/dataFiles/depth_test.nc, read
 * through its "depth" variable. setUp builds the instance through DataAccessFactory before each
 * test. Most tests take reference cells from AllTests.getTestGeometry, matched by data access
 * type, and compare each cell's ID, grid index, corner coordinates and per-step values with what
 * the implementation returns. The tests run in ascending method-name order and share no state
 * except the fields that setUp rebuilds. main runs one test by hand, calling the setup methods in
 * the same order JUnit would.
 */
package gov.pelvovio.jem.spatial.model;

import static gov.pelvovio.jem.spatial.model.AllTests.assertHasRequiredMethods;
import static gov.pelvovio.jem.spatial.model.AllTests.getTestEnvelopeNative;
import static gov.pelvovio.jem.spatial.model.AllTests.getTestGeometry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.collect.Streams;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.AllTests.GeomInfo;

import java.io.File;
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

/**
 * Fixing the order by name makes runs repeatable; each test still gets a fresh m_DataAccess from
 * setUp, so no test relies on another having run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StructuredGridDataAccessTest {

    /**
     * Instance under test, replaced in setUp before every test, so changes one test makes to it
     * never reach the next.
     */
    private StructuredGridDataAccessImpl m_DataAccess;
    
    /**
     * Resolved against the user.dir system property, so the tests only find the file when the
     * JVM's working directory holds test/dataFiles.
     */
    private File                         m_File;
    /**
     * Settings handed to DataAccessFactory; kept as a field so a test could reuse them to build
     * another instance over the same file.
     */
    private Properties                   m_InitProperties;

    /**
     * Runs a single test outside a JUnit runner, for debugging; setUpBeforeClass and setUp must be
     * called first, because the test dereferences m_DataAccess, which only setUp assigns.
     */
    public static void main(final String[] args) throws Exception {
        final StructuredGridDataAccessTest test = new StructuredGridDataAccessTest();
        
        setUpBeforeClass();
        
        test.setUp();
        test.testGetValuesAtListIntIntValueAggregationMethodIProgressMonitor();
    }
    
    /**
     * Runs once before any test; an assertion failure here fails the whole class before any test
     * method starts.
     */
    @BeforeClass
    public static void setUpBeforeClass() {
        final Class<?> classToTest = StructuredGridDataAccessImpl.class;
        final Class<?> testingClass = StructuredGridDataAccessTest.class;
        
        // Passes the implementation class and this test class to AllTests for a shared structural
        // check.
        assertHasRequiredMethods(classToTest, testingClass);
        
        // Lowering the root logger to WARN keeps INFO and DEBUG output from the data-access code
        // out of the test log.
        Logger.getRootLogger().setLevel(Level.WARN);
    }
    
    @Before
    public void setUp() throws Exception {
        m_File = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "depth_test.nc").toFile();
        
        // The array is laid out as key then value: FILE_PATH with the file's absolute path, then
        // VARIABLE_NAME with "depth".
        m_InitProperties =
                new Properties(
                        new Object[] {DataAccessInit.FILE_PATH,    m_File.getAbsolutePath(),
                                      DataAccessInit.VARIABLE_NAME, "depth"});
        
        // The factory picks the implementation from the properties, so a change in how it chooses
        // would show up in the next check.
        final DataAccess daSG = DataAccessFactory.create(m_InitProperties);
        
        // Asserting the type before the cast turns a wrong factory choice into a clear assertion
        // failure instead of a ClassCastException.
        assertTrue(daSG instanceof StructuredGridDataAccessImpl);
        
        m_DataAccess = (StructuredGridDataAccessImpl) daSG;
    }
    
    @Test
    public final void testCreateGeometry() {
        // Builds each reference cell's geometry from its cell ID alone, then checks the ID, the
        // grid index and the polygon.
        final StructuredGridDataAccessImpl        dataAccess   = m_DataAccess;
        final List<GeomInfo>                      testGeometry = getTestGeometry(dataAccess.getDataAccessType());
        
        for (final GeomInfo expectedG : testGeometry) {
            final DataAccessGeometry actualG = dataAccess.createGeometry(expectedG.getCellID());
            
            assertEquals(expectedG.getCellID(), actualG.getCellID());
            assertEquals(expectedG.getIndex(), actualG.getCellIndex());

            final Polygon expected = Geometries.createPolygon(expectedG.getCoordinates());
            final Geometry actual  = actualG.getGeometry();
            
            // The loop runs over the expected vertex count: if the actual geometry had fewer
            // vertices it would throw, and if it had extra ones the loop would miss them, so
            // equalsExact below also checks structure and vertex count with the same 1e-6
            // tolerance.
            for (int i=0; i<expected.getCoordinates().length; i++) {
                assertEquals(expected.getCoordinates()[i].x, actual.getCoordinates()[i].x, 0.000001);
                assertEquals(expected.getCoordinates()[i].y, actual.getCoordinates()[i].y, 0.000001);
            }
            
            assertTrue(expected.equalsExact(actual, 0.000001));
        }
    }
    
    @Test
    public final void testDetermineCoordinateVariables() {
    }
    
    @Test
    public final void testGetBoundingEnvelopeLatLon() throws NoSuchAuthorityCodeException, FactoryException {
        // The expected lon/lat envelope is the reference native envelope passed through
        // CRSTransformer; the 0.1 tolerance is far looser than the native test's 1e-6 because a
        // reprojected result is compared.
        final StructuredGridDataAccessImpl dataAccess = m_DataAccess;
        final Range<Coordinate>            range      = getTestEnvelopeNative(dataAccess.getDataAccessType());
        // Envelope2D takes x, y, width, height, so the size is upper minus lower; for a lower
        // corner (0,0) and upper corner (800,400) that gives width 800 and height 400.
        final Envelope2D                   expected   =
                new CRSTransformer(dataAccess.getCRS()).nativeToLonLat(
                        new Envelope2D(dataAccess.getCRS().getGeotoolsCRS(),
                                       range.lowerEndpoint() .x, range.lowerEndpoint() .y,
                                       range.upperEndpoint().x - range.lowerEndpoint().x, range.upperEndpoint().y - range.lowerEndpoint().y));
        final Envelope2D                   actual     = dataAccess.getBoundingEnvelopeLatLon();
        
        assertEquals(expected.x,      actual.x,      0.1);
        assertEquals(expected.y,      actual.y,      0.1);
        assertEquals(expected.height, actual.height, 0.1);
        assertEquals(expected.width,  actual.width,  0.1);
    }
    
    @Test
    public final void testGetBoundingEnvelopeNative() {
        final StructuredGridDataAccessImpl dataAccess = m_DataAccess;
        final Range<Coordinate>            range      = getTestEnvelopeNative(dataAccess.getDataAccessType());
        // Same construction as the lon/lat test but without reprojection, so the tight 1e-6
        // tolerance applies.
        final Envelope2D                   expected   =
                new Envelope2D(dataAccess.getCRS().getGeotoolsCRS(),
                               range.lowerEndpoint() .x, range.lowerEndpoint() .y,
                               range.upperEndpoint().x - range.lowerEndpoint().x, range.upperEndpoint().y - range.lowerEndpoint().y);
        final Envelope2D                   actual     = dataAccess.getBoundingEnvelopeNative();
        
        assertEquals(expected.x,      actual.x,      0.000001);
        assertEquals(expected.y,      actual.y,      0.000001);
        assertEquals(expected.height, actual.height, 0.000001);
        assertEquals(expected.width,  actual.width,  0.000001);
    }
    
    @Test
    public final void testGetCellIDForIndex() {
        // Maps each reference grid index to its cell ID; testGetGridIndexForCellID checks the
        // reverse mapping on the same cells.
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            assertEquals(geomInfo.getCellID(), m_DataAccess.getCellIDForIndex(geomInfo.getIndex()));
        }
    }
    
    @Test
    public final void testGetCellSize() {
        // The file's cells are 400 by 400 in native units; the 0.1 offsets in the lookup tests
        // depend on this size to stay inside one cell.
        assertEquals(new Coordinate(400.0, 400.0), m_DataAccess.getCellSize());
    }
    
    @Test
    public final void testGetClosestCoordsAndIndices() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // The expected pair has a null coordinate, so the comparison relies on
            // CoordinateIndexPair's equals for how the coordinate part is judged; the index must
            // match the reference cell.
            final CoordinateIndexPair expected = new CoordinateIndexPair(null, geomInfo.getIndex());
            // getCentroid returns a new Point, so shifting its coordinate below leaves the
            // reference polygon unchanged.
            final Point               point    = Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid();
            final Coordinate          coordinate = point.getCoordinate();
            
            // With 400-unit cells the centroid lies 200 units from each edge, so a 0.1 shift keeps
            // the point in the same cell and the expected index does not change.
            coordinate.x += 0.1; // Offset slightly from the exact centroid
            coordinate.y += 0.1;
            
            assertEquals(expected, m_DataAccess.getClosestCoordsAndIndices(coordinate));
        }
    }
    
    @Test
    public final void testGetCoordinateIndex() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // Looks up each axis separately: the shifted x must give the cell's x index and the
            // shifted y its y index.
            final Point      point      = Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid();
            final Coordinate coordinate = point.getCoordinate();
            
            coordinate.x += 0.1; // Offset slightly from the exact centroid
            coordinate.y += 0.1;
            
            int expectedX = geomInfo.getIndex().x();
            assertEquals(expectedX, m_DataAccess.getCoordinateIndex(coordinate.x, Dim.X));
            
            int expectedY = geomInfo.getIndex().y();
            assertEquals(expectedY, m_DataAccess.getCoordinateIndex(coordinate.y, Dim.Y));
        }
    }
    
    @Test
    public final void testGetCoordinateIndexPairs() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // Uses the exact, unshifted centroid with an empty Optional and expects exactly one
            // pair, the reference cell's index.
            final List<CoordinateIndexPair> result =
                    m_DataAccess.getCoordinateIndexPairs(Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid(), Optional.empty()).collect(Collectors.toList());
            
            assertEquals(1, result.size());
            assertEquals(new CoordinateIndexPair(null, geomInfo.getIndex()), result.get(0));
        }
    }
    
    @Test
    public final void testGetDataAccessGeometry() {
        final StructuredGridDataAccessImpl dataAccess   = m_DataAccess;
        final List<GeomInfo>               testGeometry = getTestGeometry(dataAccess.getDataAccessType());
        
        for (final GeomInfo expectedG : testGeometry) {
            final DataAccessGeometry actualG = dataAccess.getDataAccessGeometry(expectedG.getIndex());
            
            assertEquals(expectedG.getCellID(), actualG.getCellID());
            assertEquals(expectedG.getIndex(), actualG.getCellIndex());

            final Polygon expected = Geometries.createPolygon(expectedG.getCoordinates());
            final Geometry actual   = actualG.getGeometry();
            
            for (int i=0; i<expected.getCoordinates().length; i++) {
                assertEquals(expected.getCoordinates()[i].x, actual.getCoordinates()[i].x, 0.000001);
                assertEquals(expected.getCoordinates()[i].y, actual.getCoordinates()[i].y, 0.000001);
            }
            
            assertTrue(expected.equalsExact(actual, 0.000001));
        }
    }
    
    @Test
    public final void testGetDataAccessType() {
        assertEquals(DataAccessType.STRUCTURED_GRID, m_DataAccess.getDataAccessType());
    }
    
    @Test
    public final void testGetDataArrayInt() {
        // Reads the slice at the first index of the leading dimension; its size must equal the
        // total cell count, so the slice covers the whole grid.
        final Array dataArray = m_DataAccess.getDataArray(0);
        assertEquals(m_DataAccess.getNumCells(), dataArray.getSize());
    }
    
    @Test
    public final void testGetDataArrayIntDimSpecDimSpec() {
        final List<GeomInfo> testGeometry = AllTests.getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            final List<Number> expected = geomInfo.getValues();
            
            for (int i=0; i<expected.size(); i++) {
                final Array actual = m_DataAccess.getDataArray(i, geomInfo.getIndex(), DimSpec.xy(1, 1));
                
                assertEquals(1, actual.getSize());
                // A NaN expected value is checked with isNaN rather than by numeric difference, so
                // missing data in the file stays missing in the result.
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.getDouble(0)));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.getDouble(0), 0.000001);
                }
            }
        }
    }
    
    @Test
    public final void testGetDataArrayRangeDimSpec() {
        final List<GeomInfo> testGeometry = AllTests.getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            final List<Number> expected = geomInfo.getValues();
            // Range.closed is inclusive at both ends: with 5 expected values the range is [0,4],
            // which yields 5 values and matches the size check.
            final Array        actual   =
                    m_DataAccess.getDataArray(Range.closed(0, expected.size()-1), geomInfo.getIndex());
            
            assertEquals(expected.size(), actual.getSize());
            for (int i=0; i<expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.getDouble(i)));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.getDouble(i), 0.000001);
                }
            }
        }
    }
    
    @Test
    public final void testGetDataDimensions() {
        // Each grid dimension length must equal the number of coordinates on that axis.
        final DimSpec dataDimensions = m_DataAccess.getDataDimensions();
        
        assertEquals(m_DataAccess.getXCoordinates().size(), dataDimensions.x());
        assertEquals(m_DataAccess.getYCoordinates().size(), dataDimensions.y());
    }
    
    @Test
    public final void testGetGeometry() {
        final StructuredGridDataAccessImpl dataAccess   = m_DataAccess;
        // Becomes the product of every length in the DimSpec map; for x of 3 and y of 2 that is 6
        // cells, so cell IDs 1 to 6 are expected.
        int                                size         = 1;
        
        for (final int dim : dataAccess.getDataDimensions().toMap().values()) {
           size *= dim;
        }
        
        final List<Integer> expected = Lists.newArrayList(ContiguousSet.create(Range.closed(1, size),
                                                                               DiscreteDomain.integers()).asList());
        
        // try-with-resources closes the geometry stream even when an assertion inside the loop
        // fails.
        try (final Stream<DataAccessGeometry> actualGeometries = dataAccess.getGeometry()) {
            final Set<DimSpec> dims = Sets.newHashSet();    // Don't care about order
            
            for (final DataAccessGeometry geometry : Streams.toIterable(actualGeometries)) {
                // Fails if the stream yields more geometries than the grid has cells.
                assertTrue(! expected.isEmpty());
                
                // getCellID() is one-based
                final int nextCellID = expected.remove(0).intValue();
                assertEquals(nextCellID, geometry.getCellID());
                dims.add(geometry.getCellIndex());
            }
            
            // An empty list means no cell ID was skipped, and the set size check shows that every
            // geometry had its own grid index.
            assertTrue(expected.isEmpty());
            assertEquals(size, dims.size());
        }
    }
    
    @Test
    public final void testGetGridIndexForCellID() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // Reverse of testGetCellIDForIndex: each reference cell ID must map back to its grid
            // index.
            assertEquals(geomInfo.getIndex(), m_DataAccess.getGridIndexForCellID(geomInfo.getCellID()));
        }
    }
    
    @Test
    public final void testGetLocationsForCell() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            final List<Coordinate> expected = geomInfo.getCoordinates();
            // Corner coordinates are compared in order, so the implementation must list them in
            // the reference vertex order.
            final List<Coordinate> actual   = m_DataAccess.getLocationsForCell(geomInfo.getIndex());
            
            assertEquals(expected.size(), actual.size());
            for (int i=0; i<expected.size(); i++) {
                assertEquals(expected.get(i).x, actual.get(i).x, 0.000001);
                assertEquals(expected.get(i).y, actual.get(i).y, 0.000001);
            }
        }
    }
    
    @Test
    public final void testGetTimeDimensionIndex() {
        // The time dimension comes first in the variable's layout; together with y at 1 and x at 2
        // the order is time, y, x.
        assertEquals(0, m_DataAccess.getTimeDimensionIndex());
    }
    
    @Test
    public final void testGetValuesAtDimSpecIntIntIProgressMonitor() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            final List<Number> expected = geomInfo.getValues();
            // Start 0 with a count equal to the full list returns every step;
            // SubMonitor.convert(null) supplies a monitor with no parent to report to.
            final List<Number> actual   =
                    Lists.newArrayList(m_DataAccess.getValuesAt(geomInfo.getIndex(), 0, expected.size(), SubMonitor.convert(null)));
            
            assertEquals(expected.size(), actual.size());
            for (int i=0; i<expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 0.000001);
                }
            }
        }
    }
    
    @Test
    public final void testGetValuesAtDimSpecIntIntIProgressMonitor2() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // Starting at step 1 with a count one shorter: with 5 stored values, steps 1 to 4 are
            // expected, which is 4 values.
            final List<Number> expected = geomInfo.getValues().subList(1, geomInfo.getValues().size());
            final List<Number> actual   =
                    Lists.newArrayList(m_DataAccess.getValuesAt(geomInfo.getIndex(), 1, expected.size(), SubMonitor.convert(null)));
            
            assertEquals(expected.size(), actual.size());
            for (int i=0; i<expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 0.000001);
                }
            }
        }
    }
    
    @Test
    public final void testGetValuesAtDimSpecIProgressMonitor() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            final List<Number> expected = geomInfo.getValues();
            // The overload without start and count must return every step, the same result as
            // start 0 with the full count.
            final List<Number> actual   =
                    Lists.newArrayList(m_DataAccess.getValuesAt(geomInfo.getIndex(), SubMonitor.convert(null)));
            
            assertEquals(expected.size(), actual.size());
            for (int i=0; i<expected.size(); i++) {
                if (Double.isNaN(expected.get(i).doubleValue())) {
                    assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
                } else {
                    assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 0.000001);
                }
            }
        }
    }
    
    @Test
    public final void testGetValuesAtListIntIntValueAggregationMethodIProgressMonitor() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        // Collects the grid indices of all reference cells so that each step is aggregated across
        // them in a single call.
        final List<DimSpec>  indices      = Lists.newArrayList();
        
        for (final GeomInfo geomInfo : testGeometry) {
            indices.add(geomInfo.getIndex());
        }
        
        for (final ValueAggregationMethod method : new ValueAggregationMethod[] {ValueAggregationMethod.AVERAGE,
                                                                                 ValueAggregationMethod.MAXIMUM,
                                                                                 ValueAggregationMethod.MINIMUM,
                                                                                 ValueAggregationMethod.SUM}) {
            final List<Number> expected   = Lists.newArrayList();
            // One fewer step than stored because aggregation starts at time index 1, so step j of
            // the result matches stored value j+1.
            final int          numSteps   = testGeometry.get(0).getValues().size() - 1;  // Starting at time index 1
            
            // First compute the expected values
            for (int j=0; j<numSteps; j++) {
                final List<Number> input  = Lists.newArrayList();
                
                for (final GeomInfo geomInfo : testGeometry) {
                    input.add(geomInfo.getValues().get(j+1));
                }
                
                // Builds the expected result with the same aggregation method and a predicate
                // based on isMissingValue, so expected and actual results treat missing values the
                // same way.
                final Number       result = method.calculate(input, v -> (!m_DataAccess.isMissingValue(v)));
                expected.add(result);
            }
            
            final List<Number> actual   =
                    Lists.newArrayList(m_DataAccess.getValuesAt(indices, 1, numSteps, method, SubMonitor.convert(null)));
            
            assertEquals(expected.size(), actual.size());
            for (int j=0; j<expected.size(); j++) {
                // Compared without a NaN branch, so each aggregate is expected to be a number that
                // can be compared with the 1e-6 tolerance.
                assertEquals(expected.get(j).doubleValue(), actual.get(j).doubleValue(), 0.000001);
            }
        }
    }
    
    @Test
    public final void testGetValuesAtListIntIProgressMonitor() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        // One fixed time index; the result holds one value per grid index, in the same order as
        // indices.
        final int            dateIndex    = 1;
        final List<DimSpec>  indices      = Lists.newArrayList();
        final List<Number>   expected     = Lists.newArrayList();
        
        for (final GeomInfo geomInfo : testGeometry) {
            indices.add(geomInfo.getIndex());
            expected.add(geomInfo.getValues().get(dateIndex));
        }
        
        final List<Number> actual = Lists.newArrayList(m_DataAccess.getValuesAt(indices, dateIndex, SubMonitor.convert(null)));
        
        assertEquals(expected.size(), actual.size());
        for (int i=0; i<expected.size(); i++) {
            if (Double.isNaN(expected.get(i).doubleValue())) {
                assertEquals(true, Double.isNaN(actual.get(i).doubleValue()));
            } else {
                assertEquals(expected.get(i).doubleValue(), actual.get(i).doubleValue(), 0.000001);
            }
        }
    }
    
    @Test
    public final void testGetValuesAtListValueAggregationMethodIProgressMonitor() throws Exception {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        final List<DimSpec>  indices      = Lists.newArrayList();
        
        for (final GeomInfo geomInfo : testGeometry) {
            indices.add(geomInfo.getIndex());
        }
        
        for (final ValueAggregationMethod method : new ValueAggregationMethod[] {ValueAggregationMethod.AVERAGE,
                                                                                 ValueAggregationMethod.MAXIMUM,
                                                                                 ValueAggregationMethod.MINIMUM,
                                                                                 ValueAggregationMethod.SUM}) {
            final List<Number> expected   = Lists.newArrayList();
            // Covers every stored step from index 0, unlike the range overload above, which starts
            // at 1.
            final int          numSteps   = testGeometry.get(0).getValues().size();
            
            // First compute the expected values
            for (int j=0; j<numSteps; j++) {
                final List<Number> input  = Lists.newArrayList();
                
                for (final GeomInfo geomInfo : testGeometry) {
                    input.add(geomInfo.getValues().get(j));
                }
                
                final Number result = method.calculate(input, v -> (!m_DataAccess.isMissingValue(v)));
                expected.add(result);
            }
            
            // Each list entry is a Callable, so its aggregate is computed only when call() runs;
            // exceptions from call() escape through the test's throws clause.
            final ImmutableList<Callable<Number>> actual   =
                    m_DataAccess.getValuesAt(indices, method, SubMonitor.convert(null));
            
            assertEquals(expected.size(), actual.size());
            for (int j=0; j<expected.size(); j++) {
                assertEquals(expected.get(j).doubleValue(), actual.get(j).call().doubleValue(), 0.000001);
            }
        }
    }
    
    @Test
    public final void testGetXDimensionIndex() {
        // The x dimension is last in the variable's layout, after time and y.
        assertEquals(2, m_DataAccess.getXDimensionIndex());
    }
    
    @Test
    public final void testGetYDimensionIndex() {
        assertEquals(1, m_DataAccess.getYDimensionIndex());
    }
    
    @Test
    public final void testIsNativeIndexReversed() {
        // The native index is reversed for this file; this fixes the index orientation that the
        // reference grid indices in the other tests were written against.
        assertTrue(m_DataAccess.isNativeIndexReversed());
    }
    
    @Test
    public final void testNewGeometryQuery() {
        // An unfiltered query must return every cell once, so its count equals getNumCells.
        assertEquals(m_DataAccess.getNumCells(), m_DataAccess.newGeometryQuery().execute().count());
    }
    
    @Test
    public final void testNewGeometryQuery2() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // Filtering by a reference grid index must match exactly one geometry, the one with
            // that cell's ID.
            final List<DataAccessGeometry> result = m_DataAccess.newGeometryQuery().forIndex(geomInfo.getIndex()).execute().collect(Collectors.toList());
            
            assertEquals(1, result.size());
            assertEquals(geomInfo.getCellID(), result.get(0).getCellID());
        }
    }
    
    @Test
    public final void testNewGeometryQuery3() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // The exact centroid coordinate lies inside a single cell, so exactly one geometry
            // must match.
            final List<DataAccessGeometry> result =
                    m_DataAccess.newGeometryQuery().forNativeCoordinate(Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid().getCoordinate()).execute().collect(Collectors.toList());
            
            assertEquals(1, result.size());
            assertEquals(geomInfo.getCellID(), result.get(0).getCellID());
        }
    }
    
    @Test
    public final void testNewGeometryQuery4() {
        final List<GeomInfo> testGeometry = getTestGeometry(m_DataAccess.getDataAccessType());
        
        for (final GeomInfo geomInfo : testGeometry) {
            // Same as the coordinate query, but the filter is given the centroid as a Point
            // geometry instead of a bare coordinate.
            final List<DataAccessGeometry> result =
                    m_DataAccess.newGeometryQuery().forNativeGeometry(Geometries.createPolygon(geomInfo.getCoordinates()).getCentroid()).execute().collect(Collectors.toList());
            
            assertEquals(1, result.size());
            assertEquals(geomInfo.getCellID(), result.get(0).getCellID());
        }
    }
    
    @Test
    public final void testSpatialIndexInsert() {
    }
    
}
