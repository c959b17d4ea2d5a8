/*
 * Scale preference editor that adds a read-only text showing the current value, plus a help label,
 * beside the slider. doFillIntoGrid runs while the superclass constructor builds the controls. It
 * puts the label in the first column and, next to it, a three-column composite holding the scale,
 * the value text and the help label. The value text is kept in step from two sides: a selection
 * listener on the scale and the valueChanged override.
 */
package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.ScaleFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ScaleFieldEditorWithHelp
    extends ScaleFieldEditor
{
  private final Runnable m_HelpRunnable;
  /**
   * Assigned in doFillIntoGrid during the superclass constructor; it must keep no initializer,
   * because one would run after that constructor and reset the field to null.
   */
  private Text m_ValueText;

  public ScaleFieldEditorWithHelp(String p_Name,
      String p_LabelText,
      Composite p_Parent,
      int p_Min,
      int p_Max,
      int p_Increment,
      int p_PageIncrement,
      Runnable p_HelpRunnable)
  {
    super(p_Name, p_LabelText, p_Parent, p_Min, p_Max, p_Increment, p_PageIncrement);

    m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
  }

  @Override
  protected void doFillIntoGrid(Composite parent,
                                int numColumns)
  {
    Control control = getLabelControl(parent);
    GridData gd = new GridData();
    control.setLayoutData(gd);

    final Composite composite = new Composite(parent, SWT.NULL);
    GridLayout gl = new GridLayout(3, false);
    gl.marginWidth = 0;
    composite.setLayout(gl);
    gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
    gd.horizontalIndent = 0;
    composite.setLayoutData(gd);

    scale = getScaleControl(composite);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.verticalAlignment = SWT.FILL;
    // Spans one column fewer than the count passed in.
    gd.horizontalSpan = numColumns - 1;
    gd.grabExcessHorizontalSpace = true;
    scale.setLayoutData(gd);

    // Must follow getScaleControl, since updateScale does nothing while scale is null.
    updateScale();

    m_ValueText = new Text(composite, SWT.RIGHT | SWT.BORDER | SWT.READ_ONLY);
    m_ValueText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
    gd.widthHint = 40;
    m_ValueText.setLayoutData(gd);
    // Shows the stored value from the workbench preference store until the user moves the scale.
    m_ValueText.setText(String.valueOf(PlatformUI.getPreferenceStore().getInt(getPreferenceName())));

    scale.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent p_Event)
      {
        m_ValueText.setText(String.valueOf(scale.getSelection()));
      }
    });

    // The lambda reads m_HelpRunnable when called; the field is still null here because the
    // superclass constructor has not yet returned.
    FieldEditorUtil.addHelpLabel(composite, () -> m_HelpRunnable);
  }

  /**
   * Returns this field editor's scale control.
   * <p>
   * The control is created if it does not yet exist.
   *
   * @param parent
   *          The parent.
   * @return The scale control.
   */
  private Scale getScaleControl(Composite parent)
  {
    // Creates the scale once; the dispose listener clears the field so a later call builds a new
    // one, and otherwise checkParent asserts the existing scale belongs to the same parent.
    if (scale == null)
    {
      scale = new Scale(parent, SWT.HORIZONTAL);
      scale.setFont(parent.getFont());
      scale.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent event)
        {
          valueChanged();
        }
      });
      scale.addDisposeListener(new DisposeListener()
      {
        @Override
        public void widgetDisposed(DisposeEvent event)
        {
          scale = null;
        }
      });
    }
    else
    {
      checkParent(scale, parent);
    }

    return scale;
  }

  /**
   * Applies this field editor's minimum, maximum and increments to the scale.
   */
  private void updateScale()
  {
    // Skipped when the scale was never created or has been disposed, so the limits are only
    // applied to a live widget.
    if (scale != null && !scale.isDisposed())
    {
      scale.setMinimum(getMinimum());
      scale.setMaximum(getMaximum());
      scale.setIncrement(getIncrement());
      scale.setPageIncrement(getPageIncrement());
    }
  }

  @Override
  protected void valueChanged()
  {
    super.valueChanged();

    // The guard covers calls made before doFillIntoGrid has created the text or after the page has
    // been disposed.
    if (m_ValueText != null && !m_ValueText.isDisposed())
      m_ValueText.setText(String.valueOf(scale.getSelection()));
  }
}
