/*
 * Lists the batch-variables view actions: apply date, apply units, browse and OK.
 */
package gov.pelvovio.jem.dataconverter.events;

public enum BatchVariablesViewEvent
{
  APPLY_DATE_SELECTED,
  APPLY_UNITS_SELECTED,
  BROWSE_SELECTED,
  OK_SELECTED;
}
