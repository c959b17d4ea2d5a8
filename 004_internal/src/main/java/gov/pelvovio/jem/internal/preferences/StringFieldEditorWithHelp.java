package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * Sub-class of org.eclipse.jface.preference.StringFieldEditor to add a help
 * label.
 * </p>
 */
public class StringFieldEditorWithHelp
    extends StringFieldEditor {
  /** The help runnable. */
  private final Runnable m_HelpRunnable;

  /** The text field. */
  private Text m_TextField;

  /**
   * <p>
   * Creates an instance of this class with the specified parameters.
   * </p>
   * 
   * @param p_Name
   *          The name of the preference this field editor works on.
   * @param p_LabelText
   *          The label text of the field editor (will be used for a label for
   *          the
   *          string field.)
   * @param p_Parent
   *          The parent of the field editor's control.
   * @param p_HelpRunnable
   *          The help runnable. <code>null</code> not allowed.
   * @throws NullPointerException
   *           If the help runnable is <code>null</code>.
   */
  public StringFieldEditorWithHelp(String p_Name,
      String p_LabelText,
      Composite p_Parent,
      Runnable p_HelpRunnable) {
    // The superclass constructor builds the controls through doFillIntoGrid, so that runs before
    // m_HelpRunnable is assigned.
    super(p_Name, p_LabelText, p_Parent);

    m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
  }

  /**
   * Adjust the horizontal span of this field editor's text field control so
   * that it spans a single column and grabs excess horizontal space.
   * 
   * @param p_NumColumns
   *          The number of columns.
   */
  @Override
  protected void adjustForNumColumns(int p_NumColumns) {
    // The text field is always forced to a single column, whatever p_NumColumns is, and always
    // grabs excess space.
    final GridData gd = (GridData)m_TextField.getLayoutData();
    gd.horizontalSpan = 1;
    gd.grabExcessHorizontalSpace = gd.horizontalSpan == 1;
  }

  /**
   * Fill this field editor's basic controls into the given parent: the label,
   * the text field and the help label.
   * 
   * @param p_Parent
   *          The parent.
   * @param p_NumColumns
   *          The number of columns.
   */
  @Override
  protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
    getLabelControl(p_Parent);

    m_TextField = getTextControl(p_Parent);
    GridData gd = new GridData();
    gd.horizontalSpan = 1;
    gd.horizontalAlignment = GridData.FILL;
    gd.grabExcessHorizontalSpace = true;
    m_TextField.setLayoutData(gd);

    // The supplier reads m_HelpRunnable lazily, which works around the field still being
    // unassigned while the grid is filled.
    FieldEditorUtil.addHelpLabel(p_Parent, () -> m_HelpRunnable);
  }

  /**
   * Returns the number of basic elements per this particular field editor type.
   * 
   * @return The field editor type-dependent number of controls.
   */
  @Override
  public int getNumberOfControls() {
    // There are three controls: the label, the text field and the help label.
    return 3;
  }
}
