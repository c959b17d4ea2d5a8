/*
 * Holds the parameter-name strings used on both sides of the projection mappings: GT_ names are
 * keys into a GeoTools parameter group and NC_ names are NetCDF attribute names. The adapter
 * classes read GeoTools values by GT_ names and fill their two name maps with GT_/NC_ pairs. The
 * private constructor keeps the class a holder of constants only.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

/**
 * This class contains constants for mapping the
 * GeoTools (WKT) projection parameter names
 * to the equivalent
 * NetCDF projection parameter names.
 */
public final class NetCDFGeoToolsCRSConstants {
    public static final String GT_CENTRAL_MERIDIAN = "central_meridian";
    public static final String GT_FALSE_EASTING = "false_easting";
    public static final String GT_FALSE_NORTHING = "false_northing";
    public static final String GT_INVERSE_FLATTENING = "inverse_flattening";
    public static final String GT_LATITUDE_OF_CENTER = "latitude_of_center";
    public static final String GT_LATITUDE_OF_ORIGIN = "latitude_of_origin";
    public static final String GT_LONGITUDE_OF_CENTER = "longitude_of_center";
    public static final String GT_SCALE_FACTOR = "scale_factor";
    public static final String GT_SEMI_MAJOR = "semi_major";
    public static final String GT_SEMI_MINOR = "semi_minor";
    public static final String GT_STANDARD_PARALLEL_1 = "standard_parallel_1";
    public static final String GT_STANDARD_PARALLEL_2 = "standard_parallel_2";

    /**
     * Several NC_ names equal their GT_ counterparts (false_easting, false_northing,
     * inverse_flattening), so a mapping between them changes which constant is referenced but not
     * the string.
     */
    public static final String NC_FALSE_EASTING = "false_easting";
    public static final String NC_FALSE_NORTHING = "false_northing";
    public static final String NC_INVERSE_FLATTENING = "inverse_flattening";
    public static final String NC_LATITUDE_OF_PROJECTION_ORIGIN = "latitude_of_projection_origin";
    public static final String NC_LONGITUDE_OF_CENTRAL_MERIDIAN = "longitude_of_central_meridian";
    public static final String NC_LONGITUDE_OF_PRIME_MERIDIAN = "longitude_of_prime_meridian";
    public static final String NC_LONGITUDE_OF_PROJECTION_ORIGIN = "longitude_of_projection_origin";
    /**
     * Two scale-factor names exist because the mappings choose by projection: TransverseMercator
     * uses the central-meridian form and Stereographic the projection-origin form.
     */
    public static final String NC_SCALE_FACTOR_AT_CENTRAL_MERIDIAN = "scale_factor_at_central_meridian";
    public static final String NC_SCALE_FACTOR_AT_PROJECTION_ORIGIN = "scale_factor_at_projection_origin";
    public static final String NC_SEMI_MAJOR_AXIS = "semi_major_axis";
    public static final String NC_SEMI_MINOR_AXIS = "semi_minor_axis";
    public static final String NC_STANDARD_PARALLEL = "standard_parallel";

    private NetCDFGeoToolsCRSConstants() {
        // No instantiation
    }
}
