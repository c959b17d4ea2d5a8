package gov.pelvovio.jem.spatial.model;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.operation.TransformException;

/**
 * Provides methods for the Coordinate, Geometry, and envelope transformations.
 *
 */
public final class CRSTransformer {

    private static final Logger log = Logger.getLogger(CRSTransformer.class);

    public final static String WGS84_EPSG_ID = "4326";

    private final CerpCRS m_LatLonCerpCRS;
    private final CoordinateTransformer m_LatLonToNative;
    private final CerpCRS m_NativeCerpCRS;
    private final CoordinateTransformer m_NativeToLatLon;

    /**
     * Creates a CRSTransformer transformer in which the native CRS is set to
     * WGS-84. Transforms made with this CRSTransformer, to or from the
     * default latlon CRS, are thus noops, and only provided for api
     * consistency.
     *
     * @throws NoSuchAuthorityCodeException Should never be thrown.
     * @throws FactoryException Should never be thrown.
     */
    public CRSTransformer() throws NoSuchAuthorityCodeException, FactoryException {
        // Both CRS fields are WGS-84 here, so each transformer maps a CRS onto itself and equals()
        // on two such instances depends only on how CoordinateTransformer compares.
        m_NativeCerpCRS = CerpCRSFactory.getCerpCRS("EPSG:4326");
        m_LatLonCerpCRS = CerpCRSFactory.getCerpCRS("EPSG:4326");
        m_NativeToLatLon = new CoordinateTransformer(m_NativeCerpCRS, m_LatLonCerpCRS);
        m_LatLonToNative = new CoordinateTransformer(m_LatLonCerpCRS, m_NativeCerpCRS);
    }

    /**
     * Creates a CRSTransformer transformer.
     *
     * @param p_NativeCerpCRS The native CerpCRS. Will be transformed to/from
     *            the latlon_crs using the appropriate MathTransform, though may
     *            be WGS-84, in which case this transform becomes a noop.
     * @throws NoSuchAuthorityCodeException Should never be thrown.
     * @throws FactoryException Should never be thrown.
     */
    public CRSTransformer(CerpCRS p_NativeCerpCRS) throws NoSuchAuthorityCodeException, FactoryException {
        // The native CRS is kept as given; only the lat/lon side is always EPSG:4326.
        m_NativeCerpCRS = p_NativeCerpCRS;
        m_LatLonCerpCRS = CerpCRSFactory.getCerpCRS("EPSG:4326");
        // Both directions are built once here, so every later transform reuses them and the
        // instance holds no other changing state.
        m_NativeToLatLon = new CoordinateTransformer(m_NativeCerpCRS, m_LatLonCerpCRS);
        m_LatLonToNative = new CoordinateTransformer(m_LatLonCerpCRS, m_NativeCerpCRS);
    }

    /**
     * Equality uses only the two transformers, not the CRS fields directly; hashCode() must hash
     * the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj) {
            return true;
        }
        if (!(p_Obj instanceof CRSTransformer)) {
            return false;
        }
        CRSTransformer other = (CRSTransformer) p_Obj;
        if (Objects.equals(m_LatLonToNative, other.m_LatLonToNative) && Objects.equals(m_NativeToLatLon, other.m_NativeToLatLon)) {
            return true;
        }
        return false;
    }

    /**
     * @return the latlon_crs
     */
    public CerpCRS getLatLonCerpCRS() {
        return m_LatLonCerpCRS;
    }

    public CoordinateTransformer getLatLonToNative() {
        return m_LatLonToNative;
    }

    /**
     * @return the native_crs
     */
    public CerpCRS getNativeCerpCRS() {
        return m_NativeCerpCRS;
    }

