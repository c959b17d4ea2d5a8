package gov.pelvovio.jem.surfacegenerator.app.constants;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;

/**
 * Provides application constants.
 */
public final class SurfaceGeneratorConstants {
    
    /** Application name. */
    public static final String APP_NAME = "JEM Surface Generator";
    /** Input CSV file filter extensions. */
    public static final ImmutableList<String> CSV_FILTER_EXTENSIONS = ImmutableList.of("*.csv");
    /** Input CSV file filter names. */
    public static final ImmutableList<String> CSV_FILTER_NAMES = ImmutableList.of("Surface Points CSV (*.csv)");
    /** Open prompt title for an input CSV file. */
    public static final String CSV_OPEN_PROMPT_TITLE = "Choose Input Surface Points File";
    /** Data type when defaulting. */
    public static final String DATA_TYPE_DEFAULT = "Float";
    /** Names and corresponding values of data types users can choose from. */
    public static final ImmutableBiMap<String, NcDataType> DATA_TYPES = ImmutableBiMap.of(
            "Float", NcDataType.FLOAT,
            "Short", NcDataType.SHORT,
            "Integer", NcDataType.INT,
            "Double", NcDataType.DOUBLE);
    /** Default input file time stamp format. */
    public static final String DATE_FORMAT_DEFAULT = "yyyy-MM-dd kk:mm:ss";
    /** Names and corresponding values of date formats users can choose from. */
    public static final ImmutableBiMap<String, String> DATE_FORMATS = ImmutableBiMap.of(
            "YYYY-MM-DD", "yyyy-MM-dd",
            "YYYY-MM-DD HH:MM:SS", "yyyy-MM-dd kk:mm:ss");
    /** Open prompt title for an input identify object file. */
    public static final String IDOBJ_OPEN_PROMPT_TITLE = "Choose Identify Object File";
    /** Institution name placed into the metadata when the NetCDF file is created. */
    public static final String INSTITUTION_NAME = "JEM";
    /** Log config file path. */
    public static final String LOG_CONFIG_PATH = "/log4j.properties";
    /** Output NetCDF file filter extensions. */
    public static final ImmutableList<String> NETCDF_FILTER_EXTENSIONS = ImmutableList.of("*.nc");
    /** Output NetCDF file filter names. */
    public static final ImmutableList<String> NETCDF_FILTER_NAMES = ImmutableList.of("NetCDF Data File (*.nc)");
    /** File extension for the output NetCDF file(s). */
    public static final String OUTPUT_FILE_EXTENSION = ".nc";
    /** Save prompt title for an output NetCDF file. */
    public static final String OUTPUT_FILE_SAVE_PROMPT_TITLE = "Choose Output NetCDF";
    /** Time step that gets used in the time coordinate variable. */
    public static final NcTimeStep OUTPUT_TIME_STEP = NcTimeStep.days;
    /** Time coordinate variable name. */
    public static final String OUTPUT_TIME_VARNAME = "t";
    /** Time zone that the time coordinate uses. */
    public static final String OUTPUT_TIMEZONE = "UTC";
    /** X coordinate variable name. */
    public static final String OUTPUT_X_COORD_VARNAME = "x";
    /** Y coordinate variable name. */
    public static final String OUTPUT_Y_COORD_VARNAME = "y";
    /** Reference grids XML path. */
    public static final String REFERENCE_GRIDS_PATH = "/data/reference_grids.xml";

    /**
     * Holds constants only and is never instantiated.
     */
    private SurfaceGeneratorConstants() {}
}
