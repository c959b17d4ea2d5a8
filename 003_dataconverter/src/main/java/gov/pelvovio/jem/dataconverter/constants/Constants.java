/*
 * Holds shared application constants: window and dialog sizes as SWT points (width, height), bar
 * visibility flags, NetCDF file-dialog filters, and output coordinate and time variable names and
 * units.
 */
package gov.pelvovio.jem.dataconverter.constants;

import org.eclipse.swt.graphics.Point;

public interface Constants
{
  public static final double CELL_SPATIAL_TOLERANCE = 1.0e-7;
  public static final String APPLICATION_NAME = "JEM Data Converter";
  public static final Point APPLICATION_WINDOW_SIZE = new Point(800, 600);
  public static final Point BATCH_VARIABLES_DIALOG_SIZE = new Point(700, 500);
  public static final boolean COOLBAR_SHOWN = false;
  public static final Point ENTRY_DIALOG_SIZE = new Point(800, 250);
  public static final boolean MENUBAR_SHOWN = true;
  /**
   * The dialog filter uses the wildcard form "*.nc". OUTPUT_FILE_EXTENSION keeps the bare ".nc"
   * for appending to file names.
   */
  public static final String NETCDF_FILTER_EXTENSION = "*.nc";
  public static final String NETCDF_FILTER_NAME = "NetCDF Data File (*.nc)";
  /**
   * Geographic lon/lat coordinates use "degrees", while projected x/y use OUTPUT_COORDS_UNITS.
   */
  public static final String OUTPUT_COORDS_GEO_UNITS = "degrees";
  /**
   * RasterConstants declares its own "m", which hides this value for any type that extends
   * RasterConstants.
   */
  public static final String OUTPUT_COORDS_UNITS = "meter";
  public static final String OUTPUT_FILE_EXTENSION = ".nc";
  public static final String OUTPUT_FILE_SAVE_PROMPT_TITLE = "Choose Output NetCDF";
  public static final String OUTPUT_TIME_VARNAME = "t";
  public static final String OUTPUT_X_COORD_VARNAME = "x";
  public static final String OUTPUT_X_GEO_COORD_VARNAME = "lon";
  public static final String OUTPUT_Y_COORD_VARNAME = "y";
  public static final String OUTPUT_Y_GEO_COORD_VARNAME = "lat";
  public static final boolean PROGRESSINDICATOR_SHOWN = true;
  public static final boolean STATUSLINE_SHOWN = false;
  public static final Point TIME_SERIES_DIALOG_SIZE = new Point(500, 500);
  public static final Point VARIABLE_DIALOG_SIZE = new Point(600, 200);
}
