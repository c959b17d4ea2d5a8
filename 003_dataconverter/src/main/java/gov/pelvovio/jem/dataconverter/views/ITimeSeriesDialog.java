/*
 * Contract for a dialog that builds a series of entries for one INcVariable, reporting a start
 * date, an increment count with its time-step unit, and units text; setEntries seeds both the
 * variable and its entries.
 */
package gov.pelvovio.jem.dataconverter.views;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Date;

public interface ITimeSeriesDialog extends IEntriesDialog
{

    public int getDateIncrement();

    public NetcdfVarCreator.NcTimeStep getDateIncrementUnit();

    public Date getDateStart();

    public String getUnits();

    public INcVariable getVariable();

    public void setEntries(INcVariable p_Variable, ImmutableSet<INcEntry> p_Entries);

    public void setEntriesTableData(ITableViewerData<INcEntry> p_TableData);
}
