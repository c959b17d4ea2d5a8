/*
 * JFace implementation of the batch-variables dialog. Its SWT widgets exist only after
 * createDialogArea runs, which builds the layout, calls addListeners and then loads any entries
 * that setEntries buffered in m_InitialEntries before that point. The Browse button and both Apply
 * to All buttons are tagged with an event name and passed to fireWidgetPropertyChange, and
 * pressing OK fires OK_SELECTED before the dialog closes. getEntries, getUnits and getDate read
 * the live widgets, so they rely on the dialog area having been created.
 */
package gov.pelvovio.jem.dataconverter.views.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.dataconverter.Activator;
import gov.pelvovio.jem.dataconverter.constants.Constants;
import gov.pelvovio.jem.dataconverter.events.BatchVariablesViewEvent;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.util.Util;
import gov.pelvovio.jem.dataconverter.views.IBatchVariablesDialog;
import gov.pelvovio.jem.internal.view.classes.AbstractJFaceDialog;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BatchVariablesDialog extends AbstractJFaceDialog implements IBatchVariablesDialog
{
    private Composite m_Container;
    private Button m_DateApplyToAllButton;
    private Button m_DateCheckButton;
    private DateTime m_DateTime;
    private TableViewer m_EntriesTableViewer;
    private ITableViewerData<INcEntry> m_EntriesTableViewerData;
    private Button m_FilesBrowseButton;
    /**
     * Holds entries given to setEntries before the table exists. Being a TreeSet, it keeps entries
     * in their natural order, and entries that compare equal collapse into one.
     */
    private final Set<INcEntry> m_InitialEntries = Sets.newTreeSet();
    /**
     * Shared by the three buttons set up in addListeners; each button carries its own
     * PROPERTY_NAME data, and the event is passed on unchanged.
     */
    private final SelectionListener m_SelectionListener = new SelectionAdapter()
    {
        @Override
        public void widgetSelected(SelectionEvent p_Event)
        {
            fireWidgetPropertyChange(p_Event);
        }
    };
    private Button m_UnitsApplyToAllButton;
    private Text m_UnitsText;

    public BatchVariablesDialog(Shell p_Parent, String p_Title)
    {
        super(p_Parent, p_Title);
        // Default table data without columns until setEntriesTableData supplies one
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
     * Needs the widgets built in createDialogArea, which calls this right after creating them; an
     * earlier call would fail on null fields.
     */
    protected void addListeners()
    {
        // Each button is tagged with its BatchVariablesViewEvent name before the shared listener
        // is attached.
        m_FilesBrowseButton.setData("PROPERTY_NAME", BatchVariablesViewEvent.BROWSE_SELECTED);
        m_UnitsApplyToAllButton.setData("PROPERTY_NAME", BatchVariablesViewEvent.APPLY_UNITS_SELECTED);
        m_DateApplyToAllButton.setData("PROPERTY_NAME", BatchVariablesViewEvent.APPLY_DATE_SELECTED);

        m_FilesBrowseButton.addSelectionListener(m_SelectionListener);
        m_UnitsApplyToAllButton.addSelectionListener(m_SelectionListener);
        m_DateApplyToAllButton.addSelectionListener(m_SelectionListener);

        // Ticking or unticking the date box enables or disables the picker; getDate reads the same
        // box to choose between a date and null.
        m_DateCheckButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                m_DateTime.setEnabled(m_DateCheckButton.getSelection());
            }
        });

        ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent p_Event)
            {
                Object s = p_Event.getSource();
                Objects.equal(s, m_EntriesTableViewer);
            }
        };

        m_EntriesTableViewer.addSelectionChangedListener(selectionChangedListener);
    }

    @SuppressWarnings("MagicNumber")
    @Override
    protected Dialog createDialog()
    {
        return new Dialog(m_Parent)
        {
            @Override
            protected void createButtonsForButtonBar(Composite parent)
            {
                createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            }

            @Override
            protected Control createDialogArea(Composite p_Parent)
            {
                p_Parent.getShell().setText(m_Title);

                m_Container = (Composite) super.createDialogArea(p_Parent);
                // Two columns: a label on the left, and its control or composite on the right,
                // with one row per field.
                m_Container.setLayout(new GridLayout(2, false));

                Label m_FilesLabel = new Label(m_Container, SWT.NONE);
                m_FilesLabel.setText("Files: ");

                m_FilesBrowseButton = new Button(m_Container, SWT.NONE);
                m_FilesBrowseButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
                        false, false, 1, 1));
                m_FilesBrowseButton.setText("&Browse...");
                m_FilesBrowseButton.setImage(Activator.ICON_FOLDER.createImage());

                Label m_UnitsLabel = new Label(m_Container, SWT.NONE);
                m_UnitsLabel.setText("Units: ");

                Composite m_UnitsComposite = new Composite(m_Container, SWT.NONE);
                m_UnitsComposite.setLayoutData(new GridData(SWT.FILL,
                        SWT.CENTER, true, false, 1, 1));
                // Zero margins let the nested text field and button line up with the edges of the
                // outer column.
                GridLayout gl_m_UnitsComposite = new GridLayout(2, false);
                gl_m_UnitsComposite.marginHeight = 0;
                gl_m_UnitsComposite.marginWidth = 0;
                m_UnitsComposite.setLayout(gl_m_UnitsComposite);

                m_UnitsText = new Text(m_UnitsComposite, SWT.BORDER);
                m_UnitsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                        true, false, 1, 1));

                m_UnitsApplyToAllButton = new Button(m_UnitsComposite, SWT.NONE);
                m_UnitsApplyToAllButton.setText("A&pply to All");

                Label dateLabel = new Label(m_Container, SWT.NONE);
                dateLabel.setText("Date: ");

                Composite m_DateComposite = new Composite(m_Container, SWT.NONE);
                m_DateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                        true, false, 1, 1));
                // Three columns hold the enable checkbox, the date picker and the Apply to All
                // button in a single row.
                GridLayout gl_m_DateComposite = new GridLayout(3, false);
                gl_m_DateComposite.marginWidth = 0;
                gl_m_DateComposite.marginHeight = 0;
                m_DateComposite.setLayout(gl_m_DateComposite);

                m_DateCheckButton = new Button(m_DateComposite, SWT.CHECK);
                // Starts ticked, so the picker is enabled and getDate returns a date unless the
                // user unticks it.
                m_DateCheckButton.setSelection(true);

                m_DateTime = new DateTime(m_DateComposite, SWT.BORDER | SWT.DROP_DOWN);

                m_DateApplyToAllButton = new Button(m_DateComposite, SWT.NONE);
                m_DateApplyToAllButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
                        true, false, 1, 1));
                m_DateApplyToAllButton.setText("&Apply to All");

                // The table spans both columns and grabs spare space in both directions, so it
                // takes whatever resizing adds.
                GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
                // Uses the table data set at this moment, so setEntriesTableData has to be called
                // before the dialog opens to supply columns.
                m_EntriesTableViewer = TableViewerUtil.createTableViewer(m_Container,
                        SWT.SINGLE |
                        SWT.FULL_SELECTION | SWT.BORDER, gd, m_EntriesTableViewerData);

                // Listeners are added only after every widget above exists.
                addListeners();
                // m_EntriesTableViewer is now set, so this call takes the setInput branch and
                // shows the buffered entries.
                setEntries(ImmutableSet.copyOf(m_InitialEntries));

                return m_Container;
            }

            @Override
            protected Point getInitialSize()
            {
                return Constants.BATCH_VARIABLES_DIALOG_SIZE;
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
                // handlers can still read the entries, units and date.
                firePropertyChange(BatchVariablesViewEvent.OK_SELECTED);
                super.okPressed();
            }
        };
    }

    /**
     * @return Date or NULL if unchecked
     */
    @Override
    public Date getDate()
    {
        // When the box is ticked, the picked day becomes midnight UTC through Util.getDate.
        if (m_DateCheckButton.getSelection()) {
            return Util.getDate(m_DateTime);
        }
        return null;
    }

    /**
     * Rebuilds the result from the viewer input array that setEntries stores, and a null input
     * gives an empty set. As each entry is collected, its variable's entry set is replaced by a
     * new empty TreeSet, so the variable of every returned entry holds no entries.
     */
    @Override
    public ImmutableSet<INcEntry> getEntries()
    {
            Set<INcEntry> entrySet = Sets.newTreeSet();
            Object[] inputObjects = (Object[]) m_EntriesTableViewer.getInput();
            if (inputObjects != null)
                for (Object inputObject : inputObjects)
                {
                    // An element of the input that is not an INcEntry makes cast throw
                    // ClassCastException.
                    INcEntry entry = INcEntry.class.cast(inputObject);
                    TreeSet<INcEntry> emptySet = Sets.newTreeSet();
                    entry.getVariable().setEntries(emptySet);
                    entrySet.add(entry);
                }
            return ImmutableSet.copyOf(entrySet);
    }

    @Override
    public String getUnits()
    {
        // Trimmed, so input made only of whitespace reads as an empty string.
        return m_UnitsText.getText().trim();
    }

    @Override
    public void setEntries(ImmutableSet<INcEntry> p_Entries)
    {
        // Null entries fail fast with NullPointerException before either branch runs.
        Preconditions.checkNotNull(p_Entries, "Entries cannot be null.");
        // Before the dialog area exists, entries are added to the buffer, so several early calls
        // accumulate; after that, each call replaces the table input entirely.
        if (m_EntriesTableViewer == null) {
            m_InitialEntries.addAll(p_Entries);
        }
        else {
            // The viewer input is an Object array, which getEntries casts back to entries.
            m_EntriesTableViewer.setInput(p_Entries.toArray());
        }
    }

    @Override
    public void setEntriesTableData(ITableViewerData<INcEntry> p_TableData)
    {
        // A null argument keeps the current data, which starts as the column-less default from the
        // constructor.
        this.m_EntriesTableViewerData = MoreObjects.firstNonNull(p_TableData, this.m_EntriesTableViewerData);
    }
}
