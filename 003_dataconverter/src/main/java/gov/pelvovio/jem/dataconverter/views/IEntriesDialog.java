/*
 * Base contract for dialogs whose result is an immutable set of INcEntry values.
 */
package gov.pelvovio.jem.dataconverter.views;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.internal.view.interfaces.IDialogView;

public interface IEntriesDialog extends IDialogView
{
    public ImmutableSet<INcEntry> getEntries();
}
