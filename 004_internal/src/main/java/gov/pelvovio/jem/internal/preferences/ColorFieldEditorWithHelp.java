package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ColorFieldEditorWithHelp extends ColorFieldEditor {

	private Button m_ColorButton;
	private final Runnable m_HelpRunnable;

	/**
	 * Color Field Editor With Help.
	 *
	 * @param p_Name
	 *            the name of the preference this field editor works on
	 * @param p_LabelText
	 *            the label text of the field editor
	 * @param p_Parent
	 *            the parent of the field editor's control
	 * @param p_HelpRunnable
	 *            The runnable to run when the mouse is pressed over the
	 *            help label.
	 */
	public ColorFieldEditorWithHelp(String p_Name, String p_LabelText, Composite p_Parent,
			Runnable p_HelpRunnable) {
		// The super constructor builds the controls before m_HelpRunnable is assigned below.
		super(p_Name, p_LabelText, p_Parent);
		m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
	}

	/**
	 * This relies on doFillIntoGrid having already set m_ColorButton; before that, it would throw
	 * a NullPointerException.
	 */
	@Override
	protected void adjustForNumColumns(int p_NumColumns) {
		GridData gd = (GridData) m_ColorButton.getLayoutData();
		gd.horizontalSpan = 1;
		// This is always true, because the span was set to one on the line above.
		gd.grabExcessHorizontalSpace = gd.horizontalSpan == 1;
	}

	@Override
	protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
		Control control = getLabelControl(p_Parent);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		control.setLayoutData(new GridData());

		m_ColorButton = getChangeControl(p_Parent);
		m_ColorButton.setLayoutData(new GridData());
		// This is resolved on each click through a supplier, because the field is still null while
		// super(...) runs this method.
		FieldEditorUtil.addHelpLabel(p_Parent, () -> m_HelpRunnable);
	}

	/**
	 * The three controls are the label, the color button and the help label.
	 */
	@Override
	public int getNumberOfControls() {
		return 3;
	}

}
