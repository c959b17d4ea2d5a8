package gov.pelvovio.jem.dataconverter.views.impl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.dataconverter.Activator;
import gov.pelvovio.jem.dataconverter.constants.Constants;
import gov.pelvovio.jem.dataconverter.events.EntryViewEvent;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.impl.NcEntry;
import gov.pelvovio.jem.dataconverter.util.Util;
import gov.pelvovio.jem.dataconverter.views.IEntryDialog;
import gov.pelvovio.jem.internal.view.classes.AbstractJFaceDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates a new dialog to get data for a entry.
 */
public class EntryDialog extends AbstractJFaceDialog implements IEntryDialog {
	
	/** A button for selecting a file. */
	private Button m_BrowseButton;
	
	/** The top level composite inside the dialog area. */
	private Composite m_Composite;
	
	/** The netCDF entry. */
	private INcEntry m_Entry;

	/** A composite to contain the file's text box and browse button. */
	private Composite m_FileComposite;

	/** The label for the file's text box. */
	private Label m_FileLabel;
	
	/** The text box to display the selected file's path. */
	private Text m_FileText;

	/** A button to add a new variable. */
	private Button m_NewVariableButton;
	
	/** A reference to the ok button. */
	private Button m_OkButton;

	/** A listener for UI controls. */
	private final SelectionListener m_SelectionListener;

	/** A date selection control. */
	private DateTime m_TimeStampDateTime;

	/** The label for the time stamp's date selection control. */
	private Label m_TimeStampLabel;

	/** A button to toggle the time stamp's use state. */
	private Button m_UseTimeButton;

	/** The label for the toggle time stamp's button. */
	private Label m_UseTimeLabel;

	/** The variable choices. */
	private ImmutableSet<INcVariable> m_Variables;

	/** A composite to contain the variables combo box and add button. */
	private Composite m_VariableComposite;
	
	/** A combo box for netCDF variables. */
	private Combo m_VariableCombo;

