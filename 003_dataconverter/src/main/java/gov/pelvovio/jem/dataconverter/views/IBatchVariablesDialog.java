/*
 * Contract for a dialog that collects a set of entries together with a shared date and units text,
 * and can be seeded with entries and a table layout.
 */
package gov.pelvovio.jem.dataconverter.views;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Date;

public interface IBatchVariablesDialog extends IEntriesDialog
{

    public Date getDate();

    public String getUnits();

    public void setEntries(ImmutableSet<INcEntry> p_Entries);

    public void setEntriesTableData(ITableViewerData<INcEntry> p_TableData);
}
