package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;

/**
 * This class provides static methods for the most commonly used
 * {@link Geometry} operations.
 * 
 */
public final class Geometries {

    // convenient geometry factory constant
    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    private static Logger log = Logger.getLogger(Geometries.class);

    private static final String NULL_ARGUMENT = "argument cannot be null.";

    /**
     * Creates a {@link LineString} geometry object based on the provided coordinates.
     * 
     * @param p_Coordinates list of coordinates
     * @return {@code LineString} object
     */
    public static Geometry createLineString(List<Coordinate> p_Coordinates) {
        GeometryFactory factory = getFactory();
        // An empty list gives an empty LineString. JTS rejects a single coordinate, because a
        // LineString needs zero or at least two points.
        return factory.createLineString(p_Coordinates.toArray(new Coordinate[0]));
    }

    /**
     * Creates a {@code MultiPoint} geometry object based on the provided coordinates.
     * 
     * @param p_Coordinates list of coordinates
     * @return {@code MultiPoint} object
     */
    public static Geometry createMultiPoint(List<Coordinate> p_Coordinates) {
        GeometryFactory factory = getFactory();
        return factory.createMultiPointFromCoords(p_Coordinates.toArray(new Coordinate[0]));
    }

    /**
     * Creates a {@link Point} geometry object based on one coordinate.
     * 
     * @param p_Coordinate coordinate
     * @return {@code Point} object
     */
    public static Point createPoint(Coordinate p_Coordinate) {
        return getFactory().createPoint(Preconditions.checkNotNull(p_Coordinate, NULL_ARGUMENT));
    }

    /**
     * Creates a {@link Point} geometry object based on the first coordinate
     * of the list.
     * 
     * @param p_Coordinates list of coordinates
     * @return {@code Point} object
     */
    public static Geometry createPoint(List<Coordinate> p_Coordinates) {
        GeometryFactory factory = getFactory();
        // Only the first coordinate is used. An empty list throws IndexOutOfBoundsException.
        return factory.createPoint(p_Coordinates.get(0));
    }

    /**
     * Creates a {@link Polygon} geometry object based on the provided coordinates.
     * 
     * @param p_Coordinates list of coordinates
     * @return {@code Polygon} object
     */
    public static Polygon createPolygon(List<Coordinate> p_Coordinates) {
        GeometryFactory factory = getFactory();
        // The list is copied so that closing the ring below never changes the caller's list.
        List<Coordinate> coordinates = Lists.newArrayList(p_Coordinates);
        CoordinateSequence points = new CoordinateArraySequence(
                coordinates.toArray(new Coordinate[0]));
        LinearRing shell = null;

        // JTS throws IllegalArgumentException for a ring that is not closed or has too few points.
        // The ring is then retried once with its first point appended. If that retry also fails,
        // the exception reaches the caller.
        try {
            shell = new LinearRing(points, factory);
        } catch (IllegalArgumentException e) {

            // Logging happens only inside a running Eclipse platform in debug mode; otherwise the
            // retry is silent.
            if (Platform.isRunning() && Platform.inDebugMode()) {
                log.debug("Ring not closed...", e);
            }

            // closing the ring
            coordinates.add(coordinates.get(0));
            shell = new LinearRing(new CoordinateArraySequence(
                    coordinates.toArray(new Coordinate[0])), factory);
        }

        // The polygon has only a shell, with no holes.
        return new Polygon(shell, null, factory);
    }

    /**
     * This method gets a convex hull geometry object from a pool of
     * geometry objects.
     * 
     * @param p_Geometries geometry objects
     * @return convex hull geometry object from geometry objects
     */
    public static Geometry getConvexHullGeometry(Collection<Geometry> p_Geometries) {
        // An empty collection is rejected here. A null collection fails on size().
        Preconditions.checkArgument(p_Geometries.size() > 0,
                "There must be at least one geometry object.");

        GeometryFactory factory = getFactory();
        // The set merges coordinates that several geometries share.
        Set<Coordinate> coordinates = Sets.newHashSet();
        for (Geometry geometry : p_Geometries) {
            coordinates.addAll(Sets.newHashSet(geometry.getCoordinates()));
        }

        // Degenerate input yields a lower-dimension result: a single point gives a Point, and
        // collinear points give a LineString.
        return new ConvexHull(coordinates.toArray(new Coordinate[0]), factory).getConvexHull();
    }

    /**
     * Returns the shared {@link GeometryFactory} instance.
     * 
     * @return {@link GeometryFactory} instance
     */
    public static GeometryFactory getFactory() {
        // All geometries built here share one default factory, so they use the same precision
        // model and SRID.
        return GEOMETRY_FACTORY;
    }

