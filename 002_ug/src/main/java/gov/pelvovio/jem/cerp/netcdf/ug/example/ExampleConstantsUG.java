/*
 * Fixes the synthetic grid that the example writes and then checks: 400 rows by 300 columns of
 * 100-unit cells from a fixed upper-left corner, ten time steps, the variable names and units, and
 * the output file in the user's home directory. ExampleUtilUG and the reader derive cell positions
 * and expected values from these same numbers.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.example;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import java.io.File;

final class ExampleConstantsUG {
    public static final String APP_VERSION = "1.2";
    public static final String COORD_UNITS = "Meter";
    public static final String DATA_VARIABLE_NAME = "example";
    public static final NetcdfVarCreator.NcDataType DATA_VARIABLE_TYPE = NetcdfVarCreator.NcDataType.FLOAT;
    public static final String DEFAULT_EPSG_CODE = "26917";
    public static final NetcdfVarCreator.NcTimeStep DEFAULT_TIMESTEP = NetcdfVarCreator.NcTimeStep.years;
    public static final boolean INCLUDE_TIME = true;
    public static final String INSTITUTION = "JEM";
    /**
     * The path is resolved once, from the user.home property, when the class is first loaded.
     */
    public static final File NETCDF_FILE = new File(System.getProperty("user.home") + "/" + "cerp_ug_netcdf_example" + ".nc");
    public static final int NUM_COLUMNS = 300;
    /**
     * 400 rows of 300 columns gives 120000 cells, with cell indices running row by row.
     */
    public static final int NUM_ROWS = 400;
    public static final int NUM_TIME_STEPS = 10;
    /**
     * One more than the cell count, e.g. 300 columns give 301 x positions.
     */
    public static final int NUM_X_COORDS = ExampleConstantsUG.NUM_COLUMNS + 1;
    public static final int NUM_Y_COORDS = ExampleConstantsUG.NUM_ROWS + 1;
    public static final String SOURCE_SOFTWARE = "CERP NetCDF Library";
    public static final String T_VAR_NAME = "time";
    public static final double X_CELL_SIZE = 100;
    public static final double X_UPPER_LEFT_CORNER = 463200;
    public static final String X_VAR_NAME = "x";
    public static final double Y_CELL_SIZE = 100;
    public static final double Y_UPPER_LEFT_CORNER = 2952000;
    public static final String Y_VAR_NAME = "y";

    private ExampleConstantsUG() {
    }
}
