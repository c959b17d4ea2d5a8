package gov.pelvovio.jem.dataconverter.views.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.dataconverter.Activator;
import gov.pelvovio.jem.dataconverter.events.RasterViewEvent;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.views.IRasterToNetCDFView;
import gov.pelvovio.jem.internal.view.classes.AbstractViewPart;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The main view to display and handle table of netCDF entries.
 */
public class RasterToNetCDFView extends AbstractViewPart implements IRasterToNetCDFView {

	/** The view's ID. */
	public static final String ID = RasterToNetCDFView.class.getName().toLowerCase();

	/** A button to add variables in batch. */
	private Button m_BatchVariablesButton;

	/** A composite that contains button controls. */
	private Composite m_ButtonsComposite;

	/** A button to delete the selected rows. */
	private Button m_DeleteButton;

	/** A container for the entries table. */
	private Composite m_EntriesComposite;

	/** The entries table viewer widget. */
	private TableViewer m_EntriesTableViewer;

	/** The entries table viewer data. */
	private ITableViewerData<INcEntry> m_EntriesTableViewerData;

	/**
	 * A listener for UI controls.
	 */
	private final SelectionListener m_SelectionListener;

	/** A composite that contains all the other controls in the view. */
	private Composite m_MainComposite;

	/** A button to add a row. */
	private Button m_NewEntryButton;

	/** A button to select the output file. */
	private Button m_OutputPathBrowseButton;

	/** A label for the output file location. */
	private Label m_OutputPathLabel;

	/** The output file location path. */
	private Text m_OutputPathText;

	/** A button to run the conversion. */
	private Button m_RunButton;

	/** A button to add a series of rows by date. */
	private Button m_TimeSeriesButton;

	/**
	 * RasterToNetCDF constructor.
	 */
	public RasterToNetCDFView() {
		// An empty column set is used until setEntriesTableData supplies real columns.
		m_EntriesTableViewerData = new AbstractTableViewerData<INcEntry>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public ImmutableList<ITableViewerColumnData<INcEntry>> getColumnData() {
				return ImmutableList.of();
			}
		};

		// Forwards every button click; each button's "PROPERTY_NAME" data names the event.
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
	protected void addListeners() {
		m_BatchVariablesButton.setData("PROPERTY_NAME", RasterViewEvent.BATCH_VARIABLES_SELECTED);
		m_TimeSeriesButton.setData("PROPERTY_NAME", RasterViewEvent.TIME_SERIES_SELECTED);
		m_NewEntryButton.setData("PROPERTY_NAME", RasterViewEvent.NEW_ENTRY_SELECTED);
		m_DeleteButton.setData("PROPERTY_NAME", RasterViewEvent.DELETE_SELECTED);
		m_OutputPathBrowseButton.setData("PROPERTY_NAME", RasterViewEvent.OUTPUT_BROWSE_SELECTED);
		m_RunButton.setData("PROPERTY_NAME", RasterViewEvent.RUN_SELECTED);

		m_BatchVariablesButton.addSelectionListener(m_SelectionListener);
		m_TimeSeriesButton.addSelectionListener(m_SelectionListener);
		m_NewEntryButton.addSelectionListener(m_SelectionListener);
		m_DeleteButton.addSelectionListener(m_SelectionListener);
		m_OutputPathBrowseButton.addSelectionListener(m_SelectionListener);
		m_RunButton.addSelectionListener(m_SelectionListener);

		addListenerToTable();
	}

	/**
	 * Adds the selection listener to the table.
	 */
	protected void addListenerToTable() {
		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void selectionChanged(SelectionChangedEvent p_Event) {
				// Fires only for the current viewer, since the table can be rebuilt in
				// setEntriesTableData.
				Object s = p_Event.getSource();

				if (Objects.equal(s, m_EntriesTableViewer)) {
					// Fires the event with the event constant's String.valueOf text as its name.
					firePropertyChange(String.valueOf(RasterViewEvent.ENTRIES_SELECTED));
				}
			}
		};

