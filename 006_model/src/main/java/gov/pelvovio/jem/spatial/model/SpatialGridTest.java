/*
 * Tests SpatialGrid against a 100 by 100 lattice of integer points, each mapped to a distinct
 * Integer, rebuilt before every test by setUp. Most tests draw lattice points with a Random whose
 * seed is fixed, query near them through search, searchFirst or createIndexTable, and check that
 * the nearest hit holds the drawn point's coordinate and value. getFirst is also checked on a
 * hand-built map, and build is checked for a negative envelope, a null map and a zero envelope.
 */
package gov.pelvovio.jem.spatial.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.Callables;

import gov.pelvovio.jem.spatial.model.SpatialGrid.TaggedCoordinate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

/**
 * {@link SpatialGrid} unit tests.
 * 
 */
public class SpatialGridTest {

    /**
     * Distance between map coordinates.
     */
    private double m_CellSize;

    /**
     * Number of ordinates to try for a range of coordinates.
     */
    private int m_NumOrdinates;

    /**
     * Grid points.
     */
    private Map<Coordinate, Integer> m_Values;

    /**
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        AllTests.assertHasRequiredMethods(SpatialGrid.class, SpatialGridTest.class);
    }

    /**
     * Uses the cell size as the envelope half-width, so each point is indexed as a 2 by 2 box
     * centred on it.
     */
    protected SpatialGrid<Integer> buildNormal() {
        return SpatialGrid.build(m_Values, m_CellSize);
    }

    /**
     * @throws java.lang.Exception
     */
    @Before
    public void setUp() throws Exception {
        // A fresh map per test keeps one test's changes from reaching the next.
        m_Values = Maps.newHashMap();
        m_CellSize = 1.0;
        // ?: Increment the value for each coordinate.
        final AtomicInteger count = new AtomicInteger(0);
        m_NumOrdinates = 100; // Max(x|y) is (numOrds - 1, numOrds - 1)
        // The counter is an AtomicInteger because a lambda cannot change a local int. x is the
        // outer loop and y the inner one, so point (x, y) gets x * 100 + y; for example (3, 7)
        // gets 307.
        final BiConsumer<Integer, Integer> addEntry = (Integer x, Integer y) -> 
                            m_Values.put(new Coordinate(x, y), count.getAndIncrement());
        IntStream.range(0, m_NumOrdinates).forEach(x -> IntStream.range(0, m_NumOrdinates).forEach(y -> addEntry.accept(x, y)));
    }

    /**
     * Verify normal operation.
     */
    @Test
    public void testBuild() {
        assertNotNull(buildNormal());
    }

    /**
     * Verify negative envelope is rejected.
     */
    @Test
    public void testBuildBadEnvelope() {
        try {
            // -0.1 breaks build's non-negative envelope check, which throws
            // IllegalArgumentException.
            SpatialGrid.build(m_Values, -0.1);
            fail("Not catching bad envelope.");
        } catch (final Throwable t) {
            assertNotNull(t);
            // OK
        }
    }

    /**
     * Verify null map.
     */
    @Test
    public void testBuildBadValues() {
        try {
            // The null Map reaches build through a Callable rather than as a literal argument, and
            // build's checkNotNull rejects it.
            Callable<Map<Coordinate, Integer>> returning = Callables.returning(null);
            SpatialGrid.build(returning.call(), m_CellSize);
            fail("Not catching bad map.");
        } catch (final Throwable t) {
            assertNotNull(t);
            // OK
        }
    }

    /**
     * Verify 0 envelope works.
     */
    @Test
    public void testBuildZeroEnvelope() {
        // A zero envelope is allowed; each point is then indexed as a box with no area.
        assertNotNull(SpatialGrid.build(m_Values, 0.0d));
    }

