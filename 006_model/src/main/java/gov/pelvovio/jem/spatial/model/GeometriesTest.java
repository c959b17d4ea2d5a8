/*
 * Checks the static helpers in Geometries by building each expected JTS geometry directly with a
 * GeometryFactory and comparing it with what the helper returns. A class-level hook checks method
 * coverage and lowers logging. A per-test hook rebuilds the four corners of a one-unit square and
 * a mutable list of the first three, so tests that append to the list or reassign the points leave
 * nothing behind for the next test. Each check compares x and y index by index within 1e-6, then
 * calls equalsExact, which also requires the same geometry class and structure.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Tests run in ascending method-name order, but none relies on another's state, because setUp
 * resets every field before each test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class GeometriesTest {
    
    /**
     * Built fresh in setUp from P1, P2 and P3; two tests append to it, so it has to be a growable
     * ArrayList rather than a fixed-size list.
     */
    private List<Coordinate> m_Coordinates;
    /**
     * The four corners of a one-unit square: relative to P1, P2 sits at (0,1), P3 at (1,0) and P4
     * at (1,1), so P1, P2, P3 form a right triangle.
     */
    private Coordinate m_P4;
    private Coordinate m_P3;
    private Coordinate m_P2;
    private Coordinate m_P1;
    
    @BeforeClass
    public static void setUpBeforeClass(){
        // verify the test class covers the required methods of the tested class
        Class<?> classToTest = Geometries.class;
        Class<?> testingClass = GeometriesTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        // Sets the root log4j level to WARN for the whole run, so INFO and DEBUG output from the
        // code under test is dropped.
        Logger.getRootLogger().setLevel(Level.WARN);
    }
    
    @Before
    public void setUp() throws Exception {
        m_P1 = new Coordinate(600900, 2765319);
        m_P2 = new Coordinate(600900, 2765320);
        m_P3 = new Coordinate(600901, 2765319);
        m_P4 = new Coordinate(600901, 2765320);
        
        // Only the first three corners go in the list, so every helper fed this list sees the open
        // triangle P1, P2, P3 with no closing point.
        m_Coordinates = Lists.newArrayList(m_P1,m_P2,m_P3);
    }
    


    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#createLineString}.
     */
    @Test
    public final void testCreateLineString() {
        // The expected line keeps the list order P1, P2, P3 and does not repeat the first point.
        LineString expected = new GeometryFactory().createLineString(new Coordinate[]{m_P1,m_P2,m_P3});
        
        Geometry actual = Geometries.createLineString(m_Coordinates);
        // The loop runs over the expected length. An actual geometry with fewer coordinates fails
        // with ArrayIndexOutOfBoundsException rather than an assertion, and extra actual
        // coordinates are caught only by equalsExact below.
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
            
        }
        // equalsExact with a 1e-6 tolerance also fails if the actual result is of another class,
        // such as a MultiLineString, or has a different number of points.
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#createMultiPoint}.
     */
    @Test
    public final void testCreateMultiPoint() {
        // One point per list entry, kept in list order.
        MultiPoint expected = new GeometryFactory().createMultiPointFromCoords(new Coordinate[]{m_P1,m_P2,m_P3});
        
        Geometry actual = Geometries.createMultiPoint(m_Coordinates);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#createPoint(org.locationtech.jts.geom.Coordinate)}.
     */
    @Test
    public final void testCreatePointCoordinate() {
        Point expected = new GeometryFactory().createPoint(m_P1);
        Point actual = Geometries.createPoint(m_P1);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#createPoint} with a list of coordinates.
     */
    @Test
    public final void testCreatePointList() {
        // The test expects the list form of createPoint to use only the first entry, P1.
        Point expected = new GeometryFactory().createPoint(m_P1);
        
        // A point at the second list entry, used below to show that the result is not built from
        // P2.
        Point notExpected = new GeometryFactory().createPoint(m_P2);
        Geometry actual = Geometries.createPoint(m_Coordinates);
        
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
        
        Assert.assertFalse(notExpected.equalsExact(actual, 1e-6));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#createPolygon}.
     */
    @Test
    public final void testCreatePolygon() {
        // The expected shell repeats P1 at the end, so the test requires createPolygon to close
        // the three open list coordinates into a four-point ring.
        Polygon expected = new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1});
        
        Polygon actual = Geometries.createPolygon(m_Coordinates);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#getConvexHullGeometry}.
     */
    @Test
    public final void testGetConvexHullGeometry() {
        m_P1 = new Coordinate(600900, 2765319);
        m_P2 = new Coordinate(600900, 2765320);
        m_P3 = new Coordinate(600901, 2765319);
        // The expected hull is the triangle P1, P2, P3 closed at P1, and the loop below also fixes
        // that vertex order.
        Polygon expected = new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1});
        
        // Relative to P1 the added point is (0.1, 0.1); since 0.1 + 0.1 < 1 it lies inside the
        // triangle, so the hull must drop it and keep only the three corners.
        m_Coordinates.add(new Coordinate(600900.1, 2765319.1));
        Polygon actualP = Geometries.createPolygon(m_Coordinates);
        
        // The hull is taken over a one-element list, so the result depends on this polygon alone.
        Geometry actual = Geometries.getConvexHullGeometry(Arrays.asList(new Geometry[]{actualP}));
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#getFactory()}.
     */
    @Test
    public final void testGetFactory() {
        Assert.assertNotNull(Geometries.getFactory());
    }
    
    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#getGeometry}.
     */
    @Test
    public final void testGetGeometry() {
        
        // For POINT the test expects the same result as the list form of createPoint: a point at
        // the first entry.
        Point expected = new GeometryFactory().createPoint(m_P1);
        Geometry actual = Geometries.getGeometry(m_Coordinates,GeometryType.POINT);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-6));
        
        LineString expected1 = new GeometryFactory().createLineString(new Coordinate[]{m_P1,m_P2,m_P3});
        // For MULTILINE the test expects a plain LineString through all three entries; because
        // equalsExact compares classes, a MultiLineString would fail here.
        Geometry actual1 = Geometries.getGeometry(m_Coordinates,GeometryType.MULTILINE);
        for(int i = 0; i < expected1.getCoordinates().length;i++){
            Assert.assertEquals(expected1.getCoordinates()[i].x,actual1.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected1.getCoordinates()[i].y,actual1.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected1.equalsExact(actual1, 1e-6));
        
        MultiPoint expected2 = new GeometryFactory().createMultiPointFromCoords(new Coordinate[]{m_P1,m_P2,m_P3});
        Geometry actual2 = Geometries.getGeometry(m_Coordinates,GeometryType.MULTIPOINT);
        for(int i = 0; i < expected2.getCoordinates().length;i++){
            Assert.assertEquals(expected2.getCoordinates()[i].x,actual2.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected2.getCoordinates()[i].y,actual2.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected2.equalsExact(actual2, 1e-6));
        
        Polygon expected3 = new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1});
        // For POLYGON the ring is expected to be closed, just as createPolygon does.
        Geometry actual3 = Geometries.getGeometry(m_Coordinates,GeometryType.POLYGON);
        for(int i = 0; i < expected3.getCoordinates().length;i++){
            Assert.assertEquals(expected3.getCoordinates()[i].x,actual3.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected3.getCoordinates()[i].y,actual3.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected3.equalsExact(actual3, 1e-6));
        
        // For MULTIPOLYGON the test expects that same closed triangle wrapped as the only member
        // of a MultiPolygon.
        MultiPolygon expected4 = new GeometryFactory().createMultiPolygon(new Polygon[]{new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1})});
        Geometry actual4 = Geometries.getGeometry(m_Coordinates,GeometryType.MULTIPOLYGON);
        for(int i = 0; i < expected4.getCoordinates().length;i++){
            Assert.assertEquals(expected4.getCoordinates()[i].x,actual4.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected4.getCoordinates()[i].y,actual4.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(expected4.equalsExact(actual4, 1e-6));
    }
    
    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#getPolygons}.
     */
    @Test
    public final void testGetPolygons() {
        // pn1 is the closed triangle, and pn2 is the closed ring through all four corners in the
        // order P1, P2, P3, P4.
        Polygon pn1 = new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1});
        Polygon pn2 = new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P4,m_P1});

        MultiPolygon mpn = new GeometryFactory().createMultiPolygon(new Polygon[]{pn1,pn2});
        
        // The test expects one polygon per member of the MultiPolygon, in member order: pn1 at
        // index 0 and pn2 at index 1.
        List<Polygon> polygons = Geometries.getPolygons(mpn);
        Assert.assertEquals(polygons.size(), 2);
        
        Polygon expected = pn1;
        Polygon actual = polygons.get(0);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(pn1.equalsExact(actual, 1e-6));
        
        Polygon expected1 = pn2;
        Polygon actual1 = polygons.get(1);
        for(int i = 0; i < expected1.getCoordinates().length;i++){
            Assert.assertEquals(expected1.getCoordinates()[i].x,actual1.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected1.getCoordinates()[i].y,actual1.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(pn2.equalsExact(actual1, 1e-6));
    }
    
    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.Geometries#split}.
     */
    @Test
    public final void testSplit() {
        
        // The first half repeats the getGeometry checks and keeps each expected geometry for the
        // split check at the end.
        Point p = new GeometryFactory().createPoint(m_P1);
        Geometry expected = p;
        Geometry actual = Geometries.getGeometry(m_Coordinates,GeometryType.POINT);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(p.equalsExact(actual, 1e-6));
        
        LineString ls = new GeometryFactory().createLineString(new Coordinate[]{m_P1,m_P2,m_P3});
        Geometry expected1 = ls;
        Geometry actual1 = Geometries.getGeometry(m_Coordinates,GeometryType.MULTILINE);
        for(int i = 0; i < expected1.getCoordinates().length;i++){
            Assert.assertEquals(expected1.getCoordinates()[i].x,actual1.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected1.getCoordinates()[i].y,actual1.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(ls.equalsExact(actual1, 1e-6));
        
        MultiPoint mp = new GeometryFactory().createMultiPointFromCoords(new Coordinate[]{m_P1,m_P2,m_P3});
        Geometry expected2 = mp;
        Geometry actual2 = Geometries.getGeometry(m_Coordinates,GeometryType.MULTIPOINT);
        for(int i = 0; i < expected2.getCoordinates().length;i++){
            Assert.assertEquals(expected2.getCoordinates()[i].x,actual2.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected2.getCoordinates()[i].y,actual2.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(mp.equalsExact(actual2, 1e-6));
        
        Polygon pn = new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1});
        Geometry expected3 = pn;
        Geometry actual3 = Geometries.getGeometry(m_Coordinates,GeometryType.POLYGON);
        for(int i = 0; i < expected3.getCoordinates().length;i++){
            Assert.assertEquals(expected3.getCoordinates()[i].x,actual3.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected3.getCoordinates()[i].y,actual3.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(pn.equalsExact(actual3, 1e-6));
        
        // A MultiPolygon whose only member is the closed triangle; it is the only entry whose type
        // is passed to split.
        MultiPolygon mpm = new GeometryFactory().createMultiPolygon(new Polygon[]{new GeometryFactory().createPolygon(new Coordinate[]{m_P1,m_P2,m_P3,m_P1})});
        
        // HashMap iteration order is unspecified, so the collection's member order is not fixed;
        // the checks below therefore use size and membership rather than positions.
        Map<GeometryType, Geometry> geometries = Maps.newHashMap();
        geometries.put(GeometryType.POINT, p);
        geometries.put(GeometryType.MULTILINE, ls);
        geometries.put(GeometryType.MULTIPOINT, mp);
        geometries.put(GeometryType.POLYGON, pn);
        geometries.put(GeometryType.MULTIPOLYGON, mpm);
        // The collection has five members: a point, a line, a multipoint, a polygon and a
        // multipolygon.
        GeometryCollection collection = new GeometryFactory().createGeometryCollection(geometries.values().toArray(new Geometry[0]));
        
        // With MULTIPOLYGON as the type set, the test expects five results, one per member, and
        // each original geometry, the multipolygon included, must be found among them by equals.
        Iterable<Geometry> split = Geometries.split(collection,EnumSet.of(GeometryType.MULTIPOLYGON));
        Assert.assertEquals(5, Iterables.size(split));
        for(Map.Entry<GeometryType,Geometry> entry : geometries.entrySet()){
            Assert.assertTrue(Iterables.contains(split, entry.getValue()));
        }
    }


    
    @Test
    public final void testSplitComplexPolygon(){
        
        m_P1 = new Coordinate(600900, 2765319);
        m_P2 = new Coordinate(600900, 2765320);
        m_P3 = new Coordinate(600901, 2765319);
        m_P4 = new Coordinate(600901, 2765320);
        // The inner ring is the outer square shifted by (0.5, 0.5): pi1 is the outer square's
        // centre and pi4 lies outside it.
        Coordinate pi1 = new Coordinate(600900.5, 2765319.5);
        Coordinate pi2 = new Coordinate(600900.5, 2765320.5);
        Coordinate pi3 = new Coordinate(600901.5, 2765319.5);
        Coordinate pi4 = new Coordinate(600901.5, 2765320.5);
        // The list becomes P1, P2, P3, P4.
        m_Coordinates.add(m_P4);
        LinearRing innerR = new GeometryFactory().createLinearRing(new Coordinate[]{pi1,pi2,pi3,pi4,pi1});
        Polygon innerP = new GeometryFactory().createPolygon(new Coordinate[]{pi1,pi2,pi3,pi4,pi1});
        
        // Appending the first entry closes the ring; GeometryFactory rejects a LinearRing or a
        // polygon shell whose first and last coordinates differ.
        m_Coordinates.add(m_Coordinates.get(0));
        LinearRing outerR = new GeometryFactory().createLinearRing(m_Coordinates.toArray(new Coordinate[0]));
        Polygon outerP = new GeometryFactory().createPolygon(m_Coordinates.toArray(new Coordinate[0]));
        
        // A polygon with one hole, made of the five-point shell and the shifted square as its
        // interior ring.
        Polygon cmpm = new GeometryFactory().createPolygon(outerR,new LinearRing[]{innerR});
        
        // The test expects two results in order: first the shell as a polygon with no holes, then
        // the hole as a polygon of its own.
        Iterable<Geometry> split = Geometries.splitComplexPolygon(cmpm);
        Assert.assertEquals(2, Iterables.size(split));
        
        Polygon expected = outerP;
        Geometry actual = Iterables.get(split, 0);
        for(int i = 0; i < expected.getCoordinates().length;i++){
            Assert.assertEquals(expected.getCoordinates()[i].x,actual.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected.getCoordinates()[i].y,actual.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(outerP.equalsExact(actual, 1e-6));
        
        Polygon expected1 = innerP;
        Geometry actual1 = Iterables.get(split, 1);
        for(int i = 0; i < expected1.getCoordinates().length;i++){
            Assert.assertEquals(expected1.getCoordinates()[i].x,actual1.getCoordinates()[i].x,1e-6);
            Assert.assertEquals(expected1.getCoordinates()[i].y,actual1.getCoordinates()[i].y,1e-6);
        }
        Assert.assertTrue(innerP.equalsExact(actual1, 1e-6));
    }
}
