/*
 * Holds the shared settings for the example programs: output file, grid size and spacing, variable
 * names, CRS code, data type and time settings. The writer, reader and transformation examples all
 * use these values, so changing one affects every step that follows.
 */
package gov.pelvovio.jem.cerp.netcdf.example;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import java.io.File;

/**
 * 
 * Constants used in other example classes
 *
 */
final class ExampleConstants
{
    public static final String                  APP_VERSION         = "1.2";
    public static final String                  COORD_UNITS         = "Meter";

    public static final String                  DATA_VARIABLE_NAME  = "example";
    public static final NetcdfVarCreator.NcDataType DATA_VARIABLE_TYPE = NetcdfVarCreator.NcDataType.FLOAT;
    /**
     * A bare code, without the "EPSG:" prefix that the transformation example uses for WGS84.
     */
    public static final String                  DEFAULT_EPSG_CODE   = "26917";
    public static final NetcdfVarCreator.NcTimeStep DEFAULT_TIMESTEP = NetcdfVarCreator.NcTimeStep.years;
    
    public static final boolean                 INCLUDE_TIME        = true;
    public static final String                  INSTITUTION         = "JEM";

    /**
     * Built from the user.home system property, so the file goes into the home directory of
     * whoever runs the example. Each run writes to the same path.
     */
    public static final File                    NETCDF_FILE         = new File(System.getProperty("user.home") + "/cerp_netcdf_example" + ".nc");
    /**
     * Used together with DEFAULT_TIMESTEP, which is set to years.
     */
    public static final int                     NUM_TIME_STEPS      = 10;
    /**
     * ExampleCoordinateTransformation draws random indices below NUM_X_COORDS and NUM_Y_COORDS.
     * The coordinate variables must therefore hold at least this many values.
     */
    public static final int                     NUM_X_COORDS        = 300;
    public static final int                     NUM_Y_COORDS        = 400;
    public static final String                  SOURCE_SOFTWARE     = "CERP NetCDF Library";
    public static final String                  T_VAR_NAME          = "time";
    /**
     * With 300 columns of 100 each, the x extent is 30000 in COORD_UNITS.
     */
    public static final float                   X_CELL_SIZE         = 100f;
    public static final float                   X_UPPER_LEFT_CORNER = 463200.0f;
    public static final String                  X_VAR_NAME          = "x";
    /**
     * With 400 rows of 100 each, the y extent is 40000 in COORD_UNITS.
     */
    public static final float                   Y_CELL_SIZE         = 100f;
    public static final float                   Y_UPPER_LEFT_CORNER = 2952000.0f;
    public static final String                  Y_VAR_NAME          = "y";

    private ExampleConstants() { /* Hidden Constructor */ }
}
