package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DirectoryFieldEditorWithHelp extends DirectoryFieldEditor {

	/**
	 * Created once when the class loads, which requires a running workbench; all instances share
	 * this image.
	 */
	private static final Image FOLDER_IMAGE = PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER).createImage();

	private Button m_ChangeButton;
	private final Runnable m_HelpRunnable;
	private Text m_TextField;

	/**
	 * Create a directory field editor with help.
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
	public DirectoryFieldEditorWithHelp(String p_Name, String p_LabelText, Composite p_Parent,
			Runnable p_HelpRunnable) {
		// The super constructor builds the controls before m_HelpRunnable is assigned.
		super(p_Name, p_LabelText, p_Parent);
		m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
	}

	@Override
	protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
		getLabelControl(p_Parent);

		m_TextField = getTextControl(p_Parent);
		GridData gd = new GridData();
		// The label and the button composite take one column each, so with 3 columns the text
		// spans 1.
		gd.horizontalSpan = p_NumColumns - 2;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		m_TextField.setLayoutData(gd);

		// The button and the help label share one cell through a two-column composite, so the
		// editor keeps the parent's column count.
		Composite composite = new Composite(p_Parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		composite.setLayout(gl);
		gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		gd.horizontalIndent = 0;
		composite.setLayoutData(gd);

		m_ChangeButton = getChangeControl(composite);
		m_ChangeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
		// The text is cleared so that only the folder icon shows; the tooltip carries the meaning.
		m_ChangeButton.setText("");
		m_ChangeButton.setToolTipText("Browse Folder");
		m_ChangeButton.setImage(FOLDER_IMAGE);

		// A supplier is used because m_HelpRunnable is still null when super(...) runs this
		// method.
		FieldEditorUtil.addHelpLabel(composite, () -> m_HelpRunnable);
	}
}
