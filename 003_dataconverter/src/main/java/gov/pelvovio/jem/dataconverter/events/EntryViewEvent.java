/*
 * Lists the entry view actions: browse, new variable and OK.
 */
package gov.pelvovio.jem.dataconverter.events;

public enum EntryViewEvent
{
  BROWSE_SELECTED,
  NEW_VARIABLE_SELECTED,
  OK_SELECTED;
}
