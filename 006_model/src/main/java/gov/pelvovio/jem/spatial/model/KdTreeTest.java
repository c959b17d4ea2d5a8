/*
 * Tests KdTree by filling it with 100 random points from the unit square and checking its results
 * against simple linear scans of the same keys. setUp builds a fresh random coordinate-to-string
 * map and an empty tree before each test, and tearDown clears the tree afterwards. Most insertion
 * tests go through the private testSize helper, which checks that the size grows by one per
 * insert. Node sets are ordered by coordinate, so results can be compared element by element
 * whatever order the tree yields them in. The points change every run because the generator is
 * seeded from the clock.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

/**
 * Unit tests for the {@link KdTree} class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KdTreeTest {

    /**
     * Bad algorithm for validating the KD-Tree. Compares the distances to all
     * points in the tree to find the closest point.
     * @param p_Tree - The target tree.
     * @param p_Coordinate - The point to find a coordinate near to.
     * @return Returns the nearest point to the coordinate or null if the tree
     * is empty.
     */
    private static Coordinate bruteForceNearest(KdTree<String> p_Tree, Coordinate p_Coordinate) {
        // Starting from Double.MAX_VALUE means the first key always replaces it. On an empty tree
        // the loop never runs and null is returned.
        double nearestDistance = Double.MAX_VALUE;
        Coordinate nearestPoint = null;

        for (Coordinate p : p_Tree.keys()) {
            double distance = p.distance(p_Coordinate);
            // The strict less-than keeps the first key seen among equally distant keys, in the
            // order keys() yields them.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestPoint = p;
            }
        }

        return nearestPoint;
    }

    /**
     * Simple brute force search of a KdTree.
     * @param p_Tree - The target tree.
     * @param p_Envelope - The query envelope.
     * @return Returns a sorted set of points that are within the envelope.
     */
    private static SortedSet<Coordinate> bruteForceQuery(KdTree<String> p_Tree, Envelope p_Envelope) {
        SortedSet<Coordinate> coordinates = Sets.newTreeSet();

        for (Coordinate p : p_Tree.keys()) {
            // Membership uses JTS Envelope.contains, so the tree's own query must treat points on
            // the envelope's edges the same way.
            if (p_Envelope.contains(p)) {
                // The TreeSet orders coordinates by x, then y, so the result can be compared in
                // sequence with a sorted query result.
                coordinates.add(p);
            }
        }

        return coordinates;
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = KdTree.class;
        Class<?> testingClass = KdTreeTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        // Raising the root log level to WARN hides lower-level output from the code under test.
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /** The number of points to create initially. */
    private int m_NumPoints;

    /** The instance used to create random coordinates. */
    private Random m_Random;

    /** The coordinate - string pairs to store in the tree. */
    private Map<Coordinate, String> m_RandomContents;

    /** The test tree. */
    private KdTree<String> m_Tree;

    /**
     * Inserts test data into the tree.
     */
    private void populateTree() {
        // The map's iteration order decides the insertion order, and that order sets the tree's
        // shape.
        for (Map.Entry<Coordinate, String> entry : m_RandomContents.entrySet()) {
            m_Tree.insert(entry.getKey(), entry.getValue());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Seeding from the clock gives a different point set on each run.
        m_Random = new Random(System.currentTimeMillis());
        m_RandomContents = Maps.newHashMap();
        m_NumPoints = 100;

        // nextDouble gives values in [0, 1), so every point lies in the unit square and (-1, -1)
        // can never be a key. A repeated coordinate would replace the earlier map entry, leaving
        // fewer than 100 points.
        for (int i = 0; i < m_NumPoints; ++i) {
            double x = m_Random.nextDouble();
            double y = m_Random.nextDouble();
            // Each value is the text of its own coordinate, for example "0.25,0.5" for (0.25,
            // 0.5), so values are as distinct as the keys.
            String data = String.format("%s,%s", x, y);
            m_RandomContents.put(new Coordinate(x, y), data);
        }

        m_Tree = new KdTree<>();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing after each test leaves no nodes behind, even when a test fails partway.
        m_Tree.clear();
    }

    @Test
    public final void testAddAll() {
        // The comparator sorts by coordinate alone, so two nodes with equal coordinates count as
        // one element.
        Set<KdNode<String>> expectedValues = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        for (Map.Entry<Coordinate, String> entry : m_RandomContents.entrySet()) {
            expectedValues.add(new KdNode<>(entry.getKey(), entry.getValue()));
        }

        m_Tree.addAll(expectedValues);

        Set<KdNode<String>> actualValues = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        // Iterating the tree itself (as a collection of nodes) into a set sorted the same way
        // makes the check independent of traversal order.
        actualValues.addAll(m_Tree);
        Assert.assertTrue(Iterables.elementsEqual(expectedValues, actualValues));
    }

    @Test
    public final void testAddKdNode() {
        testSize((c, s) -> {
            KdNode<String> node = new KdNode<>(c, s);
            // add must report true for each new node, and testSize checks that the size grows by
            // exactly one.
            Assert.assertTrue(m_Tree.add(node));
            return node;
        });

        try {
            // A null node must be rejected with IllegalArgumentException. Any other throwable, or
            // none at all, fails the test.
            m_Tree.add(null);
            Assert.fail("Not trapping bad input.");
        } catch (IllegalArgumentException e) {
            Assert.assertNotNull(e);
        } catch (Throwable t) {
            Assert.fail("Not trapping bad input: " + t.getMessage());
        }
    }

    @Test
    public final void testAddObject() {
        // Reuses the node-adding checks unchanged.
        testAddKdNode();
    }

    @Test
    public final void testClear() {
        Set<KdNode<String>> nodes = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        testSize((c, s) -> {
            KdNode<String> node = new KdNode<>(c, s);
            nodes.add(node);
            m_Tree.add(node);
            return node;
        });

        m_Tree.clear();

        Assert.assertEquals(0, m_Tree.size());
        Assert.assertEquals(0, Iterables.size(m_Tree));
        Assert.assertEquals(0, Iterators.size(m_Tree.iterator()));
        Assert.assertEquals(0, Iterables.size(m_Tree.keys()));
        Assert.assertEquals(0, Iterables.size(m_Tree.values()));

        // After clear, the nodes that were added must have no left or right child left set.
        nodes.forEach(n -> Assert.assertNull(n.getLeft()));
        nodes.forEach(n -> Assert.assertNull(n.getRight()));
    }

    @Test
    public final void testContains() {
        Set<KdNode<String>> nodes = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        testSize((c, s) -> {
            KdNode<String> node = new KdNode<>(c, s);
            nodes.add(node);
            m_Tree.add(node);
            return node;
        });

        nodes.forEach(x -> Assert.assertTrue(m_Tree.contains(x)));
        nodes.forEach(x -> Assert.assertTrue(m_Tree.contains(x.getCoordinate())));

        // contains(null) must return false rather than throw.
        Assert.assertFalse(m_Tree.contains(null));
        Assert.assertFalse(m_Tree.contains(new Coordinate(-1.0, -1.0)));
    }

    @Test
    public final void testDistanceEuclidean() {
        Coordinate c1 = new Coordinate(0.0, 0.0);
        KdNode<Object> k1 = new KdNode<>(c1, null);
        Coordinate c2 = new Coordinate(10.0, 10.0);
        KdNode<Object> k2 = new KdNode<>(c2, null);
        double expectedValue = c1.distance(c2);
        // For (0,0) and (10,10) the expected distance is sqrt(200), about 14.142. A tolerance of
        // Float.MIN_NORMAL demands an exact match in practice.
        Assert.assertEquals(expectedValue, KdTree.distanceEuclidean(k1, k2), Float.MIN_NORMAL);
    }

    @Test
    public final void testDistanceSquared() {
        Coordinate c1 = new Coordinate(0.0, 0.0);
        KdNode<Object> k1 = new KdNode<>(c1, null);
        Coordinate c2 = new Coordinate(10.0, 10.0);
        KdNode<Object> k2 = new KdNode<>(c2, null);
        // The expected value is (sqrt(200))^2, which rounding can move slightly off 200, hence the
        // small 1e-13 tolerance.
        double expectedValue = Math.pow(c1.distance(c2), 2);
        Assert.assertEquals(expectedValue, KdTree.distanceSquared(k1, k2), 1e-13);
    }

    @Test
    public final void testInsertCoordinate() {
        // Inserting with no value must still add one node per call.
        testSize((c, s) -> m_Tree.insert(c));
    }

    @Test
    public final void testInsertCoordinateObject() {
        testSize((c, s) -> m_Tree.insert(c, s));
    }

    @Test
    public final void testIterator() {

        Set<KdNode<String>> expectedValues = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        Set<KdNode<String>> actualValues = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        testSize((c, s) -> {
            KdNode<String> node = new KdNode<>(c, s);
            expectedValues.add(node);
            m_Tree.add(node);
            return node;
        });

        actualValues.addAll(m_Tree);
        Assert.assertTrue(Iterables.elementsEqual(expectedValues, actualValues));
    }

    @Test
    public final void testKeys() {
        SortedSet<Coordinate> expected = Sets.newTreeSet(m_RandomContents.keySet());
        populateTree();
        // Both sides are sorted into TreeSets, because the tree yields keys in its own order, not
        // the hash map's.
        SortedSet<Coordinate> actual = Sets.newTreeSet(Lists.newArrayList(m_Tree.keys()));
        Assert.assertTrue(Iterables.elementsEqual(expected, actual));
    }
    
    @Test
    public final void testNearest() {
        populateTree();

        // Find the nearest to all of the test coordinates.
        for (Coordinate p : m_RandomContents.keySet()) {
            Coordinate expected = bruteForceNearest(m_Tree, p);
            // The keys are themselves tree points, so each nearest answer should be the query
            // point itself.
            KdNode<String> nearestNode = m_Tree.nearest(p);
            Coordinate actual = nearestNode.getCoordinate();
            Assert.assertEquals(expected, actual);
        }
    }

    @Test
    public final void testNearestBadInput() {
        try {
            // Assert.fail throws AssertionError, which the Throwable clause below also catches and
            // reports with its message.
            m_Tree.nearest(null);
            Assert.fail("Not trapping bad input.");
            
        } catch (IllegalArgumentException e) {
            Assert.assertNotNull(e);
            
        } catch (Throwable t) {
            Assert.fail("Not trapping bad input: " + t.getMessage());
        }

        // Null is checked again on a filled tree, where the search would otherwise reach the
        // nodes.
        populateTree();
        
        try {
            m_Tree.nearest(null);
            Assert.fail("Not trapping bad input.");
            
        } catch (IllegalArgumentException e) {
            Assert.assertNotNull(e);
            
        } catch (Throwable t) {
            Assert.fail("Not trapping bad input: " + t.getMessage());
        }
    }

    @Test
    public final void testNearestEmptyTree() {
        // A query on the empty tree must return null rather than throw.
        Assert.assertNull(m_Tree.nearest(new Coordinate()));
        
        Coordinate c = new Coordinate(m_Random.nextDouble(), m_Random.nextDouble());
        Assert.assertNull(bruteForceNearest(m_Tree, c));
        Assert.assertNull(m_Tree.nearest(c));
    }

    @Test
    public final void testNearestRandom() {
        populateTree();

        // Find the nearest to random coordinates.
        for (int i = 0; i < m_NumPoints; ++i) {
            // Generate a random coordinate.
            Coordinate p = new Coordinate(m_Random.nextDouble(), m_Random.nextDouble());

            // Find the nearest using the brute force algorithm.
            Coordinate expected = bruteForceNearest(m_Tree, p);

            // Find the nearest using the K-d tree algorithm.
            KdNode<String> nearestNode = m_Tree.nearest(p);
            Coordinate actual = nearestNode.getCoordinate();
            // The message reports each answer's distance from p, so a failure shows whether the
            // wrong point was just as close.
            String message = String.format("expected=%s, actual=%s", expected.distance(p), actual.distance(p));
            Assert.assertEquals(message, expected, actual);
        }
    }

    @Test
    public final void testQueryEnvelope() {
        populateTree();

        for (int i = 0; i < m_NumPoints; ++i) {
            double r1 = m_Random.nextDouble();
            double r2 = m_Random.nextDouble();
            double r3 = m_Random.nextDouble();
            double r4 = m_Random.nextDouble();

            // Taking min and max of two random values gives x1 <= x2 and y1 <= y2, so each
            // envelope is a valid box inside the unit square.
            double x1 = Math.min(r1, r2);
            double x2 = Math.max(r1, r2);
            double y1 = Math.min(r3, r4);
            double y2 = Math.max(r3, r4);
            Envelope env = new Envelope(x1, x2, y1, y2);

            SortedSet<Coordinate> expected = bruteForceQuery(m_Tree, env);
            // The nodes are mapped to coordinates and sorted so they can be compared in sequence
            // with the brute-force set.
            SortedSet<Coordinate> actual = Sets.newTreeSet(m_Tree.query(env).stream()
                    .map(x -> x.getCoordinate()).collect(Collectors.toSet()));

            Assert.assertTrue(String.format("expected=%s actual=%s", expected.size(), actual.size()),
                    Iterables.elementsEqual(expected, actual));
        }
    }

    @Test
    public final void testQueryEnvelopeList() {
        populateTree();

        for (int i = 0; i < m_NumPoints; ++i) {
            double r1 = m_Random.nextDouble();
            double r2 = m_Random.nextDouble();
            double r3 = m_Random.nextDouble();
            double r4 = m_Random.nextDouble();

            double x1 = Math.min(r1, r2);
            double x2 = Math.max(r1, r2);
            double y1 = Math.min(r3, r4);
            double y2 = Math.max(r3, r4);
            Envelope env = new Envelope(x1, x2, y1, y2);

            SortedSet<Coordinate> expected = bruteForceQuery(m_Tree, env);
            List<KdNode<String>> query = Lists.newArrayList();
            // This overload adds matches to the caller's list instead of returning a new
            // collection.
            m_Tree.query(env, query);
            SortedSet<Coordinate> actual = Sets.newTreeSet(query.stream()
                    .map(x -> x.getCoordinate()).collect(Collectors.toSet()));

            Assert.assertTrue(String.format("expected=%s actual=%s", expected.size(), actual.size()),
                    Iterables.elementsEqual(expected, actual));
        }
    }

    @Test
    public final void testRemove() {
        try {
            // remove is expected to throw UnsupportedOperationException. fail is reached only if
            // the call returns normally.
            m_Tree.remove(null);
            Assert.fail("Test not yet implemented");
            
        } catch (UnsupportedOperationException e) {
            Assert.assertNotNull(e);
        }
    }

    @Test
    public final void testRemoveAll() {
        try {
            // removeAll is expected to throw UnsupportedOperationException even for an empty list.
            m_Tree.removeAll(Lists.newArrayList());
            Assert.fail("Test not yet implemented");
            
        } catch (UnsupportedOperationException e) {
            Assert.assertNotNull(e);
        }
    }

    @Test
    public final void testRetainAll() {
        try {
            // retainAll is expected to throw UnsupportedOperationException even for an empty list.
            m_Tree.retainAll(Lists.newArrayList());
            Assert.fail("Test not yet implemented");
            
        } catch (UnsupportedOperationException e) {
            Assert.assertNotNull(e);
        }
    }

    @Test
    public final void testSize() {
        testSize((c, s) -> m_Tree.insert(c, s));
    }

    /**
     * p_Inserter must add exactly one node per call. The node it returns is ignored.
     */
    private final void testSize(BiFunction<Coordinate, String, KdNode<String>> p_Inserter) {
        int expectedSize = 0;

        for (Map.Entry<Coordinate, String> entry : m_RandomContents.entrySet()) {
            // The post-increment checks the old count before the insert. For the first entry it
            // asserts 0, inserts, then asserts 1.
            Assert.assertEquals(expectedSize++, m_Tree.size());
            p_Inserter.apply(entry.getKey(), entry.getValue());
            Assert.assertEquals(expectedSize, m_Tree.size());
        }
    }

    @Test
    public final void testSize2() {
        testSize((c, s) -> m_Tree.insert(c));
    }

    @Test
    public final void testSize3() {
        testSize((c, s) -> {
            KdNode<String> node = new KdNode<>(c, s);
            m_Tree.add(node);
            return node;
        });
    }

    @Test
    public final void testSize4() {
        testSize((c, s) -> {
            List<KdNode<String>> list = Lists.newArrayList();
            KdNode<String> node = new KdNode<>(c, s);
            list.add(node);
            // addAll with a one-element list must grow the size by exactly one.
            m_Tree.addAll(list);
            return node;
        });
    }

    @Test
    public final void testStream() {
        Set<KdNode<String>> expectedValues = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        Set<KdNode<String>> actualValues = Sets.newTreeSet(
                (c1, c2) -> c1.getCoordinate().compareTo(c2.getCoordinate()));

        testSize((c, s) -> {
            KdNode<String> node = new KdNode<>(c, s);
            expectedValues.add(node);
            m_Tree.add(node);
            return node;
        });

        // Collecting the stream into a set checks that stream() yields the same nodes as direct
        // iteration.
        actualValues.addAll(m_Tree.stream().collect(Collectors.toSet()));
        Assert.assertTrue(Iterables.elementsEqual(expectedValues, actualValues));
    }

    @Test
    public final void testValues() {
        SortedSet<String> expectedValues = Sets.newTreeSet(m_RandomContents.values());
        populateTree();
        // Sorting both sides makes the check ignore the order in which values() yields them.
        SortedSet<String> actualValues = Sets.newTreeSet(Lists.newArrayList(m_Tree.values()));
        Assert.assertTrue(Iterables.elementsEqual(expectedValues, actualValues));
    }
}
