/*
 * Builds a resizable OK/Cancel dialog where the user names a variable, gives its units, sets a
 * start date with a step count and unit, and sees a table of entries. setEntries may be called
 * before the dialog opens: it buffers the entries and variable, and createDialogArea replays them
 * once the table viewer exists. The Browse and Apply to All buttons, and OK, are passed on through
 * fireWidgetPropertyChange and firePropertyChange with TimeSeriesViewEvent values, and the values
 * are read back through the getters. setEntriesTableData only shapes the table if called before
 * the dialog area is built.
 */
package gov.pelvovio.jem.dataconverter.views.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.dataconverter.Activator;
import gov.pelvovio.jem.dataconverter.constants.Constants;
import gov.pelvovio.jem.dataconverter.events.TimeSeriesViewEvent;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.impl.NcVariable;
import gov.pelvovio.jem.dataconverter.util.Util;
import gov.pelvovio.jem.dataconverter.views.ITimeSeriesDialog;
import gov.pelvovio.jem.internal.view.classes.AbstractJFaceDialog;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class TimeSeriesDialog extends AbstractJFaceDialog implements ITimeSeriesDialog
{
    private Composite m_Container;
    private Button m_DateApplyToAllButton;
    private Composite m_DateComposite;
    private Combo m_DateIncrementCombo;
    private Spinner m_DateIncrementSpinner;
    private DateTime m_DateStartDateTime;
    private Label m_DateStartLabel;
    private TableViewer m_EntriesTableViewer;
    private ITableViewerData<INcEntry> m_EntriesTableViewerData;
    private Button m_FilesBrowseButton;
    private Label m_FilesLabel;

    private Label m_IncrementLabel;

    /**
     * Buffers entries handed to setEntries before the table viewer exists. A TreeSet with no
     * comparator keeps them in natural order, so each INcEntry must be Comparable, and entries
     * that compare equal collapse into one.
     */
    private final Set<INcEntry> m_InitialEntries = Sets.newTreeSet();
    /**
     * Must be given through setEntries before the dialog opens, because createDialogArea replays
     * it and setEntries then reads its name and units.
     */
    private INcVariable m_InitialVariable;

    /**
     * Shared by both buttons. Which button fired is told by the "PROPERTY_NAME" data that
     * addListeners sets on each one before attaching this listener.
     */
    private final SelectionListener m_SelectionListener = new SelectionAdapter()
    {
        @Override
        public void widgetSelected(SelectionEvent p_Event)
        {
            fireWidgetPropertyChange(p_Event);
        }
    };

    private Composite m_UnitsComposite;
    private Label m_UnitsLabel;

    private Text m_UnitsText;
    private Label m_VariableNameLabel;
    private Text m_VariableNameText;

    public TimeSeriesDialog(final Shell p_Parent, final String p_Title)
    {
        super(p_Parent, p_Title);

        // Default table data with no columns. It is used unless setEntriesTableData replaces it
        // before createDialogArea builds the viewer.
        m_EntriesTableViewerData = new AbstractTableViewerData<INcEntry>()
        {
            @Override
            public ImmutableList<ITableViewerColumnData<INcEntry>> getColumnData()
            {
                return ImmutableList.of();
            }
        };
    }

    /**
     * Runs from createDialogArea after every widget exists, since it dereferences the buttons and
     * the table viewer.
     */
    protected void addListeners()
    {
        m_FilesBrowseButton.setData("PROPERTY_NAME", TimeSeriesViewEvent.BROWSE_SELECTED); //$NON-NLS-1$
        m_DateApplyToAllButton.setData("PROPERTY_NAME", TimeSeriesViewEvent.APPLY_DATE_SELECTED); //$NON-NLS-1$

        m_FilesBrowseButton.addSelectionListener(m_SelectionListener);
        m_DateApplyToAllButton.addSelectionListener(m_SelectionListener);

        ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(final SelectionChangedEvent p_Event)
            {
                Object source = p_Event.getSource();

                Objects.equal(source, m_EntriesTableViewer);
            }
        };

        m_EntriesTableViewer.addSelectionChangedListener(selectionChangedListener);
    }

    @Override
    protected Dialog createDialog()
    {

        // Widgets are created only when this JFace dialog builds its area, so every widget field
        // stays null until then.
        return new Dialog(m_Parent)
        {
            @Override
            protected void createButtonsForButtonBar(Composite parent)
            {
                createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            }

            @Override
            protected Control createDialogArea(final Composite p_Parent)
            {
                p_Parent.getShell().setText(m_Title);

                m_Container = (Composite) super.createDialogArea(p_Parent);

                // Two columns: right-aligned labels on the left, input controls on the right.
                m_Container.setLayout(new GridLayout(2, false));

                m_FilesLabel = new Label(m_Container, SWT.NONE);
                m_FilesLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                m_FilesLabel.setText("Files: "); //$NON-NLS-1$

                m_FilesBrowseButton = new Button(m_Container, SWT.NONE);
                m_FilesBrowseButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                m_FilesBrowseButton.setText("&Browse..."); //$NON-NLS-1$
                m_FilesBrowseButton.setImage(Activator.ICON_FOLDER.createImage());

                m_VariableNameLabel = new Label(m_Container, SWT.NONE);
                m_VariableNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                m_VariableNameLabel.setText("Variable: "); //$NON-NLS-1$

                m_VariableNameText = new Text(m_Container, SWT.BORDER);
                m_VariableNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

                m_UnitsLabel = new Label(m_Container, SWT.NONE);
                m_UnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                m_UnitsLabel.setText("Units: "); //$NON-NLS-1$

                m_UnitsComposite = new Composite(m_Container, SWT.NONE);
                m_UnitsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                // Zero margins let the units field line up with the variable field above it, even
                // though it sits inside a nested composite.
                GridLayout gl_m_UnitsComposite = new GridLayout(1, false);
                gl_m_UnitsComposite.marginHeight = 0;
                gl_m_UnitsComposite.marginWidth = 0;
                m_UnitsComposite.setLayout(gl_m_UnitsComposite);

                m_UnitsText = new Text(m_UnitsComposite, SWT.BORDER);
                m_UnitsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

                m_DateStartLabel = new Label(m_Container, SWT.NONE);
                m_DateStartLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                m_DateStartLabel.setText("Start Date: "); //$NON-NLS-1$

                m_DateComposite = new Composite(m_Container, SWT.NONE);
                m_DateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                // Five columns hold the date picker, the "increment by" label, the spinner, the
                // unit combo and the Apply button on one row.
                GridLayout gl_m_DateStartComposite = new GridLayout(5, false);
                gl_m_DateStartComposite.marginWidth = 0;
                gl_m_DateStartComposite.marginHeight = 0;
                m_DateComposite.setLayout(gl_m_DateStartComposite);

                m_DateStartDateTime = new DateTime(m_DateComposite, SWT.BORDER | SWT.DROP_DOWN);

                m_IncrementLabel = new Label(m_DateComposite, SWT.NONE);
                m_IncrementLabel.setText("increment by"); //$NON-NLS-1$

                m_DateIncrementSpinner = new Spinner(m_DateComposite, SWT.BORDER);
                // The step count is kept between 1 and 1000 and starts at 1.
                m_DateIncrementSpinner.setMinimum(1);
                m_DateIncrementSpinner.setSelection(1);
                m_DateIncrementSpinner.setMaximum(1000);

                // ImmutableMap keeps insertion order, so the combo lists Day(s), Month(s), Year(s)
                // and select(0) picks days.
                ImmutableMap<String, NcTimeStep> dateIncrementSelections = ImmutableMap.of("Day(s)", //$NON-NLS-1$
                        NcTimeStep.days, "Month(s)", //$NON-NLS-1$
                        NcTimeStep.months, "Year(s)", NcTimeStep.years); //$NON-NLS-1$
                m_DateIncrementCombo = new Combo(m_DateComposite, SWT.READ_ONLY);

                for (Map.Entry<String, NcTimeStep> entry : dateIncrementSelections.entrySet())
                {
                    m_DateIncrementCombo.add(entry.getKey());
                    // Each label is also stored as a data key on the combo, so
                    // getDateIncrementUnit can map the shown text back to its NcTimeStep.
                    m_DateIncrementCombo.setData(entry.getKey(), entry.getValue());
                }

                m_DateIncrementCombo.select(0);

                m_DateApplyToAllButton = new Button(m_DateComposite, SWT.NONE);
                // Grabbing extra horizontal space pushes the Apply button to the right edge of the
                // row.
                m_DateApplyToAllButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
                m_DateApplyToAllButton.setText("&Apply to All"); //$NON-NLS-1$

                // Table info section
                GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
                int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER;
                // The table spans both columns and takes the leftover height. It is built from the
                // table data held at this moment, so setEntriesTableData calls made later do not
                // change its columns.
                m_EntriesTableViewer = TableViewerUtil.createTableViewer(m_Container, style, gd, m_EntriesTableViewerData);

                // Order matters here: listeners go on only after the widgets exist, and setEntries
                // runs after m_EntriesTableViewer is set, so it takes the branch that fills the
                // widgets instead of buffering again.
                addListeners();
                setEntries(m_InitialVariable, ImmutableSet.copyOf(m_InitialEntries));
                return m_Container;
            }

            @Override
            protected Point getInitialSize()
            {
                return Constants.TIME_SERIES_DIALOG_SIZE;
            }

            @Override
            protected boolean isResizable()
            {
                return true;
            }

            @Override
            protected void okPressed()
            {
                // Fired before super.okPressed closes the dialog and disposes its widgets, so
                // listeners can still read values through the getters.
                firePropertyChange(TimeSeriesViewEvent.OK_SELECTED);

                super.okPressed();
            }
        };
    }

    @Override
    public int getDateIncrement()
    {
        // Parses the spinner's shown text, for example "12" gives 12.
        return Integer.parseInt(m_DateIncrementSpinner.getText());
    }

    @Override
    public NcTimeStep getDateIncrementUnit()
    {
        // Looks up the combo's current text as a data key. For example, "Month(s)" gives
        // NcTimeStep.months.
        return NcTimeStep.class.cast(m_DateIncrementCombo.getData(m_DateIncrementCombo.getText()));
    }

    @Override
    public Date getDateStart()
    {
        return Util.getDate(m_DateStartDateTime);
    }

    /**
     * Builds one variable from the text fields and assigns that same instance to every entry in
     * the table, changing the entries in place. It returns them sorted in an immutable copy, which
     * is empty when the table has no input.
     */
    @Override
    public ImmutableSet<INcEntry> getEntries()
    {
        INcVariable variable = getVariable();
        Set<INcEntry> entrySet = Sets.newTreeSet();

        // The input is an Object[] because setEntries passes p_Entries.toArray().
        Object[] inputObjects = (Object[]) m_EntriesTableViewer.getInput();

        if (inputObjects != null)
        {
            for (Object inputObject : inputObjects)
            {
                INcEntry entry = INcEntry.class.cast(inputObject);
                entry.setVariable(variable);
                entrySet.add(entry);
            }
        }

        return ImmutableSet.copyOf(entrySet);
    }

    @Override
    public String getUnits()
    {
        return m_UnitsText.getText().trim();
    }

    @Override
    public INcVariable getVariable()
    {
        // A new NcVariable is made on each call, so edits to the returned object do not reach the
        // dialog. Name and units are copied untrimmed, unlike getUnits.
        INcVariable variable = new NcVariable();
        variable.setName(m_VariableNameText.getText());
        variable.setUnits(m_UnitsText.getText());

        return variable;
    }

    @Override
    public void setEntries(final INcVariable p_Variable, final ImmutableSet<INcEntry> p_Entries)
    {
        // Null entries are rejected in both branches; the variable is not checked here.
        Preconditions.checkNotNull(p_Entries, "Entries cannot be null."); //$NON-NLS-1$

        if (m_EntriesTableViewer == null)
        {
            // Before the area exists, repeated calls add up their entries, while the variable is
            // replaced by the latest one.
            m_InitialEntries.addAll(p_Entries);
            m_InitialVariable = p_Variable;
        }
        else
        {
            m_EntriesTableViewer.setInput(p_Entries.toArray());

            m_VariableNameText.setText(p_Variable.getName());
            // Setting the selection to the text length puts the caret at the end of the field.
            m_VariableNameText.setSelection(p_Variable.getName().length());

            m_UnitsText.setText(p_Variable.getUnits());
            m_UnitsText.setSelection(p_Variable.getUnits().length());
        }
    }

    @Override
    public void setEntriesTableData(final ITableViewerData<INcEntry> p_TableData)
    {
        // Passing null keeps the current table data.
        m_EntriesTableViewerData = MoreObjects.firstNonNull(p_TableData, m_EntriesTableViewerData);
    }
}
