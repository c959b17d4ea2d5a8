/*
 * Lists the selections the raster view can raise, from entry handling through run.
 */
package gov.pelvovio.jem.dataconverter.events;

public enum RasterViewEvent
{
  BATCH_VARIABLES_SELECTED,
  DELETE_SELECTED,
  ENTRIES_SELECTED,
  NEW_ENTRY_SELECTED,
  OUTPUT_BROWSE_SELECTED,
  RUN_SELECTED,
  TIME_SERIES_SELECTED;
}
