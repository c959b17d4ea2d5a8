package gov.pelvovio.jem.dataconverter.presenters;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.dataconverter.Activator;
import gov.pelvovio.jem.dataconverter.constants.RasterConstants;
import gov.pelvovio.jem.dataconverter.events.BatchVariablesViewEvent;
import gov.pelvovio.jem.dataconverter.events.EntryViewEvent;
import gov.pelvovio.jem.dataconverter.events.RasterViewEvent;
import gov.pelvovio.jem.dataconverter.events.TimeSeriesViewEvent;
import gov.pelvovio.jem.dataconverter.extension.ExtensionState;
import gov.pelvovio.jem.dataconverter.extension.ExtensionUtil;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcEntryModel;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.IRasterReader;
import gov.pelvovio.jem.dataconverter.models.IRasterToNetCDFModel;
import gov.pelvovio.jem.dataconverter.models.NcEntryModel;
import gov.pelvovio.jem.dataconverter.models.impl.NcEntry;
import gov.pelvovio.jem.dataconverter.models.impl.NcVariable;
import gov.pelvovio.jem.dataconverter.preferences.IPrefs;
import gov.pelvovio.jem.dataconverter.util.JobCompleteListener;
import gov.pelvovio.jem.dataconverter.util.RasterToNetCDFModelProcessor;
import gov.pelvovio.jem.dataconverter.util.Util;
import gov.pelvovio.jem.dataconverter.views.IBatchVariablesDialog;
import gov.pelvovio.jem.dataconverter.views.IEntriesDialog;
import gov.pelvovio.jem.dataconverter.views.IEntryDialog;
import gov.pelvovio.jem.dataconverter.views.IRasterToNetCDFView;
import gov.pelvovio.jem.dataconverter.views.ITimeSeriesDialog;
import gov.pelvovio.jem.dataconverter.views.IVariableDialog;
import gov.pelvovio.jem.dataconverter.views.impl.BatchVariablesDialog;
import gov.pelvovio.jem.dataconverter.views.impl.EntryDialog;
import gov.pelvovio.jem.dataconverter.views.impl.TimeSeriesDialog;
import gov.pelvovio.jem.dataconverter.views.impl.VariableDialog;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.ui.PlatformUI;

/**
 * Main application presenter
 */
public class RasterToNetCDFPresenter extends AbstractPresenter<IRasterToNetCDFModel, IRasterToNetCDFView> {

    /** date format for variable entries */
    private static final SimpleDateFormat s_DateFormat = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // The shared formatter is pinned to UTC so that formatting then parsing a date strips the
        // time of day on a UTC midnight, matching the UTC calendars used when stepping entry
        // dates.
        getDateFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Get date format for variable entries
     * @return entry date format
     */
    private static SimpleDateFormat getDateFormat() {
        // The returned SimpleDateFormat is a single shared instance and is not thread-safe, so
        // callers should use it only from the UI thread.
        return s_DateFormat;
    }

    /**
     * Get path of last used input directory from preference store
     * @return last used input directory
     */
    public static String getLastFilterPath() {
        // A null return lets file prompts open in their own default directory when no input
        // directory has been stored yet.
        if (PlatformUI.getPreferenceStore().contains(IPrefs.DATACONVERTER_LAST_FILTERPATH)) {
            return PlatformUI.getPreferenceStore().getString(
                    IPrefs.DATACONVERTER_LAST_FILTERPATH);
        }
        return null;
    }

    /**
     * Handles an APPLY_DATE_SELECTED event for batch import dialog
     * @param p_View source view
     */
    private static void handleBatchVariablesApplyDate(IBatchVariablesDialog p_View) {

        // get entries and apply default date to all of them
        ImmutableSet<INcEntry> entrySet = p_View.getEntries();
        // Every entry receives the same Date instance, so a later in-place change to that Date
        // object would show in all entries at once.
        Date defaultDate = p_View.getDate();
        for (INcEntry entry : entrySet) {
            entry.setDate(defaultDate);
        }

        // update view to show new dates
        p_View.setEntries(entrySet);

    }

    /**
     * Handles an APPLY_UNITS_SELECTED event for batch import dialog
     * @param p_View source view
     */
    private static void handleBatchVariablesApplyUnits(IBatchVariablesDialog p_View) {

        // get entries and apply default units to all of them
        ImmutableSet<INcEntry> entrySet = p_View.getEntries();
        // Units are set on each entry's variable, so entries that share one variable are all
        // changed through that one object.
        String defaultUnits = p_View.getUnits();
        for (INcEntry entry : entrySet) {
            entry.getVariable().setUnits(defaultUnits);
        }

        // update view to show new units
        p_View.setEntries(entrySet);

    }

