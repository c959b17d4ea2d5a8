package gov.pelvovio.jem.cerp.netcdf.constants;

import com.google.common.collect.ImmutableSet;

/**
 * Constants for common netcdf variable attribute values
 */
public final class AttrVal {
  // private copies usable in initializers that come before the public constants
  private static final String _LATITUDE = "latitude";
  /**
   * Must stay equal to LONGITUDE; the sets that hold longitude use LONGITUDE itself, which is
   * declared before them.
   */
  private static final String _LONGITUDE = "longitude";
  /**
   * Backs AXIS_X_VALUES, which is declared before X; Java rejects a simple-name reference to a
   * later static field in an initializer, so the set cannot use X directly. Keep this equal to X.
   */
  private static final String _X = "x";
  /**
   * Same text as X_COORDINATE_OF_PROJECTION; LONG_NAME_X_VALUES uses the public constant, so
   * changing only this copy changes no set.
   */
  private static final String _X_COORDINATE_OF_PROJECTION = "x coordinate of projection";
  /**
   * Backs AXIS_Y_VALUES for the same forward-reference reason as _X; keep it equal to Y.
   */
  private static final String _Y = "y";
  /**
   * Same text as Y_COORDINATE_OF_PROJECTION, which LONG_NAME_Y_VALUES uses directly.
   */
  private static final String _Y_COORDINATE_OF_PROJECTION = "y coordinate of projection";
  /**
   * Backs AXIS_Z_VALUES for the same forward-reference reason as _X; keep it equal to Z.
   */
  private static final String _Z = "z";
  /**
   * Same text as Z_COORDINATE_OF_PROJECTION, which LONG_NAME_Z_VALUES uses directly.
   */
  private static final String _Z_COORDINATE_OF_PROJECTION = "z coordinate of projection";
  /**
   * NetCDF CERP convention value
   */
  public static final String CERPVERSION = "1.2";
  /**
   * NetCDF CF convention values
   */
  public static final String CFVERSION = "CF-1.6";
  /**
   * Netcdf default Geo X Variable Name
   */
  public static final String GEO_X = "GeoX";
  /**
   * Netcdf default Geo Y Variable Name
   */
  public static final String GEO_Y = "GeoY";
  /**
   * Netcdf default Geo Y Geo X Coordinate Value
   */
  public static final String GEO_Y_GEO_X = GEO_Y + ' ' + GEO_X;
  /**
   * Netcdf latitude_longitude CRS grid mapping name value
   */
  public static final String GRID_MAPPING_NAME_LATITUDE_LONGITUDE = "latitude_longitude";
  /**
   * Netcdf institution
   */
  public static final String INSTITUTION = "USGS";
  /**
   * Netcdf default Latitude Variable Name
   */
  public static final String LAT = "Lat";
  /**
   * Netcdf latitude value, default latitude variable name, and used in place of degrees in degree-related units
   */
  public static final String LATITUDE = "latitude";
  /**
   * Netcdf default Longitude Variable Name
   */
  public static final String LON = "Lon";
  /**
   * NetCDF longitude value, default longitude variable name, and used in place of degrees in degree-related units
   */
  public static final String LONGITUDE = "longitude";
  /**
   * NetCDF metadata_convention value
   */
  public static final String METADATA_CONVENTIONS = "Unidata Dataset Discovery v1.0";
  /**
   * NetCDF projection_x_coordinate value, and default X variable name,
   */
  public static final String PROJECTION_X_COORDINATE = "projection_x_coordinate";
  /**
   * NetCDF projection_y_coordinate value, default Y variable name
   */
  public static final String PROJECTION_Y_COORDINATE = "projection_y_coordinate";
  /**
   * NetCDF projection_z_coordinate value
   */
  public static final String PROJECTION_Z_COORDINATE = "projection_z_coordinate";
  /**
   * Netcdf value representing a T Axis
   */
  public static final String T = "t";
  /**
   * Netcdf default Time Variable Name
   */
  public static final String TIME = "Time";
  /**
   * NetCDF time step long_name value,
   */
  public static final String TIME_STEP = "time step";

