/*
 * Lists the time-series view actions: apply date, browse and OK.
 */
package gov.pelvovio.jem.dataconverter.events;

public enum TimeSeriesViewEvent
{
  APPLY_DATE_SELECTED,
  BROWSE_SELECTED,
  OK_SELECTED;
}