    /**
     * Handles a BROWSE_SELECTED event for batch import dialog
     * @param p_View   source view
     * @return entries
     */
    private static ImmutableSet<INcEntry> handleBatchVariablesBrowse(IBatchVariablesDialog p_View) {

        // get input files to provide variables from user
        String[] paths = p_View.showMultiFilePrompt("Open File(s)",
                RasterConstants.INPUT_FILTER_NAMES.toArray(new String[0]),
                RasterConstants.INPUT_FILTER_EXTENSIONS.toArray(new String[0]), getLastFilterPath());
        // An empty array means the prompt was cancelled or nothing was chosen; the caller treats
        // the empty set as a signal not to open the dialog.
        if (paths.length == 0) {
            return ImmutableSet.of();
        }

        // save selected path
        setLastFilterPath(paths[0]);

        // create new entries
        Set<INcEntry> entrySet = Sets.newLinkedHashSet();

        // use default date/units
        Date defaultDate = new Date();
        // These fallbacks stay in effect if the view has no date or units yet and a
        // NullPointerException ends the block early.
        String defaultUnits = "";
        // The steps run in order, so the first statement that throws fixes the result: the
        // UTC-midnight today if the view throws, otherwise the view's own values.
        try {
            // strip time component if needed
            defaultDate = getDateFormat().parse(getDateFormat().format(new Date()));
            // This overwrites the stripped default, so the view's date wins whenever the view
            // supplies it.
            defaultDate = p_View.getDate();
            defaultUnits = p_View.getUnits();
        } catch (NullPointerException|ParseException ignore) { }

        // create entry for each new variable
        for (String path : paths) {
            INcVariable variable = new NcVariable();
            INcEntry entry = new NcEntry();

            File file = new File(path);
            // The extension is cut off to form the variable name, so "elev.tif" gives the name
            // "elev".
            String baseName = file.getName().replace("." + Files.getFileExtension(path), "");
            variable.setName(baseName);
            variable.setUnits(defaultUnits);
            entry.setVariable(variable);
            entry.setDate(defaultDate);
            entry.setFile(file);

            // A linked set keeps the entries in the order of the selected files, and each entry
            // has its own new variable.
            entrySet.add(entry);
        }

        // update view with entries from file paths
        ImmutableSet<INcEntry> entries = ImmutableSet.copyOf(entrySet);
        p_View.setEntries(entries);

        // return the new entries
        return entries;

    }

    /**
     * Handles a BROWSE_SELECTED event for entry dialog
     * @param p_View source view
     */
    private static void handleEntryBrowse(IEntryDialog p_View) {

        // get input file to provide a variable entry
        String path = p_View.showFilePrompt("Open File",
                SWT.OPEN, RasterConstants.INPUT_FILTER_NAMES.toArray(new String[0]),
                RasterConstants.INPUT_FILTER_EXTENSIONS.toArray(new String[0]), getLastFilterPath());
        // A cancelled prompt or a path that does not exist leaves the view's file path unchanged.
        if (Strings.isNullOrEmpty(path) || !new File(path).exists()) {
            return;
        }

        // save selected path
        setLastFilterPath(path);

        // update view with selected file path
        p_View.setFilePath(path);

    }

    /**
     * Handles an APPLY_DATE_SELECTED event for time series dialog
     * @param p_View source view
     */
    private static void handleTimeSeriesApplyDate(ITimeSeriesDialog p_View) {

        INcVariable variable = p_View.getVariable();
        ImmutableSet<INcEntry> entrySet = p_View.getEntries();
        Date startDate = p_View.getDateStart();

        // determine date incrementing
        int field = Util.getCalendarField(p_View.getDateIncrementUnit());
        // The increment is held to at least 1 so that a zero or negative value still moves the
        // date forward for every entry.
        int amount = Math.max(p_View.getDateIncrement(), 1);

        // start at start date and iterate through entries
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(startDate);
        // Dates are assigned in the set's iteration order, so the first entry gets the start date,
        // and with 2 days as the step the next ones get start+2, start+4 and so on.
        for (INcEntry entry : entrySet) {
            entry.setDate(cal.getTime());
            cal.add(field, amount);
        }

        // update view with new dates on entries
        p_View.setEntries(variable, ImmutableSet.copyOf(entrySet));

    }