	/**
	 * Instantiate the entity dialog with parents and a title.
	 *
	 * @param p_Parent
	 *            the parent shell
	 * @param p_Title
	 *            the name of the dialog
	 */
	public EntryDialog(final Shell p_Parent, final String p_Title) {
		super(p_Parent, p_Title);
		// Starts with no choices so that setVariableChoices can store a set before the dialog area
		// exists, and the createDialogArea null check then passes.
		m_Variables = ImmutableSet.of();
		// A fresh entry guards createDialogArea and setVariableChoices from a null entry when
		// setEntry is never called.
		m_Entry = new NcEntry();
		// One shared listener forwards Browse and New Variable clicks; the "PROPERTY_NAME" data
		// set on each button tells the events apart.
		m_SelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent p_Event) {
				fireWidgetPropertyChange(p_Event);
			}
		};
	}

	/**
	 * Adds listeners.
	 */
	private void addListeners() {
		// Enables the date control only while Use Time is checked; getEntry then returns a null
		// date when it is unchecked.
		m_UseTimeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Boolean selected = m_UseTimeButton.getSelection();
				m_TimeStampDateTime.setEnabled(selected);
			}
		});
		
		m_NewVariableButton.setData("PROPERTY_NAME", EntryViewEvent.NEW_VARIABLE_SELECTED);
		m_NewVariableButton.addSelectionListener(m_SelectionListener);
		
		m_BrowseButton.setData("PROPERTY_NAME", EntryViewEvent.BROWSE_SELECTED);
		m_BrowseButton.addSelectionListener(m_SelectionListener);
	}

	@Override
	protected Dialog createDialog() {
		return new Dialog(m_Parent) {
			
			/**
			 * Create a group of buttons in the button bar.
			 */
			@SuppressWarnings("synthetic-access")
			@Override
			protected void createButtonsForButtonBar(final Composite parent) {
				m_OkButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
				createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
				
				// Runs after the OK button exists, because validate() skips enabling while
				// m_OkButton is null; this sets the first enabled state.
				validate();
			}

			/**
			 * The dialog area.
			 */
			@SuppressWarnings("synthetic-access")
			@Override
			protected Control createDialogArea(final Composite p_Parent) {
				// createDialogArea reads the stored choices and entry, so both must be set before
				// the dialog opens.
				Preconditions.checkNotNull(m_Variables, "Variable choices not set.");
				Preconditions.checkNotNull(m_Entry, "Entries not set.");
				
				p_Parent.getShell().setText(m_Title);
				
				m_Composite = (Composite) super.createDialogArea(p_Parent);
				m_Composite.setLayout(new GridLayout(2, false));
				
				Label variableLabel = new Label(m_Composite, SWT.NONE);
				variableLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				variableLabel.setText("Variable:");
				
				m_VariableComposite = new Composite(m_Composite, SWT.NONE);
				m_VariableComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				m_VariableComposite.setLayout(new GridLayout(2, false));
				
				m_VariableCombo = new Combo(m_VariableComposite, SWT.READ_ONLY);
				m_VariableCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				// The combo now exists, so this call fills it instead of only storing the set.
				setVariableChoices(m_Variables);
				
				m_NewVariableButton = new Button(m_VariableComposite, SWT.NONE);
				m_NewVariableButton.setText("&Variable");
				m_NewVariableButton.setImage(Activator.ICON_ADD.createImage());
				setButtonLayoutData(m_NewVariableButton);
				
				m_UseTimeLabel = new Label(m_Composite, SWT.NONE);
				m_UseTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				m_UseTimeLabel.setText("Use Time:");
				
				m_UseTimeButton = new Button(m_Composite, SWT.CHECK);
				m_UseTimeButton.setSelection(true);
				
				m_TimeStampLabel = new Label(m_Composite, SWT.NONE);
				m_TimeStampLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				m_TimeStampLabel.setText("Time Stamp:");
				
				m_TimeStampDateTime = new DateTime(m_Composite, SWT.BORDER | SWT.DROP_DOWN);
				// The calendar is set to UTC so the year, month and day shown match the entry's
				// date in UTC, not in the local zone.
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));

				if (m_Entry.getDate() != null) {
					cal.setTime(m_Entry.getDate());
				} else {
					// With no date on the entry, it takes the current time so the entry and the
					// control agree.
					m_Entry.setDate(cal.getTime());
				}
				
				int year = cal.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, just like the month argument of DateTime.setDate,
				// so it is passed on unchanged.
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);

				m_TimeStampDateTime.setDate(year, month, day);
				
				// Reads the date back from the control so the entry keeps only the day shown,
				// without the time of day.
				m_Entry.setDate(Util.getDate(m_TimeStampDateTime));

				m_TimeStampDateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

				m_FileLabel = new Label(m_Composite, SWT.NONE);
				m_FileLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				m_FileLabel.setText("File:");
				
				m_FileComposite = new Composite(m_Composite, SWT.NONE);
				m_FileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				GridLayout gl_m_FileComposite = new GridLayout(2, false);
				gl_m_FileComposite.marginHeight = 0;
				gl_m_FileComposite.marginWidth = 0;
				m_FileComposite.setLayout(gl_m_FileComposite);
				
				m_FileText = new Text(m_FileComposite, SWT.BORDER);
				m_FileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				m_FileText.setEditable(false);
				
				m_BrowseButton = new Button(m_FileComposite, SWT.NONE);
				m_BrowseButton.setText("Browse...");
				m_BrowseButton.setToolTipText("Browse for file...");
				m_BrowseButton.setImage(Activator.ICON_FOLDER.createImage());
				setButtonLayoutData(m_BrowseButton);
				
				if (m_Entry.getFile() != null) {
					// Shows a file the entry already has; setFilePath stores the File itself so
					// getEntry can return the full path.
					setFilePath(m_Entry.getFile().getAbsolutePath());
				}
				
				m_BrowseButton.forceFocus();
				
				// Listeners are added only after every widget they use has been built.
				addListeners();
				validate();
				
				return m_Composite;
			}

			/**
			 * Returns a point with dialog's default dimension.
			 *
			 * @return point with default dimension.
			 */
			@Override
			protected Point getInitialSize() {
				return Constants.ENTRY_DIALOG_SIZE;
			}
			
			/**
			 * The dialog is resizeable.
			 */
			@Override
			protected boolean isResizable() {
				return true;
			}

			/**
			 * When the ok button is pressed.
			 */
			@Override
			protected void okPressed() {
				// Observers are told before super.okPressed() closes the dialog, so they can still
				// read the widgets through getEntry.
				firePropertyChange(EntryViewEvent.OK_SELECTED);
				
				super.okPressed();
			}
		};
	}

	/**
	 * Returns a new entry with the selections.
	 *
	 * @return a netCDF entry with the selections
	 */
	@Override
	public INcEntry getEntry() {
		// Builds a new entry from the widgets each call, leaving m_Entry unchanged; it works only
		// while the widgets are not disposed.
		INcEntry entry = new NcEntry();
		
		entry.setDate(m_UseTimeButton.getSelection() ? Util.getDate(m_TimeStampDateTime) : null);
		
		// The text box shows only the file name; the full File is kept in its data and used first.
		// Typed text is the fallback.
		if (m_FileText.getData() != null) {
			entry.setFile(File.class.cast(m_FileText.getData()));
		} else {
			entry.setFile(new File(m_FileText.getText().trim()));
		}

		// Each combo item text is the key to its variable; two variables with the same user string
		// keep only the last one.
		entry.setVariable(INcVariable.class.cast(m_VariableCombo.getData(m_VariableCombo.getText())));
		
		return entry;
	}

	/**
	 * Sets the netCDF entry.
	 *
	 * @param p_Entry
	 *            a netCDF entry
	 */
	@Override
	public void setEntry(final INcEntry p_Entry) {
		Preconditions.checkArgument(p_Entry != null, "Null not permitted for entry.");
		m_Entry = p_Entry;
		
		validate();
	}

	/**
	 * Sets the file path's text to the text box.
	 *
	 * @param p_FilePath
	 *            the path of the selected file
	 */
	@Override
	public void setFilePath(final String p_FilePath) {
		File file = new File(p_FilePath);
		// Shows only the name, e.g. "/data/a.tif" shows as "a.tif", and puts the cursor at the end
		// of the text.
		m_FileText.setText(file.getName());
		m_FileText.setSelection(file.getName().length());
		m_FileText.setData(file);
		
		validate();
	}

	/**
	 * Add a list of netCDF variables to the variable control.
	 *
	 * @param p_VariableChoices
	 *            a set of netCDF variables
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void setVariableChoices(final ImmutableSet<INcVariable> p_VariableChoices) {
		// Before the dialog area exists, the choices are only stored and then applied in
		// createDialogArea.
		if (m_VariableCombo != null) {

			List<INcVariable> variableChoices = Lists.<INcVariable>newArrayList(p_VariableChoices);
			
			List<String> items = Lists.transform(variableChoices, new Function<INcVariable, String>() {
				@Override
				public String apply(INcVariable p_Input) {
					return p_Input.toUserString();
				}
			});
			
			m_VariableCombo.setItems(items.toArray(new String[0]));
			
			for (int i = 0; i < items.size(); i++) {
				String item = items.get(i);
				INcVariable variable = variableChoices.get(i);
				m_VariableCombo.setData(item, variable);
			}
			
			// Match by user string; m_Entry's variable must not be null here.
			int selection = items.indexOf(m_Entry.getVariable().toUserString());
			
			// If the entry's variable is not among the choices, its data is still mapped, but the
			// last item is selected; with no items the index is -1 and nothing is selected.
			if (selection < 0) {
				INcVariable variable = m_Entry.getVariable();
				String item = variable.toUserString();
				m_VariableCombo.setData(item, variable);
				
				selection = items.size() - 1;
			}
			
			m_VariableCombo.select(selection);
		} else {
			m_Variables = p_VariableChoices;
		}
		
		validate();
	}

	/**
	 * Validate the input
	 */
	private void validate() {
		// OK is enabled only when a variable is picked and the file text is not empty. The null
		// checks come before the getSelectionIndex() and getText() calls, so the && short-circuit
		// avoids a NullPointerException until the widgets exist.
		Button m_OkButton = this.m_OkButton;
		
		boolean enable = true;
		enable = enable && (m_VariableCombo != null);
		enable = enable && (m_FileText != null);
		enable = enable && (m_VariableCombo.getSelectionIndex() >= 0);
		enable = enable && !m_FileText.getText().isEmpty();
		
		if (m_OkButton != null) {
			m_OkButton.setEnabled(enable);
		}
	}
}
