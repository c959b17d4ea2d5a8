/*
 * Contract for a dialog that shows and returns one INcVariable.
 */
package gov.pelvovio.jem.dataconverter.views;

import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.internal.view.interfaces.IDialogView;

public interface IVariableDialog extends IDialogView
{
    public INcVariable getVariable();

    public void setVariable(INcVariable p_Variable);
}