    /**
     * Handles a BROWSE_SELECTED event for time series dialog
     * @param p_View   source view
     * @return entries
     */
    private static ImmutableSet<INcEntry> handleTimeSeriesBrowse(ITimeSeriesDialog p_View) {

        // get input files to provide a variable entries from user
        String[] paths = p_View.showMultiFilePrompt("Open File(s)",
                RasterConstants.INPUT_FILTER_NAMES.toArray(new String[0]),
                RasterConstants.INPUT_FILTER_EXTENSIONS.toArray(new String[0]), getLastFilterPath());
        if (paths.length == 0) {
            return ImmutableSet.of();
        }

        // save selected path
        setLastFilterPath(paths[0]);

        // create new/use variable
        INcVariable variable = new NcVariable();

        // use default date, increment
        Date startDate = new Date();
        // Without a usable view state, the defaults give one entry per day starting today.
        int field = Util.getCalendarField(NetcdfVarCreator.NcTimeStep.days);
        int amount = 1;
        // As in batch browse, the first call that throws fixes which defaults remain, so a null
        // from the view keeps the default for that field and all fields after it.
        try {
            // strip time component
            startDate = getDateFormat().parse(getDateFormat().format(new Date()));
            variable = p_View.getVariable();
            startDate = p_View.getDateStart();
            field = Util.getCalendarField(p_View.getDateIncrementUnit());
            amount = Math.max(p_View.getDateIncrement(), 1);
        } catch (NullPointerException|ParseException ignore) { }

        // create entries
        Set<INcEntry> entrySet = Sets.newTreeSet();

        // start at start date and iterate through entries
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(startDate);

        // create a new variable with a base name of the first file
        if (Strings.isNullOrEmpty(variable.getName())) {
            // Only an unnamed variable takes the first file's base name, so a name already typed
            // in the dialog is kept.
            File file = new File(paths[0]);
            String baseName = file.getName().replace("." + Files.getFileExtension(paths[0]), "");
            variable.setName(baseName);
        }

        // create entry for each input file
        for (String path : paths) {
            // All entries in a time series share one variable object and differ only in date and
            // file.
            INcEntry entry = new NcEntry();
            entry.setVariable(variable);
            entry.setDate(cal.getTime());
            entry.setFile(new File(path));

            entrySet.add(entry);
            cal.add(field, amount);
        }

        // update view with entries from file paths
        ImmutableSet<INcEntry> entries = ImmutableSet.copyOf(entrySet);
        p_View.setEntries(variable, entries);

        // return the new entries
        return entries;

    }

    /**
     * Sets path of last used input directory in preference store
     * @param p_FilePath path of input directory
     */
    public static void setLastFilterPath(String p_FilePath) {
        // For an existing file its parent directory is stored, so the next prompt opens in the
        // folder that contains it; any other path is stored unchanged.
        File file = new File(p_FilePath);
        if (file.isFile()) {
            PlatformUI.getPreferenceStore().setValue(
                    IPrefs.DATACONVERTER_LAST_FILTERPATH, file.getParent());
        }
        else {
            PlatformUI.getPreferenceStore().setValue(
                    IPrefs.DATACONVERTER_LAST_FILTERPATH, p_FilePath);
        }
    }

    /** flag for in-progress conversion job */
    private boolean m_IsRunning;
    private boolean m_IsResultSent;

    /**
     * Constructs RasterToCDF presenter instance
     * @param p_ModelCallable  model callable
     * @param p_ViewCallable   view callable
     * @throws Exception         model or view creation error
     */
    public RasterToNetCDFPresenter(Callable<IRasterToNetCDFModel> p_ModelCallable, Callable<IRasterToNetCDFView> p_ViewCallable) throws Exception {
        // The model and view are built by the superclass, so m_Model and m_View can only be used
        // after this call.
        super(p_ModelCallable, p_ViewCallable);

        // initialize table
        m_View.setEntriesTableData(NcEntryPresenterUtil.createVariableTableData(m_Model));

        // initialize view for random variable entry addition
        m_View.setAddEntryEnabled(true);

        // restore and update the view
        restorePreferences();
        // Stored preferences are restored before the view is updated, so the saved output path
        // appears at once.
        updateView();

        // flag initial state
        m_IsRunning = false;

        // update view for running in an extension
        initializeExtension();

    }

    /**
     * Adds a new variable entry
     * @param p_Entry            the entry
     * @param p_Errors             list of error messages for verification failures
     */
    protected boolean addEntry(INcEntry p_Entry, List<String> p_Errors) {

        // get variable, default to one from provided entry
        String variableName = p_Entry.getVariable().getName();
        // An existing model variable with the same name takes precedence, so that new entries are
        // checked against, and join, that variable.
        INcVariable variable = MoreObjects.firstNonNull(m_Model.getVariable(variableName), p_Entry.getVariable());

        // do a pre-check for entry errors
        boolean isValid = NcEntryPresenterUtil.addEntryPrecheck(p_Entry, variable, m_Model, p_Errors);
        // Only entries that pass the precheck reach the model; failure reasons are added to
        // p_Errors for the caller to display.
        if (isValid) {

            // update model with new entry
            m_Model.addVariableEntry(p_Entry);

        }

        // return validation result
        return isValid;

    }