    public CoordinateTransformer getNativeToLatLon() {
        return m_NativeToLatLon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_LatLonToNative, m_NativeToLatLon);
    }

    /**
     * @return True if the native_crs is WGS-84, false otherwise.
     */
    public boolean isNativeLatLon() {
        // This asks the CRS itself, so a native CRS other than EPSG:4326 can still report true if
        // it is geographic.
        return m_NativeCerpCRS.isLatLong();
    }

    /**
     * A failed transform is logged and yields null instead of an exception, unlike the Geometry
     * overload, which throws.
     */
    public Coordinate latLonToNative(Coordinate p_LatLonCoordinate) {
        try {
            Coordinate c;
            c = m_LatLonToNative.transform(p_LatLonCoordinate);
            return c;
        } catch (TransformException e) {
            log.error("Error while transforming LatLon to native: " + p_LatLonCoordinate, e);
        }
        return null;
    }

    /**
     * TransformException is passed on to the caller here, not logged.
     */
    public Geometry latLonToNative(Geometry p_Geometry) throws TransformException {
        return m_LatLonToNative.transform(p_Geometry);
    }

    public Geometry nativeToLatLon(Geometry p_Geometry) throws TransformException {
        return m_NativeToLatLon.transform(p_Geometry);
    }

    /**
     * Returns null after logging when the transform fails; callers must check.
     */
    public Coordinate nativeToLatLonCoordinate(Coordinate p_From) {
        try {
            Coordinate c;
            c = m_NativeToLatLon.transform(p_From);
            return c;
        } catch (TransformException e) {
            log.error("Couldn't transform native Coordinate to lonlat: " + p_From, e);
        }
        return null;
    }

    /**
     * Converts the supplied native Envelope2D into a LatLon WGS-84 Envelope2D
     * by transforming its four corners.
     *
     * @param p_EnvelopeNative the native Envelope2D to convert.
     * @return the supplied Envelope converted to a latlon WGS-84 Envelope2D.
     */
    public Envelope2D nativeToLonLat(Envelope2D p_EnvelopeNative) {
        // The center is transformed only to decide, after the loop, whether the corners wrap
        // across the dateline.
        Coordinate ctrNative = new Coordinate(p_EnvelopeNative.getCenterX(), p_EnvelopeNative.getCenterY());
        Coordinate ctrLatLon = this.nativeToLatLonCoordinate(ctrNative);

        Coordinate llNative = new Coordinate(p_EnvelopeNative.getMinimum(0), p_EnvelopeNative.getMinimum(1));
        Coordinate llLatLon = this.nativeToLatLonCoordinate(llNative);
        Coordinate lrNative = new Coordinate(p_EnvelopeNative.getMaximum(0), p_EnvelopeNative.getMinimum(1));
        Coordinate lrLatLon = this.nativeToLatLonCoordinate(lrNative);
        Coordinate ulNative = new Coordinate(p_EnvelopeNative.getMinimum(0), p_EnvelopeNative.getMaximum(1));
        Coordinate ulLatLon = this.nativeToLatLonCoordinate(ulNative);
        Coordinate urNative = new Coordinate(p_EnvelopeNative.getMaximum(0), p_EnvelopeNative.getMaximum(1));
        Coordinate urLatLon = this.nativeToLatLonCoordinate(urNative);

        // These start at the opposite extremes so any real lat/lon replaces them. For example,
        // corner latitudes 25.0 and 25.0004 leave minLat 25.0 and maxLat 25.0004.
        double minLat = 90.0;
        double minLon = 180.0;
        double maxLat = -90.0;
        double maxLon = -180.0;

        // Calculate the min/max lats and lons.
        for (Coordinate cLatLon : new Coordinate[]{llLatLon, lrLatLon, ulLatLon, urLatLon}) {
            final double lat = cLatLon.y;
            if (lat < minLat) {
                minLat = lat;
            }
            if (lat > maxLat) {
                maxLat = lat;
            }
            final double lon = cLatLon.x;
            if (lon < minLon) {
                minLon = lon;
            }
            if (lon > maxLon) {
                maxLon = lon;
            }
        }
        double deltaLon = maxLon - minLon;
        double deltaLat = maxLat - minLat;

        // Standard LonLat.
        Envelope2D envelopeLatLon = new Envelope2D(m_LatLonCerpCRS.getGeotoolsCRS(), minLon, minLat, deltaLon, deltaLat);
        // A center outside the plain min/max box is the signal for the other layout; lat bounds
        // stay the same in both.
        if (!envelopeLatLon.contains(ctrLatLon.x, ctrLatLon.y)) {
            // The center lies outside, so the envelope wraps across the dateline; start at maxLon instead.
            envelopeLatLon = new Envelope2D(m_LatLonCerpCRS.getGeotoolsCRS(), maxLon, minLat, 360. - deltaLon, deltaLat);
        }

        return envelopeLatLon;
    }
}
