/*
 * Contract for a dialog that edits a single INcEntry, seeded with the entry, a file path and the
 * INcVariable choices it may pick from.
 */
package gov.pelvovio.jem.dataconverter.views;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.internal.view.interfaces.IDialogView;

public interface IEntryDialog extends IDialogView
{

    public INcEntry getEntry();

    public void setEntry(INcEntry p_Entry);

    public void setFilePath(String p_FilePath);

    public void setVariableChoices(ImmutableSet<INcVariable> p_VariableChoices);
}