    /**
     * Creates a {@link Geometry} instance based on the {@link GeometryType},
     * by using the provided {@link Coordinate}s.
     * 
     * @param p_Coordinates list of coordinates
     * @param p_Type geometry type
     * @return {@code Geometry} object
     */
    public static Geometry getGeometry(List<Coordinate> p_Coordinates,
            GeometryType p_Type) {

        // Stays null when there are too few coordinates or when creation fails, so callers must
        // handle null.
        Geometry geom = null;

        try {
            switch (p_Type) {
            case MULTILINE:
                // MULTILINE produces a single LineString, not a MultiLineString.
                if (p_Coordinates.size() >= 2) {
                    geom = createLineString(p_Coordinates);
                }
                break;
            case MULTIPOINT:
                if (p_Coordinates.size() >= 2) {
                    geom = createMultiPoint(p_Coordinates);
                }
                break;
            case MULTIPOLYGON:
                if (p_Coordinates.size() >= 3) {
                    // The first point is appended to close the ring. For example, a triangle A,B,C
                    // becomes A,B,C,A, the four-point minimum for a LinearRing.
                    List<Coordinate> coordinates = Lists.newArrayList(p_Coordinates);
                    coordinates.add(coordinates.get(0));
                    geom = getFactory().createMultiPolygon(
                            new Polygon[] { createPolygon(coordinates) });
                }
                break;
            case POINT:
                if (p_Coordinates.size() >= 1) {
                    geom = createPoint(p_Coordinates);
                }
                break;
            case POLYGON:
                if (p_Coordinates.size() >= 3) {
                    List<Coordinate> coordinates = Lists.newArrayList(p_Coordinates);
                    coordinates.add(coordinates.get(0));
                    geom = createPolygon(coordinates);
                }
                break;
            // Unknown types fall back to a point built from the first coordinate.
            default: // if unknown, create a point
                if (p_Coordinates.size() >= 1) {
                    geom = createPoint(p_Coordinates);
                }
                break;
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, and the method returns null.
            log.warn("Couldn't create geometry " + p_Type + " from provided coords (size: "
                    + p_Coordinates.size() + ").", e);
        }

        return geom;

    }

    /**
     * Get all {@link Polygon}s from a provided {@link Geometry} instance.
     * 
     * @param p_Geometry input geometry
     * @return a list of {@code Polygon}s
     */
    public static List<Polygon> getPolygons(Geometry p_Geometry) {

        // Recurses into nested collections, so a MultiPolygon yields its member polygons.
        // Non-polygon parts are dropped, and a non-polygon geometry yields an empty list.
        if (p_Geometry instanceof GeometryCollection) { // process collection
            List<Polygon> polygons = Lists.newArrayList();
            for (int geomIndex = 0; geomIndex < p_Geometry.getNumGeometries(); geomIndex++) {
                polygons.addAll(getPolygons(p_Geometry.getGeometryN(geomIndex)));
            }

            return polygons;
        } else if (p_Geometry instanceof Polygon) { // return proper polygon
            return Lists.newArrayList((Polygon) p_Geometry);
        }

        // return empty list
        return Lists.newArrayList();
    }

    /**
     * Splits the provided {@link Geometry} into its component geometries
     * if its type is one of the desired split types.
     * 
     * @param p_Geometry geometry that is going to be split
     * @param p_SplitTypes if a geometry type is inside this enumeration set,
     * then geometry should be split
     * @return a collection of split geometries
     */
    public static Iterable<Geometry> split(Geometry p_Geometry,
            EnumSet<GeometryType> p_SplitTypes) {

        GeometryType type = GeometryType.getType(p_Geometry);

        // don't have to split?
        if (!p_SplitTypes.contains(type)) {
            // A geometry that should not be split comes back alone in a one-element list.
            return Lists.newArrayList(p_Geometry);
        }

        List<Geometry> geometries = Lists.newArrayList();
        // In JTS a non-collection geometry reports one geometry, itself, at index 0.
        for (int n = 0; n < p_Geometry.getNumGeometries(); n++) {
            geometries.add(p_Geometry.getGeometryN(n));
        }

        return geometries;
    }

    /**
     * Splits a polygon with inner rings into multiple polygons: one for
     * the exterior ring followed by one for each inner ring.
     * 
     * @param p_Polygon complex polygon
     * @return a collection of split polygons
     */
    public static Iterable<Geometry> splitComplexPolygon(Polygon p_Polygon) {
        Preconditions.checkNotNull(p_Polygon, NULL_ARGUMENT);

        ImmutableList.Builder<Geometry> builder = ImmutableList.builder();

        // The outer polygon is rebuilt without holes. Each hole then becomes its own filled
        // polygon, so a polygon with two holes yields three polygons.
        LinearRing shell = new LinearRing(p_Polygon.getExteriorRing()
                .getCoordinateSequence(), getFactory());
        builder.add(new Polygon(shell, null, getFactory()));

        for (int i = 0; i < p_Polygon.getNumInteriorRing(); i++) {
            LineString ring = p_Polygon.getInteriorRingN(i);

            shell = new LinearRing(ring.getCoordinateSequence(), getFactory());
            builder.add(new Polygon(shell, null, getFactory()));
        }

        return builder.build();
    }

}