		m_EntriesTableViewer.addSelectionChangedListener(selectionChangedListener);
	}

	/**
	 * Creates the view's UI controls.
	 *
	 * @param p_Parent
	 *            parent component.
	 */
	@Override
	public void createPartControl(final Composite p_Parent) {
		m_MainComposite = new Composite(p_Parent, SWT.NONE);
		m_MainComposite.setLayout(new GridLayout(3, false));

		m_ButtonsComposite = new Composite(m_MainComposite, SWT.NONE);
		GridLayout gl_m_ButtonsComposite = new GridLayout(4, false);
		gl_m_ButtonsComposite.marginWidth = 0;
		gl_m_ButtonsComposite.marginHeight = 0;
		m_ButtonsComposite.setLayout(gl_m_ButtonsComposite);
		// Spans all 3 columns of the main grid so the button row sits above the table, aligned to
		// the right.
		m_ButtonsComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 3, 1));

		m_BatchVariablesButton = new Button(m_ButtonsComposite, SWT.NONE);
		m_BatchVariablesButton.setText("&Batch Variables");
		m_BatchVariablesButton.setImage(Activator.ICON_ADD_MULTIPLE.createImage());

		m_TimeSeriesButton = new Button(m_ButtonsComposite, SWT.NONE);
		m_TimeSeriesButton.setText("&Time Series");
		m_TimeSeriesButton.setImage(Activator.ICON_ADD_TIME_SERIES.createImage());

		m_NewEntryButton = new Button(m_ButtonsComposite, SWT.NONE);
		m_NewEntryButton.setText("&Entry");
		// Entry and Delete begin disabled; the setters below turn them on.
		m_NewEntryButton.setEnabled(false);
		m_NewEntryButton.setImage(Activator.ICON_ADD_FILE.createImage());

		m_DeleteButton = new Button(m_ButtonsComposite, SWT.NONE);
		m_DeleteButton.setText("&Delete");
		m_DeleteButton.setEnabled(false);
		m_DeleteButton.setImage(Activator.ICON_DELETE.createImage());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		m_EntriesComposite = new Composite(m_MainComposite, SWT.NONE);
		m_EntriesComposite.setLayoutData(gd);
		m_EntriesComposite.setLayout(new GridLayout(1, true));

		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		m_EntriesTableViewer = TableViewerUtil.createTableViewer(m_EntriesComposite,
				SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION, gd, m_EntriesTableViewerData);

		m_OutputPathLabel = new Label(m_MainComposite, SWT.NONE);
		GridData layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		m_OutputPathLabel.setLayoutData(layoutData);
		m_OutputPathLabel.setText("Output File:");

		m_OutputPathText = new Text(m_MainComposite, SWT.BORDER);
		m_OutputPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		m_OutputPathBrowseButton = new Button(m_MainComposite, SWT.NONE);
		m_OutputPathBrowseButton.setText("&B&rowse...");
		m_OutputPathBrowseButton.setImage(Activator.ICON_FOLDER.createImage());

		// Two empty labels fill the first two grid cells, so Convert lands in the third column
		// under Browse.
		new Label(m_MainComposite, SWT.NONE);
		new Label(m_MainComposite, SWT.NONE);

		m_RunButton = new Button(m_MainComposite, SWT.NONE);
		m_RunButton.setText("&Convert");
		m_RunButton.setImage(Activator.ICON_RUN.createImage());

		// A width hint of 16 + 61 = 77 pixels is passed with each button group so buttons in the
		// same group line up at an equal width.
		int imageWidth = 16;

		layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		layoutData.widthHint = ViewUtil.computeMaxWidth(imageWidth + 61, new Button[] { m_BatchVariablesButton,
				m_TimeSeriesButton });
		m_BatchVariablesButton.setLayoutData(layoutData);
		m_TimeSeriesButton.setLayoutData(layoutData);

		layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		layoutData.widthHint = ViewUtil.computeMaxWidth(imageWidth + 61, new Button[] { m_NewEntryButton,
				m_DeleteButton, m_OutputPathBrowseButton, m_RunButton });
		m_NewEntryButton.setLayoutData(layoutData);
		m_DeleteButton.setLayoutData(layoutData);
		m_OutputPathBrowseButton.setLayoutData(layoutData);
		m_RunButton.setLayoutData(layoutData);

		addListeners();
	}

	/**
	 * Returns the output path to save the converted netCDF.
	 *
	 * @return output path to save the converted netCDF
	 */
	@Override
	public String getOutputPath() {
		return m_OutputPathText.getText();
	}

	/**
	 * Returns the selected entry's rows.
	 *
	 * @return the selected entry's rows
	 */
	@Override
	public ImmutableSet<INcEntry> getSelectedEntries() {
		IStructuredSelection sselection = (IStructuredSelection) m_EntriesTableViewer.getSelection();

		// A tree set sorts the entries and removes duplicates, so INcEntry must be comparable, or
		// a ClassCastException follows.
		Set<INcEntry> entries = Sets.newTreeSet();

		for (Object selection : sselection.toArray()) {
			entries.add((INcEntry) selection);
		}

		return ImmutableSet.copyOf(entries);
	}

	/**
	 * Indicates the add entry button is enabled.
	 *
	 * @param p_Enabled
	 *            whether the add entry button is enabled
	 */
	@Override
	public void setAddEntryEnabled(boolean p_Enabled) {
		m_NewEntryButton.setEnabled(p_Enabled);
	}

	/**
	 * Indicates the add time series button is enabled.
	 *
	 * @param p_Enabled
	 *            whether the add time series button is enabled
	 */
	@Override
	public void setAddTimeSeriesEnabled(boolean p_Enabled) {
		m_TimeSeriesButton.setEnabled(p_Enabled);
	}

	/**
	 * Indicates the batch add button is enabled.
	 *
	 * @param p_Enabled
	 *            whether the batch add button is enabled
	 */
	@Override
	public void setBatchAddVariablesEnabled(boolean p_Enabled) {
		m_BatchVariablesButton.setEnabled(p_Enabled);
	}

	/**
	 * Indicates the delete button is enabled.
	 *
	 * @param p_Enabled
	 *            whether the delete button is enabled
	 */
	@Override
	public void setDeleteEnabled(boolean p_Enabled) {
		m_DeleteButton.setEnabled(p_Enabled);
	}

	/**
	 * Sets the entries of all the given variables to the table.
	 *
	 * @param p_Variables
	 *            the set of netCDF variables
	 */
	@Override
	public void setEntries(final ImmutableSet<INcVariable> p_Variables) {
		Preconditions.checkArgument(p_Variables != null, "Variables cannot be null.");

		// An entry shared by several variables appears once; rows come out in the entries' natural
		// order.
		Set<INcEntry> entries = Sets.newTreeSet();

		for (INcVariable variable : p_Variables) {
			entries.addAll(variable.getEntries());
		}

		// An empty variable set clears the table.
		m_EntriesTableViewer.setInput(entries.toArray());
	}

	/**
	 * Sets the data set for the entries table.
	 *
	 * @param p_TableData
	 *            the data set for the entries table
	 */
	@Override
	public void setEntriesTableData(final ITableViewerData<INcEntry> p_TableData) {
		// A null argument keeps the previous table data but still rebuilds the table.
		m_EntriesTableViewerData = MoreObjects.firstNonNull(p_TableData, m_EntriesTableViewerData);

		// Only the old table is disposed and a new viewer is built in its place, so its listener
		// has to be added again, and any earlier input and selection are not carried over.
		m_EntriesTableViewer.getTable().dispose();

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		m_EntriesTableViewer = TableViewerUtil.createTableViewer(m_EntriesComposite,
				SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION, gd, m_EntriesTableViewerData);

		addListenerToTable();
	}

	/**
	 * Sets the focus.
	 */
	@Override
	public void setFocus() {
		m_BatchVariablesButton.setFocus();
	}

	/**
	 * Sets the output path for the converted netCDF.
	 *
	 * @param p_Path
	 *            the output path for the converted netCDF
	 */
	@Override
	public void setOutputPath(String p_Path) {
		Preconditions.checkArgument(p_Path != null, "Path cannot be null.");

		m_OutputPathText.setText(p_Path);

		// For "out.nc" (length 6) the cursor goes to 5, one before the end; an empty path is left
		// as it is.
		if (!Strings.isNullOrEmpty(p_Path)) {
			m_OutputPathText.setSelection(p_Path.length() - 1);
		}
	}

	/**
	 * Indicates the run button is enabled.
	 *
	 * @param p_Enabled
	 *            whether the run button is enabled
	 */
	@Override
	public void setRunEnabled(Boolean p_Enabled) {
		m_RunButton.setEnabled(p_Enabled);
	}
}
