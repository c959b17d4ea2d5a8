package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;

import org.eclipse.jdt.annotation.NonNull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * Links point locations to values.
 *
 * @param <E>
 *            The type of value to associate with the coordinate.
 */
public final class SpatialGrid<E> {

    /**
     * <a href='http://locationtech.github.io/jts/'>org.locationtech.jts</a>
     * spatial index.
     */
    private final @NonNull SpatialIndex m_SpatialIndex;

    /**
     * Value paired with its coordinate.
     */
    public static class TaggedCoordinate<E> {

        private final @NonNull Coordinate m_Coordinate;
        private final @NonNull E m_Elem;

        public TaggedCoordinate(final @NonNull E p_Elem, final @NonNull Coordinate p_Coordinate) {
            m_Elem = p_Elem;
            m_Coordinate = p_Coordinate;
        }

        public E get() {
            return m_Elem;
        }

        public Coordinate getCoordinate() {
            return m_Coordinate;
        }
    }

    /**
     * Static builder.
     * 
     * @param p_Coordinates
     *            Coordinates to insert into the grid.
     * @param p_EnvelopeSize
     *            Envelope around each coordinate to use for search.
     * @return New {@link SpatialGrid} instance with supplied values.
     */
    public static <E> @NonNull SpatialGrid<E> build(@NonNull final Map<Coordinate, E> p_Coordinates, final double p_EnvelopeSize) {
        Preconditions.checkNotNull(p_Coordinates, "Coordinates map required.");
        Preconditions.checkArgument(p_EnvelopeSize >= 0, "Envelope size must be non-negative.");
        // Each entry is stored under a square of half-width p_EnvelopeSize, so a query box only
        // needs to touch that square to return the entry; search() then filters by the real
        // coordinate, so this size widens candidate retrieval but never changes which matches are
        // kept.
        final STRtree index = new STRtree();
        for (Map.Entry<Coordinate, E> entry : p_Coordinates.entrySet()) {
            final Coordinate coordinate = entry.getKey();
            // A null value fails here rather than being stored, so every TaggedCoordinate in the
            // index holds a value.
            final E elem = Objects.requireNonNull(entry.getValue());
            // With a size of 0 the envelope collapses to the point itself; for (3, 4) and size 1
            // the box spans (2, 3) to (4, 5).
            final Coordinate lowerLeft = new Coordinate(coordinate.x - p_EnvelopeSize, coordinate.y - p_EnvelopeSize);
            final Coordinate upperRight = new Coordinate(coordinate.x + p_EnvelopeSize, coordinate.y + p_EnvelopeSize);
            final TaggedCoordinate<E> tagC = new TaggedCoordinate<>(elem, coordinate);
            index.insert(new Envelope(lowerLeft, upperRight), tagC);
        }
        // STRtree is bulk-loaded, so building now fixes the tree; after this no further inserts
        // are accepted.
        index.build();
        return new SpatialGrid<>(index);
    }

    /**
     * @param p_Matches
     *            Matches keyed by distance.
     * @return First match of the lowest distance, if any.
     */
    public static <E> @NonNull Optional<TaggedCoordinate<E>> getFirst(final SortedMap<Double, Collection<TaggedCoordinate<E>>> p_Matches) {
        // The first limit keeps only the lowest-distance collection, so an empty collection at
        // that key yields an empty result rather than falling through to the next distance.
        return p_Matches.values().stream().limit(1).flatMap(c -> c.stream()).limit(1).findFirst();
    }

    /**
     * Private constructor accepts new spatial index.
     * 
     * @param p_SpatialIndex
     *            New spatial index.
     */
    private SpatialGrid(final @NonNull SpatialIndex p_SpatialIndex) {
        Preconditions.checkNotNull(p_SpatialIndex, "Spatial index required.");
        m_SpatialIndex = p_SpatialIndex;
    }