  /**
   * NetCDF altitude value
   */
  public static final String ALTITUDE = "altitude";
  /**
   * Project lead value for attribute "author"
   */
  public static final String AUTHOR = "JEM";
  /**
   * Some options of valid values for _CoordinateAxisType = "x"
   */
  public static final ImmutableSet<String> AXIS_X_VALUES = ImmutableSet.of(_X);
  /**
   * Some options of valid values for _CoordinateAxisType = "y"
   */
  public static final ImmutableSet<String> AXIS_Y_VALUES = ImmutableSet.of(_Y);
  /**
   * Some options of valid values for _CoordinateAxisType = "z"
   */
  public static final ImmutableSet<String> AXIS_Z_VALUES = ImmutableSet.of(_Z);
  /**
   * Valid axis value for X axis
   */
  public static final String X = "x";
  /**
   * Valid NetCDF long_name value for X axis
   */
  public static final String X_COORDINATE_OF_PROJECTION = "x coordinate of projection";
  /**
   * Valid axis value for Y axis
   */
  public static final String Y = "y";
  /**
   * Valid NetCDF long_name value for Y axis
   */
  public static final String Y_COORDINATE_OF_PROJECTION = "y coordinate of projection";
  /**
   * Valid axis value for Z axis
   */
  public static final String Z = "z";
  /**
   * Valid NetCDF long_name value for Z axis
   */
  public static final String Z_COORDINATE_OF_PROJECTION = "z coordinate of projection";

  /**
   * Some options of valid values for long_name = "x"
   */
  public static final ImmutableSet<String> LONG_NAME_X_VALUES = ImmutableSet.of(
      LONGITUDE,
      X_COORDINATE_OF_PROJECTION);
  /**
   * Some options of valid values for long_name = "y"
   */
  public static final ImmutableSet<String> LONG_NAME_Y_VALUES = ImmutableSet.of(
      LATITUDE,
      Y_COORDINATE_OF_PROJECTION);
  /**
   * Some options of valid values for long_name = "z"
   */
  public static final ImmutableSet<String> LONG_NAME_Z_VALUES = ImmutableSet.of(
      ALTITUDE,
      Z_COORDINATE_OF_PROJECTION);
  /**
   * Some options of valid values for positive = "z"
   */
  public static final ImmutableSet<String> POSITIVE_VALUES = ImmutableSet.of("up", "down");
  /**
   * Some options of valid values for standard_name = "x"
   */
  public static final ImmutableSet<String> STANDARD_NAME_X_VALUES = ImmutableSet.of(
      LONGITUDE,
      PROJECTION_X_COORDINATE);
  /**
   * Some options of valid values for standard_name = "y"
   */
  public static final ImmutableSet<String> STANDARD_NAME_Y_VALUES = ImmutableSet.of(
      LATITUDE,
      PROJECTION_Y_COORDINATE);
  /**
   * Some options of valid values for standard_name = "z"
   */
  public static final ImmutableSet<String> STANDARD_NAME_Z_VALUES = ImmutableSet.of(
      ALTITUDE,
      PROJECTION_Z_COORDINATE);
  /**
   * Some options of valid values for units = "degrees"
   */
  public static final ImmutableSet<String> UNITS_DEGREES = ImmutableSet.of("degrees");
  /**
   * Some options of valid values for units = "degrees_east"
   */
  public static final ImmutableSet<String> UNITS_DEGREES_EAST = ImmutableSet.of(
      "degrees_east",
      "degree_east",
      "degree_E",
      "degrees_E",
      "degreeE",
      "degreesE"
  );
  /**
   * Some options of valid values for units = "degrees_north"
   */
  public static final ImmutableSet<String> UNITS_DEGREES_NORTH = ImmutableSet.of(
      "degrees_north",
      "degree_north",
      "degree_N",
      "degrees_N",
      "degreeN",
      "degreesN");
  /**
   * Some options of valid values for units = "z"
   */
  public static final ImmutableSet<String> UNITS_Z_VALUES = ImmutableSet.of("hPa");

  /**
   * Hidden constructor
   */
  private AttrVal() {
    // do nothing
  }
}
