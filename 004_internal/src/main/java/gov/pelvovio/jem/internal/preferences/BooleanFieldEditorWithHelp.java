package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BooleanFieldEditorWithHelp extends BooleanFieldEditor {

	private final Runnable m_HelpRunnable;
	private Button m_CheckBox = null;

	/**
	 * Create the boolean field editor with help.
	 *
	 * @param p_Name
	 *            the name of the preference this field editor works on
	 * @param p_LabelText
	 *            the label text of the field editor
	 * @param p_Parent
	 *            the parent of the field editor's control
	 * @param p_HelpRunnable
	 *            the call back for the help button
	 */
	public BooleanFieldEditorWithHelp(String p_Name, String p_LabelText, Composite p_Parent,
			Runnable p_HelpRunnable) {
		// SEPARATE_LABEL is passed, but doFillIntoGrid below puts the label text on the check box
		// itself.
		super(p_Name, p_LabelText, SEPARATE_LABEL, p_Parent);
		// This runs only after super(...) has already built the controls, so the help label cannot
		// capture this field directly.
		m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
	}

	@Override
	protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
		final String label = this.getLabelText();
		// The check box takes one column and the help label is added beside it.
		m_CheckBox = getChangeControl(p_Parent);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		m_CheckBox.setLayoutData(gd);
		if (label != null) {
			m_CheckBox.setText(label);
		}
		// The supplier reads m_HelpRunnable at click time, when the constructor has finished
		// assigning it.
		FieldEditorUtil.addHelpLabel(p_Parent, () -> m_HelpRunnable);
	}

}
