/*
 * Checks CRSTransformer with UTM zone 17 (code 26917) as the native CRS, using a lon/lat point and
 * its easting/northing counterpart that setUp builds fresh before each test. Constructor and
 * getter tests compare against CRS and transformer objects looked up separately from
 * CerpCRSFactory, so they pass only if equal codes yield equal objects. Transform tests move the
 * fixture point both ways through the Coordinate and Geometry overloads, with tolerances in metres
 * on the native side and in degrees on the lon/lat side. Two envelope tests cover an ordinary case
 * and one that crosses the 180 degree meridian.
 */
package gov.pelvovio.jem.spatial.model;

import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.geotools.geometry.Envelope2D;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

/**
 * Tests run in alphabetical name order, but setUp rebuilds every fixture, so no state carries from
 * one test to the next.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class CRSTransformerTest {

    private static final String UTMZ17 = "26917";
    /**
     * testGetLatLonCerpCRS compares the CRS built from this bare "4326" with the one
     * CRSTransformer builds from "EPSG:4326", so it passes only if the factory treats both forms
     * as the same CRS.
     */
    private static final String WGS84 = CRSTransformer.WGS84_EPSG_ID;

    private CRSTransformer m_CRSTransformer;
    private Coordinate m_LatLonCoordinate;
    private Coordinate m_NativeCoordinate;

    @BeforeClass
    public static void setUpBeforeClass() {
        Class<?> classToTest = CRSTransformer.class;
        Class<?> testingClass = CRSTransformerTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        // WARN still lets through the error messages that the Coordinate transform methods log
        // when a transform fails.
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /**
     * @throws java.lang.Exception
     */
    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    /**
     * @throws java.lang.Exception
     */
    @Before
    public void setUp() throws Exception {
        // The two coordinates describe the same place: x is longitude -80 and y is latitude 25 on
        // the lon/lat side, and easting 600913 m and northing 2765319.9 m on the UTM side.
        m_CRSTransformer = new CRSTransformer(CerpCRSFactory.getCerpCRS(UTMZ17));
        m_LatLonCoordinate = new Coordinate(-80, 25);
        m_NativeCoordinate = new Coordinate(600913, 2765319.9);
    }

    /**
     * @throws java.lang.Exception
     */
    @After
    public void tearDown() throws Exception {
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#CRSTransformer()}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testCRSTransformer() throws NoSuchAuthorityCodeException, FactoryException {
        CRSTransformer crsTransformer = new CRSTransformer();
        // The no-argument constructor builds both CRS from EPSG:4326, so they must be equal; the
        // second assertion shows that the lon/lat side does not depend on the native CRS.
        Assert.assertEquals(crsTransformer.getNativeCerpCRS(), crsTransformer.getLatLonCerpCRS());
        Assert.assertEquals(crsTransformer.getLatLonCerpCRS(), m_CRSTransformer.getLatLonCerpCRS());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#CRSTransformer(gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS)}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testCRSTransformerCerpCRS() throws NoSuchAuthorityCodeException, FactoryException {
        CRSTransformer crsTransformer = new CRSTransformer(CerpCRSFactory.getCerpCRS(UTMZ17));
        // CRSTransformer.equals compares only its two CoordinateTransformer fields, so a
        // separately built instance for the same code must equal the fixture.
        Assert.assertEquals(crsTransformer, m_CRSTransformer);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#equals(java.lang.Object)}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testEquals() throws NoSuchAuthorityCodeException, FactoryException {
        Assert.assertEquals(m_CRSTransformer, new CRSTransformer(CerpCRSFactory.getCerpCRS(UTMZ17)));
        Assert.assertNotSame(m_CRSTransformer, new CRSTransformer(CerpCRSFactory.getCerpCRS(WGS84)));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#getLatLonCerpCRS()}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testGetLatLonCerpCRS() throws NoSuchAuthorityCodeException, FactoryException {
        Assert.assertEquals(CerpCRSFactory.getCerpCRS(WGS84), m_CRSTransformer.getLatLonCerpCRS());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#getLatLonToNative()}.
     * 
     * @throws OperationNotFoundException
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testGetLatLonToNative() throws OperationNotFoundException, NoSuchAuthorityCodeException, FactoryException {
        // Argument order matters here: latLonToNative maps WGS84 to UTM, so WGS84 comes first, and
        // testGetNativeToLatLon builds the reverse pair.
        Assert.assertEquals(new CoordinateTransformer(CerpCRSFactory.getCerpCRS(WGS84), CerpCRSFactory.getCerpCRS(UTMZ17)), m_CRSTransformer.getLatLonToNative());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#getNativeCerpCRS()}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testGetNativeCerpCRS() throws NoSuchAuthorityCodeException, FactoryException {
        Assert.assertEquals(CerpCRSFactory.getCerpCRS(UTMZ17), m_CRSTransformer.getNativeCerpCRS());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#getNativeToLatLon()}.
     * 
     * @throws OperationNotFoundException
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testGetNativeToLatLon() throws OperationNotFoundException, NoSuchAuthorityCodeException, FactoryException {
        Assert.assertEquals(new CoordinateTransformer(CerpCRSFactory.getCerpCRS(UTMZ17), CerpCRSFactory.getCerpCRS(WGS84)), m_CRSTransformer.getNativeToLatLon());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#hashCode()}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testHashCode() throws NoSuchAuthorityCodeException, FactoryException {
        Assert.assertEquals(m_CRSTransformer.hashCode(), new CRSTransformer(CerpCRSFactory.getCerpCRS(UTMZ17)).hashCode());
        Assert.assertNotSame(m_CRSTransformer.hashCode(), new CRSTransformer(CerpCRSFactory.getCerpCRS(WGS84)).hashCode());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#isNativeLatLon()}.
     * 
     * @throws NoSuchAuthorityCodeException
     * @throws FactoryException
     */
    @Test
    public final void testIsNativeLatLon() throws NoSuchAuthorityCodeException, FactoryException {
        // isNativeLatLon asks the native CRS isLatLong, which is expected to be true for EPSG:4326
        // and false for the UTM fixture.
        Assert.assertTrue(new CRSTransformer().isNativeLatLon());
        Assert.assertFalse(m_CRSTransformer.isNativeLatLon());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#latLonToNative(org.locationtech.jts.geom.Coordinate)}.
     */
    @Test
    public final void testLatLonToNativeCoordinate() {
        // This overload catches TransformException and returns null, so a failed transform would
        // show up as a NullPointerException on actual.x rather than as an assertion message.
        Coordinate actual = m_CRSTransformer.latLonToNative(m_LatLonCoordinate);
        // The tolerance 10.0E-2 is 0.1, here in metres.
        Assert.assertEquals(m_NativeCoordinate.x, actual.x, 10.0E-2);
        Assert.assertEquals(m_NativeCoordinate.y, actual.y, 10.0E-2);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#latLonToNative(org.locationtech.jts.geom.Geometry)}.
     * 
     * @throws TransformException
     */
    @Test
    public final void testLatLonToNativeGeometry() throws TransformException {
        GeometryFactory gf = new GeometryFactory();

        Point expected = gf.createPoint(m_NativeCoordinate);
        // Passing a Point selects the Geometry overload, which lets TransformException leave the
        // test instead of returning null.
        Geometry actual = m_CRSTransformer.latLonToNative(gf.createPoint(m_LatLonCoordinate));

        Assert.assertEquals(expected.getCoordinates().length, actual.getCoordinates().length);
        for (int i = 0; i < expected.getCoordinates().length; i++) {
            Assert.assertEquals(expected.getCoordinates()[i].x, actual.getCoordinates()[i].x, 10.0E-02);
            Assert.assertEquals(expected.getCoordinates()[i].y, actual.getCoordinates()[i].y, 10.0E-02);
        }
        // equalsExact also requires the same geometry type and coordinate order, with each
        // coordinate within 0.1 m.
        Assert.assertTrue(expected.equalsExact(actual, 10.0E-02));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#nativeToLatLon(org.locationtech.jts.geom.Geometry)}. The Transforms are very accurate
     * with the tolerance span out to only about 6 decimal places.
     * 
     * @throws TransformException
     */
    @Test
    public final void testNativeToLatLon() throws TransformException {
        GeometryFactory gf = new GeometryFactory();

        Point expected = gf.createPoint(m_LatLonCoordinate);
        // In the reverse direction the native point must come back to (-80, 25) within 1e-6
        // degrees.
        Geometry actual = m_CRSTransformer.nativeToLatLon(gf.createPoint(m_NativeCoordinate));

        for (int i = 0; i < expected.getCoordinates().length; i++) {
            Assert.assertEquals(expected.getCoordinates()[i].x, actual.getCoordinates()[i].x, 1e-06);
            Assert.assertEquals(expected.getCoordinates()[i].y, actual.getCoordinates()[i].y, 1e-06);
        }
        Assert.assertTrue(expected.equalsExact(actual, 1e-06));
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#nativeToLatLonCoordinate(org.locationtech.jts.geom.Coordinate)}.
     */
    @Test
    public final void testNativeToLatLonCoordinate() {
        Coordinate actual = m_CRSTransformer.nativeToLatLonCoordinate(m_NativeCoordinate);

        Assert.assertEquals(m_LatLonCoordinate.x, actual.x, 1e-06);
        Assert.assertEquals(m_LatLonCoordinate.y, actual.y, 1e-06);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.spatial.model.CRSTransformer#nativeToLonLat(org.geotools.geometry.Envelope2D)}.
     */
    @Test
    public final void testNativeToLonLat() {
        // The native envelope is 50 m by 50 m with the fixture point as its lower-left corner, so
        // in lon/lat it spans only about 0.0005 degrees.
        Envelope2D native_Envelope2D = new Envelope2D(m_CRSTransformer.getNativeCerpCRS().getGeotoolsCRS(), m_NativeCoordinate.x, m_NativeCoordinate.y, 50.,
                50.);
        double minx = -79.99950119466887, miny = 25.000447;
        Envelope2D latlonEnvelope2d = new Envelope2D(m_CRSTransformer.getLatLonCerpCRS().getGeotoolsCRS(), minx, m_LatLonCoordinate.y, m_LatLonCoordinate.x
                - minx, miny - m_LatLonCoordinate.y);
        Envelope2D actual = m_CRSTransformer.nativeToLonLat(native_Envelope2D);

        // The 0.1 degree tolerance is far larger than the envelope itself, so these checks mainly
        // confirm that the result sits at the fixture point and that the dateline branch, which
        // would start it at maxLon with a width near 360, was not taken.
        Assert.assertEquals(latlonEnvelope2d.x, actual.x, 10.0E-02);
        Assert.assertEquals(latlonEnvelope2d.y, actual.y, 10.0E-02);
        Assert.assertEquals(latlonEnvelope2d.height, actual.height, 10.0E-02);
        Assert.assertEquals(latlonEnvelope2d.width, actual.width, 10.0E-02);
    }

    /**
     * An envelope across the dateline (PDC Mercator, 176.05 E to 176.04 W) keeps a positive width
     * of about 7.9 degrees, starting at its western edge.
     */
    @Test
    public final void testNativeToLonLatDateline() throws NoSuchAuthorityCodeException, FactoryException {
        // EPSG:3832 is a Mercator projection, so longitude does not depend on y, and each pair of
        // left or right corners shares one longitude; per the assertions the x range 2,900,000 to
        // 3,780,000 m maps to about 176.05 and -176.04.
        CRSTransformer transformer = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:3832"));
        // In nativeToLonLat, minLon is -176.04, maxLon is 176.05 and deltaLon is 352.09; an x
        // equal to maxLon shows that the center fell outside that span, so the result is 360 -
        // 352.09 = 7.91 wide.
        Envelope2D actual = transformer.nativeToLonLat(new Envelope2D(transformer.getNativeCerpCRS().getGeotoolsCRS(), 2900000., 0., 880000., 1000000.));

        Assert.assertEquals(176.051, actual.x, 0.01);
        Assert.assertEquals(7.905, actual.width, 0.01);
    }
}
