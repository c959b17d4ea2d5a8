/*
 * Shows a resizable OK/Cancel dialog for editing a variable's name and units. setVariable supplies
 * the object to edit before the dialog opens. createDialogArea pre-fills both fields from it, and
 * OK writes the trimmed text back into that same object, which getVariable returns. Cancel leaves
 * the object as it was.
 */
package gov.pelvovio.jem.dataconverter.views.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.dataconverter.constants.Constants;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.impl.NcVariable;
import gov.pelvovio.jem.dataconverter.views.IVariableDialog;
import gov.pelvovio.jem.internal.view.classes.AbstractJFaceDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class VariableDialog extends AbstractJFaceDialog implements IVariableDialog {
	private Composite m_Container;
	private Label m_NameLabel;

	private Text m_NameText;
	private Label m_UnitsLabel;
	private Text m_UnitsText;

	/**
	 * Starts as an empty NcVariable, and setVariable ignores null, so this field never becomes
	 * null and the check in createDialogArea holds.
	 */
	private INcVariable m_Variable = new NcVariable();

	public VariableDialog(final Shell p_Parent, final String p_Title) {
		super(p_Parent, p_Title);
	}

	@Override
	protected Dialog createDialog() {

		return new Dialog(m_Parent) {
			@Override
			protected void createButtonsForButtonBar(Composite p_Parent) {
				createButton(p_Parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
				createButton(p_Parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
			}

			@Override
			protected Control createDialogArea(final Composite p_Parent) {
				Preconditions.checkState(m_Variable != null, "Variable not set."); //$NON-NLS-1$

				p_Parent.getShell().setText(m_Title);
				m_Container = (Composite) super.createDialogArea(p_Parent);
				m_Container.setLayout(new GridLayout(2, false));

				// Name
				m_NameLabel = new Label(m_Container, SWT.NONE);
				m_NameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				m_NameLabel.setText("Name:"); //$NON-NLS-1$

				m_NameText = new Text(m_Container, SWT.BORDER);
				m_NameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

				// A null or empty name leaves the field blank rather than passing null to setText.
				if (!Strings.isNullOrEmpty(m_Variable.getName())) {
					m_NameText.setText(m_Variable.getName());
				}

				// Units
				m_UnitsLabel = new Label(m_Container, SWT.NONE);
				m_UnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				m_UnitsLabel.setText("Units:"); //$NON-NLS-1$

				m_UnitsText = new Text(m_Container, SWT.BORDER);
				m_UnitsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

				if (!Strings.isNullOrEmpty(m_Variable.getUnits())) {
					m_UnitsText.setText(m_Variable.getUnits());
				}

				return m_Container;
			}

			@Override
			protected Point getInitialSize() {
				return Constants.VARIABLE_DIALOG_SIZE;
			}

			@Override
			protected boolean isResizable() {
				return true;
			}

			@Override
			protected void okPressed() {
				// Update the variable info
				m_Variable.setName(m_NameText.getText().trim());
				m_Variable.setUnits(m_UnitsText.getText().trim());

				// The fields are read before super.okPressed closes the dialog and disposes the
				// Text widgets.
				super.okPressed();
			}
		};
	}

	@Override
	public INcVariable getVariable() {
		return m_Variable;
	}

	@Override
	public void setVariable(final INcVariable p_Variable) {
		// Keeps the caller's instance, so OK edits it in place. Passing null keeps the current
		// variable.
		m_Variable = MoreObjects.firstNonNull(p_Variable, m_Variable);
	}
}