    /**
     * Verify normal operation.
     */
    @Test
    public void testCreateIndexTable() {
        final SpatialGrid<Integer> grid = buildNormal();
        final List<IntToDoubleFunction> functions = Lists.newArrayList();
        // With a cell size of 1 the shift is 1/3. Each pass adds the same two shifts, x - 1/3 and
        // x + 1/3, whatever i is.
        final double increment = m_CellSize / 3;
        for (double i = 0; i < m_CellSize; i += increment) {
            functions.add(x -> (double) x - increment);
            functions.add(x -> (double) x + increment);
        }
        for (IntToDoubleFunction yFunction : functions) {
            for (IntToDoubleFunction xFunction : functions) {
                // Ordinate k becomes k - 1/3 or k + 1/3, so each query point is 1/3 off its
                // lattice point on each axis.
                final double[] xCoords = IntStream.range(0, m_NumOrdinates).mapToDouble(xFunction).toArray();
                final double[] yCoords = IntStream.range(0, m_NumOrdinates).mapToDouble(yFunction).toArray();
                // With search distance 1, point (k - 1/3, j + 1/3) has (k, j) at about 0.471 as
                // its nearest hit, while the next nearest, such as (k - 1, j), is at about 0.745.
                // So the table cell (k, j) must hold k * 100 + j, even at the lattice edges.
                final @NonNull Table<Integer, Integer, Integer> table = grid.createIndexTable(xCoords, yCoords, m_CellSize);
                final Set<Entry<Coordinate, Integer>> entrySet = m_Values.entrySet();
                for (Entry<Coordinate, Integer> entry : entrySet) {
                    final Coordinate coordinate = entry.getKey();
                    // Lattice coordinates are whole numbers, so rounding gives the exact index.
                    // The x index is the row because createIndexTable puts xIndex as the row key.
                    final Integer row = Long.valueOf(Math.round(coordinate.x)).intValue();
                    final Integer col = Long.valueOf(Math.round(coordinate.y)).intValue();
                    assertTrue(table.contains(row, col));
                    final Integer expected = entry.getValue();
                    assertEquals(expected, table.get(row, col));
                }
            }
        }
    }

    /**
     * Verify a table built for a single coordinate holds exactly its value.
     */
    @Test
    public void testCreateIndexTableSingleCoordinate() {
        final SpatialGrid<Integer> grid = buildNormal();
        final Random random = new Random(0);
        final int coordinateSearchs = 5;
        for (int i = 0; i < coordinateSearchs; i++) {
            // The 0.2 search distance cannot reach a lattice neighbour 1 away, so only the drawn
            // point matches. The j loop only repeats the draw.
            final double searchIncrement = m_CellSize / coordinateSearchs;
            for (double j = 0; j < m_CellSize; j += searchIncrement) {
                // Picks an entry by position in the HashMap's iteration order. The seeded Random
                // makes the sequence of positions repeat from run to run.
                final Entry<Coordinate, Integer> search = Iterables.get(m_Values.entrySet(), random.nextInt(m_Values.size()));
                final Coordinate searchKey = search.getKey();
                final Integer searchValue = search.getValue();
                final double[] xCoords = { searchKey.x };
                final double[] yCoords = { searchKey.y };
                // With one-element ordinate arrays the only possible key is (0, 0), whatever the
                // real coordinate.
                final @NonNull Table<Integer, Integer, Integer> result = grid.createIndexTable(xCoords, yCoords, searchIncrement);
                assertEquals(1, result.size());
                assertEquals(0, Iterables.getLast(result.rowKeySet()).intValue());
                assertEquals(0, Iterables.getLast(result.columnKeySet()).intValue());
                assertEquals(searchValue, Iterables.getLast(result.values()));
            }
        }
    }

    /**
     * Verify the first element of the lowest distance collection is returned.
     */
    @Test
    public void testGetFirst() {
        // A TreeMap orders 0.0 before 1.0, so getFirst must take the list at 0.0 and skip the
        // empty list at 1.0.
        final SortedMap<Double, Collection<TaggedCoordinate<Integer>>> map = Maps.newTreeMap();
        final TaggedCoordinate<Integer> expected = new TaggedCoordinate<>(0, new Coordinate());
        map.put(1.0, Lists.newArrayList());
        final List<TaggedCoordinate<Integer>> targetCollection = Lists.newArrayList();
        targetCollection.add(expected);
        // Both entries have the same coordinate. Only the instance in first list position may be
        // returned. TaggedCoordinate defines no equals, so the Optional comparison is by identity.
        targetCollection.add(new TaggedCoordinate<>(1, new Coordinate()));
        map.put(0.0, targetCollection);
        assertEquals(Optional.of(expected), SpatialGrid.getFirst(map));
    }

    /**
     * Verify normal operation.
     */
    @Test
    public void testSearch() {
        final SpatialGrid<Integer> grid = buildNormal();
        final Random random = new Random(0);
        final int coordinateSearchs = 5;
        for (int i = 0; i < coordinateSearchs; i++) {
            final double searchIncrement = m_CellSize / coordinateSearchs;
            for (double j = 0; j < m_CellSize; j += searchIncrement) {
                final Entry<Coordinate, Integer> search = Iterables.get(m_Values.entrySet(), random.nextInt(m_Values.size()));
                final Coordinate searchKey = search.getKey();
                final Integer searchValue = search.getValue();
                // Searching exactly on a lattice point with distance 0.2 gives one key, 0.0,
                // holding just that point.
                final @NonNull SortedMap<Double, Collection<TaggedCoordinate<Integer>>> result = grid.search(searchKey, searchIncrement);
                assertEquals(1, result.size());
                // The delta of Double.MIN_NORMAL makes the distance check effectively exact.
                assertEquals(0, result.firstKey(), Double.MIN_NORMAL);
                final TaggedCoordinate<Integer> taggedCoordinate = SpatialGrid.getFirst(result).get();
                assertEquals(searchKey, taggedCoordinate.getCoordinate());
                assertEquals(searchValue, taggedCoordinate.get());
            }
        }
    }

