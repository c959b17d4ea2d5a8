/*
 * Presents an email form with optional contact name and contact info, a body and a table of file
 * paths, each with an include checkbox. Callers set initial values before opening; these are kept
 * in m_InitialFieldValues and m_FilesData and copied into widgets when the inner JFace Dialog
 * builds its area. The text getters read the live widgets, while getFiles reads the entries that
 * the checkbox column edits in place. Pressing Send fires SEND_SELECTED before the dialog closes.
 * The properties button forwards its selections through fireWidgetPropertyChange.
 */
package gov.pelvovio.jem.mail.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.collect.Sets2;
import gov.pelvovio.jem.internal.view.classes.AbstractJFaceDialog;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.mail.constants.EmailDialogEvent;
import gov.pelvovio.jem.mail.constants.EmailDialogType;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EmailDialog extends AbstractJFaceDialog implements IEmailView {
    /**
     * Keys for the text values set before the dialog is built; the constructor maps each one to an
     * empty string.
     */
    private enum Field {
        BODY, CONTACT_INFO, CONTACT_NAME
    }
    private static final int CHECK_COLUMN_WIDTH = 35;
    private Text m_BodyText;
    private Text m_ContactInfoText;
    private Text m_ContactNameText;
    private Composite m_Container;
    /**
     * Mutable entries mapping a file path to its include flag, kept in insertion order; the table
     * rows are these same entry objects, so checkbox edits land here.
     */
    private final Set<Entry<String, Boolean>> m_FilesData;
    private TableViewer m_FilesTableViewer;
    private final ITableViewerData<Entry<String, Boolean>> m_FilesTableViewerData;
    /**
     * Holds the setter values until createDialogArea copies them into the text widgets; later
     * setter calls don't reach widgets that were already built.
     */
    private final Map<Field, String> m_InitialFieldValues = Maps.newHashMap();
    /**
     * Shared listener that sends both plain and default selection to the inherited
     * fireWidgetPropertyChange.
     */
    private final SelectionAdapter m_SelectionListenerFiringPropertyChange;

    private final EmailDialogType m_Type;

    public EmailDialog(final Shell p_Parent, final EmailDialogType p_Type) {
        super(p_Parent, p_Type.getSubjectText());
        // Seeding every field with an empty string keeps createDialogArea from passing null to
        // Text.setText, which SWT rejects.
        for (final Field f : Field.values()) {
            m_InitialFieldValues.put(f, "");
        }
        m_Type = p_Type;
        m_FilesData = Sets.newLinkedHashSet();
        m_InitialSize = new Point(800, 600);
        m_SelectionListenerFiringPropertyChange = new SelectionAdapter() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                fireWidgetPropertyChange(e);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                fireWidgetPropertyChange(e);
            }
        };
        // Two-column table model: an editable Use checkbox and the read-only file path.
        m_FilesTableViewerData = new AbstractTableViewerData<Entry<String, Boolean>>() {

            /**
             * {@inheritDoc}
             */
            @Override
            public ImmutableList<ITableViewerColumnData<Entry<String, Boolean>>> getColumnData() {
                return ImmutableList
                        .of(
                                new AbstractTableViewerColumnData<Entry<String, Boolean>>() {

                                    @Override
                                    public boolean canEdit(
                                            final Entry<String, Boolean> p_Element) {
                                        // Every row can be toggled, whatever its current flag.
                                        return true;
                                    }

                                    @Override
                                    public CellEditor getCellEditor(
                                            final Composite p_CellParent,
                                            final Entry<String, Boolean> p_Element) {
                                        return new CheckboxCellEditor(
                                                p_CellParent);
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public String getText() {
                                        return "Use";
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public String getText(
                                            final Entry<String, Boolean> p_Element) {
                                        // The cell shows no text; the checkbox editor works on the
                                        // Boolean from getValue instead.
                                        return "";
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public Object getValue(
                                            final Entry<String, Boolean> p_Element) {
                                        return p_Element.getValue();
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public int getWidth() {
                                        return CHECK_COLUMN_WIDTH;
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public boolean hasEditingSupport() {
                                        return true;
                                    }

                                    @Override
                                    public void setValue(
                                            final Entry<String, Boolean> p_Element,
                                            final Object p_Value) {
                                        // Writes the edited flag into the entry shared with
                                        // m_FilesData, so getFiles sees the change without a
                                        // separate save; the cast expects the editor to yield a
                                        // Boolean, and the entries must support setValue.
                                        p_Element.setValue((Boolean) p_Value);
                                    }
                                },
                                new ReadOnlyTableViewerColumnData<Entry<String, Boolean>>() {

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public String getText() {
                                        return "Included Files";
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public Object getValue(
                                            final Entry<String, Boolean> p_Element) {
                                        return p_Element.getKey();
                                    }

                                    /**
                                     * {@inheritDoc}
                                     */
                                    @Override
                                    public int getWidth() {
                                        // Fills the rest of the width: the outer initial width
                                        // minus 20, but never below 20; with an initial width of
                                        // 800 the column is 780 pixels.
                                        return Math.max(
                                                EmailDialog.this.m_This.getInitialSize().x - 20,
                                                20);
                                    }
                                });
            }

        };
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog createDialog() {
        // The inner JFace dialog creates the widgets and writes them into the outer fields, which
        // the getters and setFiles then use.
        return new Dialog(m_Parent) {

            private Composite m_ContactComposite;
            private Label m_ContactInfoLabel;
            private Label m_ContactNameLabel;
            private Button m_SystemPropertiesButton;

            private void addListeners() {
                // Tags the button with the SYSTEM_PROPERTIES_SELECTED event under the key
                // PROPERTY_NAME, then adds the shared listener, so each selection passed to
                // fireWidgetPropertyChange comes from a widget carrying that event.
                m_SystemPropertiesButton.setData(
                        "PROPERTY_NAME",
                        EmailDialogEvent.SYSTEM_PROPERTIES_SELECTED);
                m_SystemPropertiesButton
                        .addSelectionListener(m_SelectionListenerFiringPropertyChange);
            }

            /** {@inheritDoc} */
            @Override
            protected void configureShell(final Shell p_NewShell) {
                super.configureShell(p_NewShell);
                p_NewShell.setText(m_Title);
            }

            /** {@inheritDoc} */
            @Override
            protected void createButtonsForButtonBar(
                    final Composite p_ParentComposite) {
                // The OK button is reused as the default Send button; its id stays OK_ID, so
                // okPressed below still handles it.
                final Button sendButton = createButton(p_ParentComposite,
                        IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                sendButton.setText("&Send");
                final Button cancelButton = createButton(p_ParentComposite,
                        IDialogConstants.CANCEL_ID,
                        IDialogConstants.CANCEL_LABEL, false);
                cancelButton.setText("&Cancel");
            }

            /** {@inheritDoc} */
            @Override
            protected Control createDialogArea(
                    final Composite p_ParentComposite) {
                // One column stacks the contact fields, body, files table and properties button
                // from top to bottom.
                m_Container = (Composite) super
                        .createDialogArea(p_ParentComposite);
                m_Container.setLayout(new GridLayout(1, false));

                m_ContactComposite = new Composite(m_Container, SWT.NONE);
                // Two columns pair each label with its text field.
                m_ContactComposite.setLayout(new GridLayout(2, false));
                m_ContactComposite.setLayoutData(new GridData(SWT.FILL,
                        SWT.FILL, true, false, 1, 1));

                m_ContactNameLabel = new Label(m_ContactComposite, SWT.NONE);
                m_ContactNameLabel.setText("Name (Optional):");
                m_ContactNameText = new Text(m_ContactComposite, SWT.BORDER);
                m_ContactNameText.setLayoutData(new GridData(SWT.FILL,
                        SWT.FILL, true, true, 1, 1));
                // Initial values come from the setters called before the dialog was built.
                m_ContactNameText.setText(m_InitialFieldValues
                        .get(Field.CONTACT_NAME));

                m_ContactInfoLabel = new Label(m_ContactComposite, SWT.NONE);
                m_ContactInfoLabel.setText("Contact Info (Optional):");
                m_ContactInfoText = new Text(m_ContactComposite, SWT.BORDER);
                m_ContactInfoText.setLayoutData(new GridData(SWT.FILL,
                        SWT.FILL, true, true, 1, 1));
                m_ContactInfoText.setText(m_InitialFieldValues
                        .get(Field.CONTACT_INFO));

                // The body is multi-line, wraps, scrolls vertically and takes all spare height,
                // while the contact row and the table don't grow vertically.
                m_BodyText = new Text(m_Container, SWT.BORDER | SWT.MULTI
                        | SWT.WRAP | SWT.V_SCROLL);
                GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
                m_BodyText.setLayoutData(gd);
                m_BodyText.setText(m_InitialFieldValues.get(Field.BODY));
                // Puts the caret after the last character of the preset body, so typing appends to
                // it.
                m_BodyText.setSelection(m_BodyText.getCharCount());

                gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
                // The table is fixed at 150 pixels high; SWT.MULTI and SWT.CHECK let several rows
                // be selected and checked.
                gd.heightHint = 150;
                m_FilesTableViewer = TableViewerUtil.createTableViewer(
                        m_Container, SWT.FULL_SELECTION | SWT.BORDER
                                | SWT.MULTI | SWT.CHECK, gd,
                        m_FilesTableViewerData);
                // The input is an array snapshot of the current entries, so any later change to
                // the set needs a new setInput.
                m_FilesTableViewer.setInput(m_FilesData.toArray());

                m_SystemPropertiesButton = new Button(m_Container, SWT.PUSH);
                m_SystemPropertiesButton.setLayoutData(new GridData(
                        SWT.LEFT, SWT.CENTER, false, false, 1, 1));
                m_SystemPropertiesButton.setText("View Included Properties");

                addListeners();

                return m_Container;
            }

            /** {@inheritDoc} */
            @Override
            protected Point getInitialSize() {
                // Uses the outer object's initial size, so both dialogs agree on it.
                return m_This.getInitialSize();
            }

            /** {@inheritDoc} */
            @Override
            protected void okPressed() {
                // SEND_SELECTED fires before super.okPressed closes the dialog, while the text
                // widgets are still undisposed and readable.
                firePropertyChange(EmailDialogEvent.SEND_SELECTED);
                super.okPressed();
            }

        };
    }

    /** {@inheritDoc} */
    @Override
    public String getBody() {
        // Reads the live widget, so it works only while the dialog area exists; unlike the contact
        // getters, the body comes back untrimmed.
        final String text = m_BodyText.getText();
        return text;
    }

    /** {@inheritDoc} */
    @Override
    public String getContactInfo() {
        // Leading and trailing whitespace is trimmed, so a field of only spaces yields an empty
        // string.
        final String text = m_ContactInfoText.getText().trim();
        return text;
    }

    /** {@inheritDoc} */
    @Override
    public String getContactName() {
        final String text = m_ContactNameText.getText().trim();
        return text;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Boolean> getFiles() {
        // Copies the entries into an immutable map in the set's order; the builder throws if two
        // entries share a key.
        final ImmutableMap.Builder<String, Boolean> builder = ImmutableMap
                .builder();
        for (final Entry<String, Boolean> entry : m_FilesData) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /** {@inheritDoc} */
    @Override
    public String getSubject() {
        // The subject is the inherited dialog title.
        return m_Title;
    }

    /** {@inheritDoc} */
    @Override
    public EmailDialogType getType() {
        return m_Type;
    }

    /** {@inheritDoc} */
    @Override
    public void setBody(final String p_Body) {
        // Null is rejected with a NullPointerException; the value takes effect only when the
        // dialog area is next created.
        Preconditions.checkNotNull(p_Body);
        m_InitialFieldValues.put(Field.BODY, p_Body);
    }

    /** {@inheritDoc} */
    @Override
    public void setContactInfo(final String p_Info) {
        Preconditions.checkNotNull(p_Info);
        m_InitialFieldValues.put(Field.CONTACT_INFO, p_Info);
    }

    /** {@inheritDoc} */
    @Override
    public void setContactName(final String p_Name) {
        Preconditions.checkNotNull(p_Name);
        m_InitialFieldValues.put(Field.CONTACT_NAME, p_Name);
    }

    /** {@inheritDoc} */
    @Override
    public void setFiles(final Map<String, Boolean> p_Files) {
        // Replaces all entries; the viewer is null until createDialogArea has run, and after that
        // the new snapshot must be pushed to it or the table keeps showing the old rows.
        m_FilesData.clear();
        m_FilesData.addAll(Sets2.toEntrySet(p_Files));
        if (m_FilesTableViewer != null) {
            m_FilesTableViewer.setInput(m_FilesData.toArray());
        }
    }

}
