/*
 * Radio-button preference editor that puts a help label beside its title and lays the buttons out
 * in an indented row below; the help action comes from the runnable passed to the constructor.
 */
package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RadioGroupFieldEditorWithHelp
    extends RadioGroupFieldEditor
{
  private final Runnable m_HelpRunnable;

  public RadioGroupFieldEditorWithHelp(String p_Name,
      String p_LabelText,
      int p_NumColumns,
      String[][] p_LabelAndValues,
      Composite p_Parent,
      Runnable p_HelpRunnable)
  {
    // The radio column count handed to the superclass is one more than requested, e.g. 2 becomes
    // 3; false means no group box.
    super(p_Name, p_LabelText, p_NumColumns + 1, p_LabelAndValues, p_Parent, false);

    m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
  }

  @Override
  protected void adjustForNumColumns(int p_NumColumns)
  {
    final Control control = getLabelControl();

    // One column fewer than the page, leaving the last column for the help label.
    if (control != null)
      ((GridData) control.getLayoutData()).horizontalSpan = p_NumColumns - 1;
  }

  @Override
  protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns)
  {
    Control control = getLabelControl(p_Parent);
    GridData gd = new GridData();
    gd.horizontalSpan = p_NumColumns;
    control.setLayoutData(gd);

    // The superclass constructor builds these controls before m_HelpRunnable is assigned, so the
    // lambda reads the field when called, not now.
    FieldEditorUtil.addHelpLabel(p_Parent, () -> m_HelpRunnable);

    control = getRadioBoxControl(p_Parent);
    gd = new GridData();
    gd.horizontalSpan = 3;
    gd.horizontalIndent = 8;
    control.setLayoutData(gd);
  }
}