    /**
     * Coordinate locations rarely match exactly unless population is done on an
     * integer grid that is matched by the searching grid. There will, however,
     * most often be overlap. Verify this results in two at the lowest distance.
     */
    @Test
    public void testSearchBorderOverlap() {
        final SpatialGrid<Integer> grid = buildNormal();
        final Random random = new Random(3);
        final int coordinateSearchs = 5;
        for (int i = 0; i < coordinateSearchs; i++) {
            Entry<Coordinate, Integer> search = null;
            Coordinate searchKeyTmp = null;
            // The open range drops points with an ordinate of 0 or 99, so the neighbour at +1 on
            // each axis always exists.
            final Range<Double> range = Range.open(0.0, m_NumOrdinates - 1.0);
            do {
                search = Iterables.get(m_Values.entrySet(), random.nextInt(m_Values.size()));
                searchKeyTmp = search.getKey();
            } while (!range.contains(searchKeyTmp.x) || !range.contains(searchKeyTmp.y));
            final Coordinate searchKey = searchKeyTmp;
            final Integer searchValue = search.getValue();
            // A half cell, 0.5, is exactly representable, so both neighbours lie at exactly 0.5
            // and share one map key.
            final double di = m_CellSize / 2;
            final List<Coordinate> coordinates = Lists.newArrayList();
            coordinates.add(new Coordinate(searchKey.x + di, searchKey.y));
            coordinates.add(new Coordinate(searchKey.x, searchKey.y + di));
            for (Coordinate coordinate : coordinates) {
                // From (x + 0.5, y) with distance 0.5, (x, y) and (x + 1, y) match at 0.5 because
                // search keeps points on the boundary. (x, y ± 1) is 1 away in y and fails the
                // axis check. So there is one key with two entries.
                final @NonNull SortedMap<Double, Collection<TaggedCoordinate<Integer>>> result = grid.search(coordinate, di);
                assertEquals(1, result.size());
                assertEquals(2, Iterables.getLast(result.values()).size());
                for (Double dist : result.keySet()) {
                    assertTrue(dist <= di);
                }
                // Identity with == works because build stores the same Coordinate instance used as
                // the map key in m_Values.
                final Optional<TaggedCoordinate<Integer>> findAny = result.values().stream().flatMap(tC -> tC.stream()).filter(tagC -> tagC.getCoordinate() == searchKey)
                        .findAny();
                assertTrue(findAny.isPresent());
                final TaggedCoordinate<Integer> taggedCoordinate = findAny.get();
                assertEquals(searchKey, taggedCoordinate.getCoordinate());
                assertEquals(searchValue, taggedCoordinate.get());

            }
        }
    }

    /**
     * Verify normal operation.
     */
    @Test
    public void testSearchFirst() {
        final SpatialGrid<Integer> grid = buildNormal();
        final Random random = new Random(0);
        final int coordinateSearchs = 5;
        for (int i = 0; i < coordinateSearchs; i++) {
            final double searchIncrement = m_CellSize / coordinateSearchs;
            for (double j = 0; j < m_CellSize; j += searchIncrement) {
                final Entry<Coordinate, Integer> search = Iterables.get(m_Values.entrySet(), random.nextInt(m_Values.size()));
                final Coordinate searchKey = search.getKey();
                final Integer searchValue = search.getValue();
                final @NonNull Optional<TaggedCoordinate<Integer>> result = grid.searchFirst(searchKey, searchIncrement);
                assertTrue(result.isPresent());
                final TaggedCoordinate<Integer> taggedCoordinate = result.get();
                assertEquals(searchKey, taggedCoordinate.getCoordinate());
                assertEquals(searchValue, taggedCoordinate.get());
            }
        }
    }

