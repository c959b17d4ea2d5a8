/*
 * Checks CoordinateIndexPair's constructors, accessors, equality and validity rules, using a
 * fixture pair of Coordinate (0, 1) and DimSpec.xy(0, 1) plus a default pair with both fields
 * null. Equality and hashing depend only on the DimSpec, so fixtures sharing one DimSpec instance
 * compare equal whatever their coordinates. The validity tests feed in negative indices, and the
 * setter tests replace or clear fields after construction.
 */
package gov.pelvovio.jem.spatial.model;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;

/**
 * setUp rebuilds all four fields before each test, so the setter tests that change m_Default and
 * m_Parameterized do not affect the others.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class CoordinateIndexPairTest {

    private Coordinate m_Coordinate;
    private CoordinateIndexPair m_Default;
    private DimSpec m_Indices;
    private CoordinateIndexPair m_Parameterized;

    @BeforeClass
    public static void setUpBeforeClass() {
        Class<?> classToTest = CoordinateIndexPair.class;
        Class<?> testingClass = CoordinateIndexPairTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /**
     * @throws java.lang.Exception
     */
    @Before
    public void setUp() throws Exception {
        // The test expects xy(0, 1) to pass hasValidIndices, so zero counts as a valid index and
        // only negative values fail.
        m_Indices = DimSpec.xy(0, 1);
        m_Coordinate = new Coordinate(0.0, 1.0);
        m_Default = new CoordinateIndexPair();
        m_Parameterized = new CoordinateIndexPair(m_Coordinate, m_Indices);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#CoordinateIndexPair()}.
     */
    @Test
    public final void testCoordinateIndexPair() {
        // Two default pairs are equal because equals compares only the index, and Guava
        // Objects.equal treats two nulls as equal.
        Assert.assertEquals(m_Default, new CoordinateIndexPair());
        Assert.assertNotSame(m_Parameterized, new CoordinateIndexPair());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#CoordinateIndexPair(org.locationtech.jts.geom.Coordinate, gov.pelvovio.jem.spatial.model.DimSpec)}.
     */
    @Test
    public final void testCoordinateIndexPairCoordinateDimSpec() {
        // These pairs are equal because both hold the same m_Indices instance; the coordinate
        // never enters the comparison.
        Assert.assertEquals(m_Parameterized, new CoordinateIndexPair(m_Coordinate, m_Indices));
        Assert.assertNotSame(m_Default, new CoordinateIndexPair(m_Coordinate, m_Indices));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#equals(java.lang.Object)}.
     */
    @Test
    public final void testEquals() {
        Assert.assertEquals(m_Default, new CoordinateIndexPair());
        Assert.assertEquals(m_Parameterized, new CoordinateIndexPair(m_Coordinate, m_Indices));
        Assert.assertNotSame(m_Default, m_Parameterized);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#getCoordinate()}.
     */
    @Test
    public final void testGetCoordinate() {
        Assert.assertEquals(null, m_Default.getCoordinate());
        Assert.assertEquals(m_Coordinate, m_Parameterized.getCoordinate());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#getIndex()}.
     */
    @Test
    public final void testGetIndex() {
        Assert.assertEquals(null, m_Default.getIndex());
        Assert.assertEquals(m_Indices, m_Parameterized.getIndex());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#hashCode()}.
     */
    @Test
    public final void testHashCode() {
        // Guava Objects.hashCode passes its arguments to Arrays.hashCode, so a single null index
        // hashes to 31 * 1 + 0 = 31 for both defaults.
        Assert.assertEquals(m_Default.hashCode(), new CoordinateIndexPair().hashCode());
        Assert.assertEquals(m_Parameterized.hashCode(), new CoordinateIndexPair(m_Coordinate, m_Indices).hashCode());
        Assert.assertNotSame(m_Default.hashCode(), m_Parameterized.hashCode());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#hasValidIndices()}.
     */
    @Test
    public final void testHasValidIndices() {
        // A null index fails the first check in hasValidIndices, before its type is read.
        Assert.assertEquals(false, m_Default.hasValidIndices()); // INVALID Index
        // A cell index is expected to take the unstructured-grid branch, where only cell() is
        // tested, and -1 fails it.
        Assert.assertEquals(false, new CoordinateIndexPair(m_Coordinate, DimSpec.cell(-1)).hasValidIndices());
        Assert.assertEquals(false, new CoordinateIndexPair(m_Coordinate, DimSpec.xy(-1, 1)).hasValidIndices()); // INVALID Index
        Assert.assertEquals(false, new CoordinateIndexPair(m_Coordinate, DimSpec.xy(1, -1)).hasValidIndices()); // INVALID Index
        Assert.assertEquals(true, m_Parameterized.hasValidIndices());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#isValid()}.
     */
    @Test
    public final void testIsValid() {
        // isValid rejects m_Default because its coordinate is null; the cases below all have a
        // coordinate, so any failure there comes from hasValidIndices.
        Assert.assertEquals(false, m_Default.isValid());
        Assert.assertEquals(false, new CoordinateIndexPair(m_Coordinate, DimSpec.cell(-1)).isValid());
        Assert.assertEquals(false, new CoordinateIndexPair(m_Coordinate, DimSpec.xy(-1, 1)).isValid()); // INVALID Index
        Assert.assertEquals(false, new CoordinateIndexPair(m_Coordinate, DimSpec.xy(1, -1)).isValid()); // INVALID Index
        Assert.assertEquals(true, m_Parameterized.isValid());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#setCoordinate(org.locationtech.jts.geom.Coordinate)}.
     */
    @Test
    public final void testSetCoordinate() {
        m_Default.setCoordinate(m_Coordinate);
        Assert.assertEquals(m_Coordinate, m_Default.getCoordinate());

        // The setters accept null with no check, so a value set by the constructor can be cleared.
        m_Parameterized.setCoordinate(null);
        Assert.assertEquals(null, m_Parameterized.getCoordinate());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CoordinateIndexPair#setIndex(gov.pelvovio.jem.spatial.model.DimSpec)}.
     */
    @Test
    public final void testSetIndex() {
        m_Default.setIndex(m_Indices);
        Assert.assertEquals(m_Indices, m_Default.getIndex());

        // After this, m_Parameterized holds a null index, so it would equal any default pair and
        // fail hasValidIndices.
        m_Parameterized.setIndex(null);
        Assert.assertEquals(null, m_Parameterized.getIndex());
    }
}
