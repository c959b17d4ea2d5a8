/*
 * Extends the shared constants with raster settings: the chunking size, input file filters from
 * RasterFilters, a cancellation message and a daily output time step.
 */
package gov.pelvovio.jem.dataconverter.constants;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.dataconverter.util.RasterFilters;

public interface RasterConstants extends Constants
{
  /**
   * 4 × 1024 × 1024 = 4,194,304, computed in float and stored as a double.
   */
  public static final double CHUNKING_THRESHOLD = 4.0f * 1024.0f * 1024.0f;
  /**
   * Both filter lists are fetched from RasterFilters when this interface initialises, then cast to
   * immutable lists.
   */
  public static final ImmutableList<String> INPUT_FILTER_EXTENSIONS = (ImmutableList<String>)RasterFilters.get().get(RasterFilters.Filter.EXTENSIONS);
  public static final ImmutableList<String> INPUT_FILTER_NAMES = (ImmutableList<String>)RasterFilters.get().get(RasterFilters.Filter.NAMES);
  public static final String MESSAGE_VALIDATION_CANCELLED = "Validation step was cancelled.";
  public static final String OUTPUT_COORDS_UNITS = "m";
  public static final NetcdfVarCreator.NcTimeStep OUTPUT_TIME_STEP = NetcdfVarCreator.NcTimeStep.days;
}