    /**
     * Get all non-static variables
     * @return variables
     */
    protected ImmutableSet<INcVariable> getVariableChoices() {

        // Static variables are left out, so the user cannot add dated entries to them.
        return ImmutableSet.copyOf(Iterables.filter(m_Model.getVariables(), new Predicate<INcVariable>() {
            @Override
            public boolean apply(INcVariable p_Input) {
                return !p_Input.isStatic();
            }
        }));

    }

    /**
     * Handles adding entries from a batch dialog
     * @param p_View source view
     */
    private void handleAddBatchEntries(IEntriesDialog p_View) {

        // add the selected entries to the model
        ImmutableSet<INcEntry> entrySet = p_View.getEntries();
        // Every entry is tried, and the errors are gathered into one dialog instead of stopping at
        // the first failure.
        List<String> errors = Lists.newArrayList();
        for (INcEntry entry : entrySet) {
            addEntry(entry, errors);
        }

        // show each validation entry failure reasons in a dialog
        if (!errors.isEmpty()) {
            showErrorDialog("Errors encountered: \n - " +
                    Joiner.on("\n - ").join(errors));
        }

        // update view with model data
        updateView();

    }

    /**
     * Handles an OK_SELECTED event for batch import dialog
     * @param p_View   source view
     */
    private void handleBatchVariablesOk(IBatchVariablesDialog p_View) {

        // add entries from view to model
        handleAddBatchEntries(p_View);

    }

