package gov.pelvovio.jem.internal.preferences;

import java.util.Objects;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ComboFieldEditorWithHelp extends ComboFieldEditor {

	/** The combo receiver */
	private Combo m_CCombo;

	private final String[][] m_EntryNamesAndValues;
	private final Runnable m_HelpRunnable;

	/** The value, must be one of the values. */
	private String m_Value;

	/**
	 * Combo Field Editor With Help.
	 *
	 * @param p_Name
	 *            the name of the preference this field editor works on
	 * @param p_LabelText
	 *            the label text of the field editor
	 * @param p_EntryNamesAndValues
	 *            the labels, which are what gets shown in the combo, and the
	 *            values, which are the values for those labels. If this is a
	 *            duplicate the first value that is listed is the one that is
	 *            used.
	 * @param p_Parent
	 *            the parent of the field editor's control
	 * @param p_HelpRunnable
	 *            The runnable to run when the mouse is pressed over the
	 *            help label.
	 */
	public ComboFieldEditorWithHelp(String p_Name, String p_LabelText, String[][] p_EntryNamesAndValues,
			Composite p_Parent, Runnable p_HelpRunnable) {
		// The super constructor already calls createControl while the fields below are still null,
		// so doFillIntoGrid returns early on that pass.
		super(p_Name, p_LabelText, p_EntryNamesAndValues, p_Parent);
		// The clone is shallow: the inner name/value arrays are still shared with the caller.
		m_EntryNamesAndValues = p_EntryNamesAndValues.clone();
		m_HelpRunnable = Objects.requireNonNull(p_HelpRunnable);
		// This second pass builds the real controls now that the entries and the help runnable are
		// set.
		createControl(p_Parent);
	}

	@Override
	protected void adjustForNumColumns(int p_NumColumns) {
		// Both branches keep the label at one column; with a single column, the combo is also
		// reset to one.
		if (p_NumColumns > 1) {
			Control control = this.getLabelControl();
			if (control != null) {
				((GridData) control.getLayoutData()).horizontalSpan = 1;
			}
		} else {
			Control control = this.getLabelControl();
			if (control != null) {
				((GridData) control.getLayoutData()).horizontalSpan = 1;
			}
			((GridData) m_CCombo.getLayoutData()).horizontalSpan = 1;
		}
	}

	@Override
	protected void doFillIntoGrid(Composite p_Parent, int p_NumColumns) {
		// This is reached only during the super constructor's call, before the entries are
		// assigned.
		if (m_EntryNamesAndValues == null) {
			return;
		}

		// the combo spans at least one column
		int comboC = 1;
		// For example, with 3 columns the combo spans 2 and its composite spans 3.
		if (p_NumColumns > 1) {
			comboC = p_NumColumns - 1;
		}

		Control control = getLabelControl(p_Parent);
		GridData gd = new GridData();
		gd.horizontalSpan = 1;
		control.setLayoutData(gd);
		Composite composite = new Composite(p_Parent, SWT.NONE);
		gd = new GridData();
		gd.horizontalSpan = comboC + 1;
		gd.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(gd);
		composite.setFont(p_Parent.getFont());
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		composite.setLayout(gl);

		// The combo is created once, in the first composite passed here; later calls return the
		// same widget.
		control = getComboBoxControl(composite);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, comboC, 1);
		control.setLayoutData(gd);
		control.setFont(p_Parent.getFont());
		FieldEditorUtil.addHelpLabel(composite, () -> m_HelpRunnable);
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	@Override
	protected void doLoad() {
		// A missing key reads as the store's default-default empty string, which falls back to the
		// first entry below.
		updateComboForValue(getPreferenceStore().getString(getPreferenceName()));
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	@Override
	protected void doLoadDefault() {
		updateComboForValue(getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	/*
	 * (non-Javadoc) Method declared on FieldEditor.
	 */
	@Override
	protected void doStore() {
		// m_Value stays null only if no load has happened, in which case the stored value is reset
		// to the default.
		if (m_Value == null) {
			getPreferenceStore().setToDefault(getPreferenceName());
			return;
		}
		getPreferenceStore().setValue(getPreferenceName(), m_Value);
	}

	/**
	 * Lazily create and return the Combo control.
	 *
	 * @param p_Parent
	 *            the parent
	 * @return the combo receiver
	 */
	private Combo getComboBoxControl(Composite p_Parent) {
		if (m_CCombo == null) {
			m_CCombo = new Combo(p_Parent, SWT.READ_ONLY);
			m_CCombo.setFont(p_Parent.getFont());

			for (int i = 0; i < m_EntryNamesAndValues.length; i++) {
				// Only the names are shown; the values are looked up again from the selected name.
				m_CCombo.add(m_EntryNamesAndValues[i][0], i);
			}

			m_CCombo.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent evt) {
					String oldValue = m_Value;
					String name = m_CCombo.getText();
					m_Value = getValueForName(name);
					// Listeners get the old and new values, and the page no longer treats this
					// editor as showing the default.
					setPresentsDefaultValue(false);
					fireValueChanged(VALUE, oldValue, m_Value);
				}
			});
		}
		return m_CCombo;
	}

	/**
	 * Returns the value corresponding to the given name.
	 *
	 * @param p_Name
	 *            the name
	 * @return the value
	 */
	protected String getValueForName(String p_Name) {
		// When names repeat, the first matching entry wins.
		for (String[] entry : m_EntryNamesAndValues) {
			if (p_Name.equals(entry[0])) {
				return entry[1];
			}
		}
		return m_EntryNamesAndValues[0][0];
	}

	/**
	 * Set the name in the combo widget to match the specified value.
	 *
	 * @param p_Value
	 *            the value
	 */
	protected void updateComboForValue(String p_Value) {
		// m_Value is set first, so with an empty entry array an unknown value is kept as it is; a
		// null value throws a NullPointerException on the next line.
		m_Value = p_Value;
		for (String[] m_EntryNamesAndValue : m_EntryNamesAndValues) {
			if (p_Value.equals(m_EntryNamesAndValue[1])) {
				m_CCombo.setText(m_EntryNamesAndValue[0]);
				return;
			}
		}
		// An unknown value is replaced by the first entry, both in m_Value and in the combo.
		if (m_EntryNamesAndValues.length > 0) {
			m_Value = m_EntryNamesAndValues[0][1];
			m_CCombo.setText(m_EntryNamesAndValues[0][0]);
		}
	}
}
