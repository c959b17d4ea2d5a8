/*
 * Contract for the main view that holds entries and an output path, reports the entries the user
 * has selected, and lets callers switch its add, time-series, batch, delete and run actions on or
 * off. Entries are set as INcVariable values, while the table data describes INcEntry rows.
 */
package gov.pelvovio.jem.dataconverter.views;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

public interface IRasterToNetCDFView extends IView
{
    public String getOutputPath();

    public ImmutableSet<INcEntry> getSelectedEntries();

    public void setAddEntryEnabled(boolean p_Enabled);

    public void setAddTimeSeriesEnabled(boolean p_Enabled);

    public void setBatchAddVariablesEnabled(boolean p_Enabled);

    public void setDeleteEnabled(boolean p_Enabled);

    public void setEntries(ImmutableSet<INcVariable> p_Entries);

    public void setEntriesTableData(ITableViewerData<INcEntry> p_TableData);

    public void setOutputPath(String p_OutPath);

    public void setRunEnabled(Boolean p_Enabled);
}
