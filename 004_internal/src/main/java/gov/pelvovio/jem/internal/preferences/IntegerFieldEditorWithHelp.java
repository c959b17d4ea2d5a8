package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * FieldEditor implementation for an integer value with help.
 */
public class IntegerFieldEditorWithHelp extends IntegerFieldEditor {

    private final Runnable m_HelpRunnable;
    /**
     * The super constructor assigns this field. An initializer here would reset it to null
     * afterwards.
     */
    private Text m_TextField;

    /**
     * Default constructor.
     *
     * @param p_Name - The name of the preference this field editor works on.
     * @param p_LabelText - The label text of the field editor.
     * @param p_Parent - The parent of the field editor's control.
     * @param p_HelpRunnable - The action run when help is requested.
     */
    public IntegerFieldEditorWithHelp(String p_Name, String p_LabelText, Composite p_Parent,
            Runnable p_HelpRunnable) {
        // This builds the controls through doFillIntoGrid before m_HelpRunnable is assigned.
        super(p_Name, p_LabelText, p_Parent);
        m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
    }

    @Override
    protected void adjustForNumColumns(int p_NumColumns) {
        GridData gd = (GridData) m_TextField.getLayoutData();
        // The span stays 1 for any column count because the label, text and help control each take
        // one column.
        gd.horizontalSpan = 1;
        gd.grabExcessHorizontalSpace = gd.horizontalSpan == 1;
    }

    @Override
    protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
        getLabelControl(p_Parent);
        m_TextField = getTextControl(p_Parent);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        m_TextField.setLayoutData(gd);
        // The supplier reads the field when help is requested, which is after the constructor has
        // set it.
        FieldEditorUtil.addHelpLabel(p_Parent, () -> m_HelpRunnable);
    }

    @Override
    public int getNumberOfControls() {
        // Label, text field and help control. This must match the columns filled in
        // doFillIntoGrid.
        return 3;
    }

}