    /**
     * Handles a batch import dialog event
     * @param p_Event  the event
     * @param p_View   source view
     */
    private void handleBatchVariablesViewEvent(PropertyChangeEvent p_Event, IBatchVariablesDialog p_View) {

        // convert event to presenter-based view event
        BatchVariablesViewEvent event = null;
        // Property names that are not enum constants are logged at debug level and otherwise
        // ignored.
        try {
            event = BatchVariablesViewEvent.valueOf(p_Event.getPropertyName());
        }
        catch (IllegalArgumentException e) {
            log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()), e);
        }

        // handle event
        if (event != null) {
            switch (event) {
                case APPLY_DATE_SELECTED:
                    handleBatchVariablesApplyDate(p_View);
                    break;
                case APPLY_UNITS_SELECTED:
                    handleBatchVariablesApplyUnits(p_View);
                    break;
                case BROWSE_SELECTED:
                    handleBatchVariablesBrowse(p_View);
                    break;
                case OK_SELECTED:
                    handleBatchVariablesOk(p_View);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Handles a NEW_VARIABLE_SELECTED event for entry dialog
     * @param p_EntryDialog source view
     */
    private void handleEntryNewVariable(IEntryDialog p_EntryDialog) {

        // hide entry dialog during variable dialog.
        p_EntryDialog.setVisible(false);

        // new empty variable to configure
        INcVariable variable = showVariableDialog(null);

        // create new entry based on the new variable
        INcEntry entry = new NcEntry();

        // show entry dialog again
        p_EntryDialog.setVisible(true);

        // if the variable dialog was ok'd add the variable to the variable
        // choices and pre-select it in the entry dialog.
        if (variable != null) {
            // Validation failures and name clashes are reported to the user; the entry dialog
            // stays open with its earlier state.
            try {

                // make sure the variable is good
                variable.validateModel();

                // check model to see if we already have a variable of the new variable's name
                Preconditions.checkState(m_Model.getVariable(variable.getName()) == null,
                        "A variable with that name already exists.");

                // add the new variable to entries
                Set<INcVariable> choices = Sets.newTreeSet(getVariableChoices());
                // A sorted copy of the choices is made, so the new variable appears among them
                // without the model being changed yet.
                choices.add(variable);

                // restore entry dialog
                entry.setVariable(variable);
                p_EntryDialog.setEntry(entry);

                p_EntryDialog.setVariableChoices(ImmutableSet.copyOf(choices));
            }
            catch (Exception e) {
                log.error("Unable to add variable.", e);
                showErrorDialog("Unable to add variable. Cause: " + e.getMessage());
            }
        }

    }

    /**
     * Handles an OK_SELECTED event for entry dialog
     * @param p_View source view
     */
    private void handleEntryOk(IEntryDialog p_View) {

        // add entry to model from view
        INcEntry entry = p_View.getEntry();
        if (entry != null) {

            List<String> errors = Lists.newArrayList();
            // The boolean result is ignored here; the error list alone decides whether a message
            // is shown.
            addEntry(entry, errors);
            if (!errors.isEmpty()) {
                showErrorDialog("Errors encountered: \n - " +
                        Joiner.on("\n - ").join(errors));
            }

        }

    }

    /**
     * Handles an entry dialog event
     * @param p_Event  the event
     * @param p_View   source view
     */
    private void handleEntryViewEvent(PropertyChangeEvent p_Event, IEntryDialog p_View) {

        // convert event to presenter-based view event
        EntryViewEvent event = null;
        try {
            event = EntryViewEvent.valueOf(p_Event.getPropertyName());
        }
        catch (IllegalArgumentException e) {
            log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()), e);
        }

        // handle event
        if (event != null) {
            switch (event) {
                case BROWSE_SELECTED:
                    handleEntryBrowse(p_View);
                    break;
                case NEW_VARIABLE_SELECTED:
                    handleEntryNewVariable(p_View);
                    break;
                case OK_SELECTED:
                    handleEntryOk(p_View);
                    break;
                default:
                    break;
            }
        }

        // update view
        updateView();

    }

    /**
     * Handles a main application event
     * @param p_Event  the event
     */
    private void handleRasterViewEvent(PropertyChangeEvent p_Event) {

        // no dialogs shown while running
        if (m_IsRunning) {
            // While a conversion is running, every main-view event is refused, so the model cannot
            // change under the running job.
            showErrorDialog("Please wait for the conversion to complete before continuing.");
            return;
        }

        // convert event to presenter-based view event
        RasterViewEvent event = null;
        try {
            event = RasterViewEvent.valueOf(p_Event.getPropertyName());
        }
        catch (IllegalArgumentException e) {
            log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()), e);
        }

        // handle event (calling updateView() as necessary)
        if (event != null) {
            switch (event) {
                case BATCH_VARIABLES_SELECTED:
                    handleViewBatchVariables();
                    break;
                case TIME_SERIES_SELECTED:
                    handleViewTimeSeries();
                    break;
                case DELETE_SELECTED:
                    handleViewDeleteSelected();
                    break;
                case ENTRIES_SELECTED:
                    handleViewEntrySelected();
                    // A selection change only toggles the delete button, so the full view refresh
                    // is skipped.
                    return;
                case NEW_ENTRY_SELECTED:
                    Optional<INcVariable> variable = Optional.empty();
                    Optional<File> file = Optional.empty();
                    handleViewNewEntry(variable, file);
                    break;
                case OUTPUT_BROWSE_SELECTED:
                    handleViewOutputBrowseSelected();
                    break;
                case RUN_SELECTED:
                    handleViewRunSelected();
                    break;
                default:
                    log.warn(String.format("Unhandled event type: %s", event));
            }
        }

        // update the view
        updateView();

    }

    /**
     * Handles an OK_SELECTED event for time series dialog
     * @param p_View   source view
     */
    private void handleTimeSeriesOk(IEntriesDialog p_View) {

        // add entries from view to model
        handleAddBatchEntries(p_View);

    }

    /**
     * Handles a time series dialog event
     * @param p_Event  the event
     * @param p_View   source view
     */
    private void handleTimeSeriesViewEvent(PropertyChangeEvent p_Event, ITimeSeriesDialog p_View) {

        // convert event to presenter-based view event
        TimeSeriesViewEvent event = null;
        try {
            event = TimeSeriesViewEvent.valueOf(p_Event.getPropertyName());
        }
        catch (IllegalArgumentException e) {
            log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()), e);
        }

        // handle event
        if (event != null) {
            switch (event) {
                case APPLY_DATE_SELECTED:
                    handleTimeSeriesApplyDate(p_View);
                    break;
                case BROWSE_SELECTED:
                    handleTimeSeriesBrowse(p_View);
                    break;
                case OK_SELECTED:
                    handleTimeSeriesOk(p_View);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Handles a BATCH_VARIABLES_SELECTED event for main application
     */
    private void handleViewBatchVariables() {

        // get batch dialog
        final IBatchVariablesDialog dialog = new BatchVariablesDialog(m_View.getShell(), "Batch Variable Import");

        // setup and show the batch dialog
        dialog.setEntriesTableData(NcEntryPresenterUtil.createBatchTableData(new NcEntryModel() {
            @Override
            public ImmutableSet<INcEntry> getEntries() {
                // This anonymous model goes through the dialog, so the table reads and writes the
                // dialog's entries rather than the main model.
                return dialog.getEntries();
            }
            @Override
            public void setEntries(ImmutableSet<INcEntry> p_Entries) {
                dialog.setEntries(p_Entries);
            }
        }));

        // The file prompt is shown before the dialog opens; cancelling it means the dialog never
        // opens.
        ImmutableSet<INcEntry> entries = handleBatchVariablesBrowse(dialog);

        // no-op if no entries are selected
        if (entries.isEmpty()) {
            return;
        }

        // The listener is added only while the dialog is open and blocking, so its events reach
        // propertyChange and the listener is removed once it closes.
        dialog.setBlockOnOpen(true);
        dialog.addPropertyChangeListener(this);
        dialog.open();
        dialog.removePropertyChangeListener(this);

    }

    /**
     * Handles a DELETE_SELECTED event for main application
     */
    private void handleViewDeleteSelected() {

        // remove selected entries from model
        ImmutableSet<INcEntry> selections = m_View.getSelectedEntries();
        for (INcEntry entry : selections) {
            m_Model.removeVariableEntry(entry);
        }

    }

    /**
     * Handles an ENTRIES_SELECTED event for main application
     */
    private void handleViewEntrySelected() {

        // enable the delete entries button if any entries are selected
        ImmutableSet<INcEntry> selections = m_View.getSelectedEntries();
        m_View.setDeleteEnabled(!selections.isEmpty());

    }

    /**
     * Handles the case where the user wants to add a new variable entry
     * @param p_InitialVariable  optional initial variable of entry.
     * @param p_InitialFilePath  optional initial file path of entry.
     */
    private void handleViewNewEntry(Optional<INcVariable> p_InitialVariable, Optional<File> p_InitialFilePath) {

        // see if an entry is selected.
        ImmutableSet<INcEntry> selections = m_View.getSelectedEntries();
        INcVariable variable = null;

        // the non-static variables are the choices.
        Set<INcVariable> variableChoices = Sets.newTreeSet(getVariableChoices());

        // if we only have one dated selection use its variable as the
        // default.
        if (selections.size() == 1 && selections.iterator().next().getDate() != null) {
            // A single dated selection supplies the default variable; undated (static) entries do
            // not.
            variable = selections.iterator().next().getVariable();
        }

        // create new entry
        INcEntry dialogEntry = new NcEntry();

        // initialize entry file if provided
        if (p_InitialFilePath.isPresent()) {
            dialogEntry.setFile(p_InitialFilePath.get());
        }

        // if we got a variable then we can use it as a starting point.
        // otherwise either pick the first variable or a blank variable.
        if (variable != null) {

            // start one day after the variable's last entry
            Date date = variable.getEntries().last().getDate();
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTime(date);
            // Milliseconds are cleared, and the date then moves one UTC day ahead, so an entry on
            // 2000-01-05 leads to a default of 2000-01-06.
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            date = cal.getTime();
            dialogEntry.setDate(date);

        }
        else if (!variableChoices.isEmpty()) {
            // With no usable selection, the first choice in sort order becomes the default.
            variable = variableChoices.iterator().next();
        }
        else {
            variable = new NcVariable();
        }

        // an initial variable overrides the default and must be among the
        // choices for the entry dialog.
        if (p_InitialVariable.isPresent()) {
            // The initial variable goes into the choices so that the dialog can show it as
            // selected even when the model does not have it.
            variable = p_InitialVariable.get();
            variableChoices.add(p_InitialVariable.get());
        }
        dialogEntry.setVariable(variable);

        // get entry dialog
        IEntryDialog dialog = new EntryDialog(m_View.getShell(), "New Entry for Variable");

        // setup and show the entry dialog
        dialog.setBlockOnOpen(true);
        dialog.setEntry(dialogEntry);
        dialog.setVariableChoices(ImmutableSet.copyOf(variableChoices));
        dialog.addPropertyChangeListener(this);
        dialog.open();
        dialog.removePropertyChangeListener(this);

    }

    /**
     * Handles an OUTPUT_BROWSE_SELECTED event for main application
     */
    private void handleViewOutputBrowseSelected() {

        // get the path
        String filePath = m_View.showFilePrompt("Choose Output NetCDF", SWT.SAVE,
                new String[] {"NetCDF Data File (*.nc)"}, new String[] {"*.nc"},
                getLastFilterPath());
        // A null path means the save prompt was cancelled, and the current output path stays.
        if (filePath != null) {
            m_Model.setOutputPath(filePath);
            setLastFilterPath(filePath);
        }

    }

    /**
     * Handles a RUN_SELECTED event for main application
     */
    private void handleViewRunSelected() {

        // clear cache
        resetModelCache();

        // the view output file path goes to the model during validation, which reports a missing one
        final String outputPath = m_View.getOutputPath();

        // Create validation job; start a job immediately if successful
        Job validationJob = new Job("Validating input files.") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {

                // indicate that validation is processing
                monitor.beginTask("Validating input files.", IProgressMonitor.UNKNOWN);

                try {

                    // perform validation
                    m_Model.setOutputPath(outputPath);
                    m_Model.validateModel();

                }
                catch (Exception e) {
                    // A validation exception becomes a WARNING status instead of ERROR; the
                    // completion listener then decides whether conversion starts.
                    String message = "Validation step failed: " + e.getMessage();
                    log.warn(message, e);
                    return new Status(IStatus.WARNING, Activator.PLUGIN_ID, message);
                }

                // check for cancellation
                if (monitor.isCanceled()) {
                    return new Status(IStatus.CANCEL, Activator.PLUGIN_ID, "Validation step was cancelled.");
                }

                // successful
                return Status.OK_STATUS;

            }
        };

        // show the job's progress to the user
        validationJob.setUser(true);

        // give validation a short-job priority
        validationJob.setPriority(Job.SHORT);

        // start the conversion once validation completes
        validationJob.addJobChangeListener(new JobCompleteListener() {
            @Override
            public void completedNormal(IStatus status) {

                // save preferences
                savePreferences();

                // can we start conversion?
                RasterToNetCDFModelProcessor processor = null;
                try {
                    processor = new RasterToNetCDFModelProcessor(m_Model);
                } catch (Exception e) {
                    String message = "Unable to start conversion.";
                    log.error("Unable to start conversion.", e);
                    showErrorDialog(String.format("%s %s", message, e.getMessage()));
                    return;
                }

                // attach listener for given status
                processor.addJobChangeListener(new JobCompleteListener() {
                    @Override
                    public void completedNormal(IStatus status) {
                        // The running flag is cleared on either outcome of the job, so the main
                        // view accepts events again.
                        m_IsRunning = false;

                        if (ExtensionState.isExtension()) {
                            m_IsResultSent = true;
                            ExtensionUtil.getResultListener().accept(
                                    Arrays.asList(m_Model.getOutputPath()) );
                        } else {
                            showInfoDialog("Complete", "Conversion complete. File saved to " + m_Model.getOutputPath());
                        }
                    }
                    @Override
                    public void terminated(IStatus p_Status) {
                        m_IsRunning = false;

                        // Display an error message if the job did not end with ERROR status and an error message exists
                        if (!p_Status.matches(IStatus.ERROR) && !Strings.isNullOrEmpty(p_Status.getMessage())) {
                            showErrorDialog(p_Status.getMessage());
                        }

                        if (ExtensionState.isExtension()) {
                            ExtensionUtil.getResultListener().accept(
                                    Arrays.<String> asList() );
                        }
                    }
                });

                // show the job's progress to the user
                processor.setUser(true);
                // The job is its own scheduling rule, so it does not run alongside other jobs that
                // use the same rule.
                processor.setRule(processor);
                processor.schedule();

                // The flag is set after scheduling; if the job finishes before this line runs, the
                // flag stays true until some later reset.
                m_IsRunning = true;

            }

            @Override
            public void terminated(IStatus p_Status) {
                showErrorDialog(p_Status.getMessage());
            }
        });

        // start it (do this after the above listener so events aren't missed)
        validationJob.schedule();

    }

    /**
     * Handles a TIME_SERIES_SELECTED event for main application
     */
    private void handleViewTimeSeries() {

        // get time series dialog
        final ITimeSeriesDialog dialog = new TimeSeriesDialog(m_View.getShell(), "Time Series Import");

        // setup and show the time series dialog
        dialog.setEntriesTableData(NcEntryPresenterUtil.createTimeSeriesTableData());

        ImmutableSet<INcEntry> entries = handleTimeSeriesBrowse(dialog);

        // no-op if no entries are selected
        if (entries.isEmpty()) {
            return;
        }

        dialog.setBlockOnOpen(true);
        dialog.addPropertyChangeListener(this);
        dialog.open();
        dialog.removePropertyChangeListener(this);

    }

    /**
     * Configure for running in an extension
     */
    private void initializeExtension() {
        if (!ExtensionState.isExtension())
            return;

        List<String> startPaths = ExtensionUtil.getStartPaths();
        // Start paths are cleared after being read, so a presenter created later does not load
        // them a second time.
        ExtensionUtil.setStartPaths(null); // clear start paths

        // Pre-populate entry table
        if (startPaths.size()==1) {
            Optional<INcVariable> variable = Optional.of(new NcVariable());
            Optional<File> file = Optional.of(new File(startPaths.get(0)) );

            String path = file.get().getAbsolutePath();
            // The output defaults to the input path with ".nc" in place of its extension, so
            // "/d/elev.tif" gives "/d/elev.nc".
            String outputPath = path.replace("."+Files.getFileExtension(path),".nc");

            String baseName = file.get().getName().replace("." + Files.getFileExtension(path), "");
            // For paths ending in "adf" the parent directory names both the variable and the
            // output file, so "/d/grid/hdr.adf" gives the variable "grid" and the output
            // "/d/grid.nc".
            if (path.toLowerCase().endsWith("adf")) {
                baseName = file.get().getParentFile().getName();
                outputPath = file.get().getParentFile().getAbsolutePath()+".nc";
            }
            variable.get().setName(baseName);
            m_Model.setOutputPath(outputPath);

            handleViewNewEntry(variable, file);
        } else { // nothing additional to do
            startPaths.size();
        }

        // closing the viewer sends an empty result list, unless a successful result was sent
        ((IRasterToNetCDFView) m_View).getShell().addShellListener(new ShellAdapter() {
            @Override public void shellClosed(ShellEvent p_Event) {
                if (!m_IsResultSent) {
                    ExtensionUtil.getResultListener().accept(Arrays.<String> asList());
                }
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_Event) {

        // no-op for unused sources
        Object source = p_Event.getSource();

        // dispatch appropriate handler
        if (source.equals(m_View)) {
            // The main view is tested first; dialogs are told apart by their interface, and
            // sources that match none are ignored.
            handleRasterViewEvent(p_Event);
        }
        else if (source instanceof IBatchVariablesDialog) {
            handleBatchVariablesViewEvent(p_Event, IBatchVariablesDialog.class.cast(p_Event.getSource()));

        }
        else if (source instanceof ITimeSeriesDialog) {
            handleTimeSeriesViewEvent(p_Event, ITimeSeriesDialog.class.cast(p_Event.getSource()));

        }
        else if (source instanceof IEntryDialog) {
            handleEntryViewEvent(p_Event, IEntryDialog.class.cast(p_Event.getSource()));

        }

    }

    /**
     * Resets/clears the reader cache and closes the cached readers
     */
    private void resetModelCache() {

        // close readers
        Cache<File, IRasterReader> readerCache = m_Model.getReaderCache();
        // Readers are closed before invalidation, since invalidating only drops the references.
        for (IRasterReader reader : readerCache.asMap().values()) {
            reader.close();
        }

        // invalidate and clean up cache
        readerCache.invalidateAll();
        readerCache.cleanUp();

    }

    /**
     * Restores the model data from the preferences.
     */
    public void restorePreferences() {
        IPreferenceStore store = PlatformUI.getPreferenceStore();
        if (store.contains(IPrefs.RASTER_OUTPUT_FILE_ID)) {
            String path = store.getString(IPrefs.RASTER_OUTPUT_FILE_ID);
            // The stored output path is restored only when its parent directory still exists.
            if (new File(path).getParentFile().exists()) {
                m_Model.setOutputPath(store.getString(IPrefs.RASTER_OUTPUT_FILE_ID));
            }
        }

    }

    /**
     * Saves the model data to the preferences. Assumes that the model data is
     * valid.
     */
    protected void savePreferences() {
        IPreferenceStore store = PlatformUI.getPreferenceStore();
        store.setValue(IPrefs.RASTER_OUTPUT_FILE_ID, m_Model.getOutputPath());

    }

    /**
     * Opens a blocking add or edit dialog; it returns the dialog's variable on OK and null on
     * cancel or close.
     */
    private INcVariable showVariableDialog(INcVariable p_Variable) {

        // See if this is an add or edit
        boolean isEdit = (p_Variable != null);

        // get the dialog
        IVariableDialog dialog = new VariableDialog(m_View.getShell(), String.format("%s Variable", isEdit ? "Edit" : "Add"));

        // setup and show the dialog
        dialog.setBlockOnOpen(true);
        dialog.setVariable(p_Variable);
        int code = dialog.open();

        // return a new/edited variable (if there is one)
        if (code == Window.OK) {
            return dialog.getVariable();
        }

        // otherwise no variable
        return null;

    }

    /**
     * Updates the view based on  the models current state.
     */
    protected void updateView() {
        // assume run is enabled
        Boolean runEnabled = true;

        // Check the validity of the model and update the panel as necessary.
        try {
            // Each check sets runEnabled to false on its own, and both still run, so the view
            // always gets the path and the entries refreshed.
            String outputFilePath = m_Model.getOutputPath();
            Preconditions.checkState(!Strings.isNullOrEmpty(outputFilePath), "No output file path specified.");
            m_View.setOutputPath(outputFilePath);

        }
        catch (Exception e) {
            log.info("Run disabled: " + e.getMessage());
            runEnabled = false;

        }

        try {

            ImmutableSet<INcVariable> variables = m_Model.getVariables();
            m_View.setEntries(variables);

            // The entries table is updated before the empty check, so an empty model still clears
            // the table.
            Preconditions.checkState(!variables.isEmpty(), "No variables defined.");
        }
        catch (Exception e) {
            log.info("Run disabled: " + e.getMessage());
            runEnabled = false;

        }

        // apply run button state to view
        m_View.setRunEnabled(runEnabled);

    }
}