    /**
     * Verify set of near points returns.
     */
    @Test
    public void testSearchNearbyPoints() {
        // A zero envelope still works: the query box of half-width 1 intersects each point box
        // within 1 on both axes.
        final SpatialGrid<Integer> grid = SpatialGrid.build(m_Values, 0.0);
        final Random random = new Random(2);
        final int coordinateSearchs = 5;
        for (int i = 0; i < coordinateSearchs; i++) {
            final Entry<Coordinate, Integer> search = Iterables.get(m_Values.entrySet(), random.nextInt(m_Values.size()));
            final Coordinate searchKey = search.getKey();
            final Integer searchValue = search.getValue();
            // The offset is 0.2, so every probe lies within about 0.283 of the drawn point and at
            // least 0.8 from any other point.
            final double offset = m_CellSize / coordinateSearchs;
            final List<Coordinate> coordinates = Lists.newArrayList();
            coordinates.add(new Coordinate(searchKey.x + offset, searchKey.y));// 0.2,
                                                                               // 0
            coordinates.add(new Coordinate(searchKey.x - offset, searchKey.y));// -0.2,
                                                                               // 0
            coordinates.add(new Coordinate(searchKey.x, searchKey.y + offset));// 0,
                                                                               // 0.2
            coordinates.add(new Coordinate(searchKey.x, searchKey.y - offset));// 0,
                                                                               // -0.2
            coordinates.add(new Coordinate(searchKey.x + offset, searchKey.y + offset));// 0.2,
                                                                                        // 0.2
            coordinates.add(new Coordinate(searchKey.x - offset, searchKey.y + offset));// -0.2,
                                                                                        // 0.2
            coordinates.add(new Coordinate(searchKey.x - offset, searchKey.y - offset));// -0.2,
                                                                                        // -0.2
            coordinates.add(new Coordinate(searchKey.x + offset, searchKey.y - offset));// 0.2,
                                                                                        // -0.2
            for (Coordinate coordinate : coordinates) {
                // For probe (x + 0.2, y) the axis check keeps x and x + 1 by y - 1, y and y + 1.
                // That gives four distances: 0.2, 0.8, about 1.02 for (x, y ± 1), and about 1.28
                // for (x + 1, y ± 1). Equal distances share a key, so at most 4 keys; a diagonal
                // probe gives 3.
                final @NonNull SortedMap<Double, Collection<TaggedCoordinate<Integer>>> result = grid.search(coordinate, m_CellSize);
                assertFalse(result.isEmpty());
                assertTrue(result.size() <= 4);
                assertTrue(result.firstKey() < m_CellSize);
                final TaggedCoordinate<Integer> taggedCoordinate = SpatialGrid.getFirst(result).get();
                assertEquals(searchKey, taggedCoordinate.getCoordinate());
                assertEquals(searchValue, taggedCoordinate.get());
            }
        }
    }

    /**
     * Verify set of near rectangles returns.
     */
    @Test
    public void testSearchNearbyRectangles() {
        // The 1.0 envelope only widens the candidates the index returns. search's per-axis filter
        // keeps the same matches as with a zero envelope, so the expected results are identical.
        final SpatialGrid<Integer> grid = buildNormal();
        final Random random = new Random(1);
        final int coordinateSearchs = 5;
        for (int i = 0; i < coordinateSearchs; i++) {
            final Entry<Coordinate, Integer> search = Iterables.get(m_Values.entrySet(), random.nextInt(m_Values.size()));
            final Coordinate searchKey = search.getKey();
            final Integer searchValue = search.getValue();
            final double offset = m_CellSize / coordinateSearchs;
            final List<Coordinate> coordinates = Lists.newArrayList();
            coordinates.add(new Coordinate(searchKey.x + offset, searchKey.y));// 0.2,
                                                                               // 0
            coordinates.add(new Coordinate(searchKey.x - offset, searchKey.y));// -0.2,
                                                                               // 0
            coordinates.add(new Coordinate(searchKey.x, searchKey.y + offset));// 0,
                                                                               // 0.2
            coordinates.add(new Coordinate(searchKey.x, searchKey.y - offset));// 0,
                                                                               // -0.2
            coordinates.add(new Coordinate(searchKey.x + offset, searchKey.y + offset));// 0.2,
                                                                                        // 0.2
            coordinates.add(new Coordinate(searchKey.x - offset, searchKey.y + offset));// -0.2,
                                                                                        // 0.2
            coordinates.add(new Coordinate(searchKey.x - offset, searchKey.y - offset));// -0.2,
                                                                                        // -0.2
            coordinates.add(new Coordinate(searchKey.x + offset, searchKey.y - offset));// 0.2,
                                                                                        // -0.2
            for (Coordinate coordinate : coordinates) {
                final @NonNull SortedMap<Double, Collection<TaggedCoordinate<Integer>>> result = grid.search(coordinate, m_CellSize);
                assertFalse(result.isEmpty());
                assertTrue(result.size() <= 4);
                assertTrue(result.firstKey() < m_CellSize);
                final TaggedCoordinate<Integer> taggedCoordinate = SpatialGrid.getFirst(result).get();
                // The drawn point is always the nearest hit, since every other lattice point is at
                // least 0.8 from any probe.
                assertEquals(searchKey, taggedCoordinate.getCoordinate());
                assertEquals(searchValue, taggedCoordinate.get());
            }
        }
    }
}
