/*
 * Lets a table cell's date be edited in a modal dialog that holds an SWT calendar, and keeps the
 * chosen day as a Date at midnight UTC. openDialogBox builds the dialog and seeds the calendar
 * from the editor's current value, which may be a Date or a "yyyy-MM-dd" string. Each calendar
 * selection updates the stored date, and when the dialog closes the method returns that date on OK
 * or null otherwise. The one-element arrays let the anonymous dialog and listener write state that
 * openDialogBox reads after open returns.
 */
package gov.pelvovio.jem.internal.view.classes.tables;

import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

public class DateCellEditor extends DialogCellEditor {
	private static final Logger log = Logger.getLogger(DateCellEditor.class);
	private final Date[] m_Date = new Date[1];
	private final SimpleDateFormat m_DateFormat;
	private final DateTime[] m_DateTime = new DateTime[1];

	public DateCellEditor(final Composite p_Parent) {
		this(p_Parent, SWT.NONE);
	}

	public DateCellEditor(final Composite p_Parent, final int p_Style) {
		super(p_Parent, p_Style);
		m_DateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing in UTC makes the result midnight UTC; otherwise the parsed instant would move
		// with the JVM's default time zone.
		m_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	protected Object openDialogBox(final Control p_CellEditorWindow) {
		final Dialog d = new Dialog(p_CellEditorWindow.getShell()) {
			@Override
			protected Control createDialogArea(final Composite p_DialogParent) {
				final Composite dialogComposite = (Composite) super.createDialogArea(p_DialogParent);

				m_DateTime[0] = new DateTime(dialogComposite, SWT.CALENDAR);
				m_DateTime[0].addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(final SelectionEvent p_Event) {
						try {
							// DateTime months are zero-based, hence the +1; the fields are not
							// zero-padded, so month index 2 and day 5 give "...-3-5", which the
							// "MM" and "dd" fields still parse.
							final Date dateValue = m_DateFormat.parse(String.format("%s-%s-%s", m_DateTime[0].getYear(),
									m_DateTime[0].getMonth() + 1, m_DateTime[0].getDay()));
							m_Date[0] = dateValue;
						} catch (final Throwable t) {
							log.error("Unable to parse date value.", t);
						}
						super.widgetSelected(p_Event);
					}
				});

				// If the current value is neither a Date nor a parsable string and the user never
				// picks a day, m_Date[0] stays as it was and OK returns that.
				initializeValue();
				if (m_Date[0] != null) {
					ViewUtil.setDateTime(m_DateTime[0], m_Date[0]);
				}

				return dialogComposite;
			}

			private void initializeValue() {
				final Object value = doGetValue();
				if (value != null && value instanceof Date) {
					m_Date[0] = (Date) value;
				} else if (value != null && value instanceof String) {
					try {
						final Date dateValue = m_DateFormat.parse(String.valueOf(value));
						m_Date[0] = dateValue;
					} catch (final Throwable t) {
						log.error("Unable to parse date value.", t);
					}
				}
			}
		};
		// Blocking makes open return only after the dialog closes, so the return code checked
		// below is final.
		d.setBlockOnOpen(true);
		d.open();

		if (d.getReturnCode() == Window.OK) {
			return m_Date[0];
		} else {
			// A null result is the cancel case: DialogCellEditor then leaves the cell value
			// unchanged.
			return null;
		}
	}
}