    /**
     * @param p_XCoords
     *            Ordinate arrays.
     * @param p_YCoords
     *            Ordinate arrays.
     * @param p_OrdinateDistance
     *            Distance to search from ordinate intersections.
     * @return Cross-table of user-defined values.
     */
    public @NonNull Table<Integer, Integer, E> createIndexTable(final double[] p_XCoords,
                                                                final double[] p_YCoords,
                                                                final double p_OrdinateDistance) {
        // Keys are array positions, column-major as (xIndex, yIndex), not coordinate values; cells
        // with no match inside the distance are absent rather than null.
        final Table<Integer, Integer, E> table = HashBasedTable.create();
        for (Integer yIndex = 0; yIndex < p_YCoords.length; yIndex++) {
            for (Integer xIndex = 0; xIndex < p_XCoords.length; xIndex++) {
                final @NonNull SortedMap<Double, Collection<TaggedCoordinate<E>>> find = search(new Coordinate(p_XCoords[xIndex],
                        p_YCoords[yIndex]), p_OrdinateDistance);
                if (!find.isEmpty()) {
                    // ?: Get the lowest distance matches.
                    final Collection<TaggedCoordinate<E>> tagC = Iterables.get(find.values(), 0);
                    if (tagC != null)
                        table.put(xIndex, yIndex, Iterables.get(tagC, 0).m_Elem);
                }
            }
        }
        return table;
    }

    /**
     * @param p_Coordinate
     *            Coordinate to search.
     * @param p_OrdinateDistance
     *            The max distance from the coordinate to consider a hit, must
     *            be non-negative.
     * @return Map containing distances (keys) and grid association (values).
     */
    public @NonNull SortedMap<Double, Collection<TaggedCoordinate<E>>> search(final @NonNull Coordinate p_Coordinate,
                                                                              final double p_OrdinateDistance) {
        // A negative distance would make an inverted query box, so it is rejected before querying.
        Objects.requireNonNull(p_Coordinate);
        Preconditions.checkArgument(p_OrdinateDistance >= 0, "Distance from coordinate cannot be negative.");
        final Coordinate lowerLeft = new Coordinate(p_Coordinate.x - p_OrdinateDistance, p_Coordinate.y - p_OrdinateDistance);
        final Coordinate upperRight = new Coordinate(p_Coordinate.x + p_OrdinateDistance, p_Coordinate.y + p_OrdinateDistance);
        final SortedMap<Double, Collection<TaggedCoordinate<E>>> matches = Maps.newTreeMap();
        // The index may return entries whose stored envelope only overlaps the box, so each
        // candidate is checked again against its own coordinate.
        m_SpatialIndex.query(new Envelope(lowerLeft, upperRight), p_Item -> {
            final TaggedCoordinate<E> tagC = (TaggedCoordinate<E>) p_Item;
            // The filter is a square (each axis within the distance), yet the key is Euclidean, so
            // a corner hit at offsets (1, 1) with distance 1 is kept under key about 1.414.
            if (Math.abs(tagC.m_Coordinate.x - p_Coordinate.x) <= p_OrdinateDistance
                    && Math.abs(tagC.m_Coordinate.y - p_Coordinate.y) <= p_OrdinateDistance) {
                final Double distance = tagC.m_Coordinate.distance(p_Coordinate);
                // Points at exactly equal distance share one key and are grouped into the same
                // set.
                matches.putIfAbsent(distance, Sets.newHashSet());
                matches.get(distance).add(tagC);
            }
        });
        return matches;
    }

    /**
     * @see SpatialGrid#search(Coordinate, double)
     * 
     * @param p_Coordinate
     *            Coordinate to start search.
     * @param p_OrdinateDistance
     *            Distance to search mapped values for.
     * @return The closest match, or empty if none found.
     */
    public @NonNull Optional<TaggedCoordinate<E>> searchFirst(final @NonNull Coordinate p_Coordinate,
                                                              final double p_OrdinateDistance) {
        return getFirst(search(p_Coordinate, p_OrdinateDistance));
    }
}
