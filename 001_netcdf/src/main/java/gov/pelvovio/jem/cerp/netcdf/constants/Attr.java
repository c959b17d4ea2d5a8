package gov.pelvovio.jem.cerp.netcdf.constants;

/**
 * Common netcdf-java constants
 */
public final class Attr {
  /**
   * Netcdf add_offset
   */
  public static final String ADD_OFFSET = "add_offset";
  /**
   * Netcdf author
   */
  public static final String AUTHOR = "author";
  /**
   * Netcdf axis
   */
  public static final String AXIS = "axis";
  /**
   * Netcdf bounds
   */
  public static final String BOUNDS = "bounds";
  /**
   * Netcdf calendar
   */
  public static final String CALENDAR = "calendar";
  /**
   * Netcdf CERP cerp_version
   */
  public static final String CERPCONVENTION = "cerp_version";
  /**
   * Netcdf cf convention / conventions
   */
  public static final String CFCONVENTION = "Conventions";
  /**
   * NetCDF _ChunkSizes
   */
  public static final String CHUNK_SIZES = "_ChunkSizes";
  /**
   * Netcdf comment
   */
  public static final String COMMENT = "comment";
  /**
   * Netcdf _CoordinateAxisType
   */
  public static final String COORDINATE_AXIS_TYPE = "_CoordinateAxisType";
  /**
   * Netcdf _CoordinateAxisTypes
   */
  public static final String COORDINATE_AXIS_TYPES = "_CoordinateAxisTypes";
  /**
   * Netcdf coordinates
   */
  public static final String COORDINATES = "coordinates";
  /**
   * Netcdf EPSG
   */
  public static final String EPSG = "epsg";
  /**
   * Netcdf esri_pe_string
   */
  public static final String ESRI_PE_STRING = "esri_pe_string";
  /**
   * Netcdf false_easting
   */
  public static final String FALSE_EASTING = "false_easting";
  /**
   * Netcdf false_northing
   */
  public static final String FALSE_NORTHING = "false_northing";
  /**
   * Netcdf FillValue
   */
  public static final String FILL_VALUE = "_FillValue";
  /**
   * GeoSpatial Lat Max
   */
  public static final String GEOSPATIAL_LAT_MAX = "geospatial_lat_max";
  /**
   * GeoSpatial Lat Min
   */
  public static final String GEOSPATIAL_LAT_MIN = "geospatial_lat_min";
  /**
   * GeoSpatial Lon Max
   */
  public static final String GEOSPATIAL_LON_MAX = "geospatial_lon_max";
  /**
   * GeoSpatial Lon Min
   */
  public static final String GEOSPATIAL_LON_MIN = "geospatial_lon_min";
  /**
   * Grid mapping
   */
  public static final String GRID_MAPPING = "grid_mapping";
  /**
   * Grid mapping name
   */
  public static final String GRID_MAPPING_NAME = "grid_mapping_name";
  /**
   * NetCDF history
   */
  public static final String HISTORY = "history";
  /**
   * NetCDF institution
   */
  public static final String INSTITUTION = "institution";
  /**
   * Netcdf inverse_flattening
   */
  public static final String INVERSE_FLATTENING = "inverse_flattening";
  /**
   * Netcdf keywords
   */
  public static final String KEYWORDS = "keywords";
  /**
   * Netcdf long_name
   */
  public static final String LONG_NAME = "long_name";
  /**
   * Netcdf max
   */
  public static final String MAX = "max";
  /**
   * Netcdf metadata_convention
   */
  public static final String METADATA_CONVENTIONS = "Metadata_Conventions";
  /**
   * Netcdf min
   */
  public static final String MIN = "min";
  /**
   * Netcdf missing_value
   */
  public static final String MISSING_VALUE = "missing_value";
  /**
   * NetCDF positive
   */
  public static final String POSITIVE = "positive";
  /**
   * QA/QC
   */
  public static final String QAQC = "qaqc";
  /**
   * Netcdf scale_factor
   */
  public static final String SCALE_FACTOR = "scale_factor";
  /**
   * Netcdf semi major axis
   */
  public static final String SEMI_MAJOR_AXIS = "semi_major_axis";
  /**
   * Netcdf semi minor axis
   */
  public static final String SEMI_MINOR_AXIS = "semi_minor_axis";
  /**
   * NetCDF source
   */
  public static final String SOURCE = "source";
  /**
   * Netcdf standard_name
   */
  public static final String STANDARD_NAME = "standard_name";
  /**
   * NetCDF summary
   */
  public static final String SUMMARY = "summary";
  /**
   * Netcdf title
   */
  public static final String TITLE = "title";
  /**
   * Netcdf units
   */
  public static final String UNITS = "units";

  /**
   * Hidden constructor
   */
  private Attr() {
    // do nothing
  }
}
