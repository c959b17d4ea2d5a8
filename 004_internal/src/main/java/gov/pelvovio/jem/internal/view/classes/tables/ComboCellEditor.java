package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Cell editor that lets the user pick an item from a combo box shown in a dialog.
 *
 */
public class ComboCellEditor extends CellEditor {

    /**
     * Bruteforce an index that making predominantly correct assumptions about the data based on assertions about the combo. Both assertions can
     * be wrong, but doesn't involve any additional actions to determine the most likely index. In the worst case, when the combo items are
     * unsorted and `p_Combo::getText()` is not in the list of combo items, this will take `O(n * m)` operations, where `n` is the number of combo
     * items and `m` is the length of the string returned by `p_Combo::getText()`.
     *
     * @param p_Combo to retrieve text from and check for most recent selected index
     * @param p_ItemsAreSorted assumes a flag that is true if the combos items are lexographically sorted
     * @return the most likely index
     */
    public static int getSelectionIndexPreferred(final Combo p_Combo, final boolean p_ItemsAreSorted) {

        // A real selection always wins. The search below runs only when nothing is selected (-1).
        int index = p_Combo.getSelectionIndex();

        if (index < 0) {

            String text = p_Combo.getText();
            String[] items = p_Combo.getItems();

            if (p_ItemsAreSorted) {

                // binarySearch needs items sorted in the same natural String order. With no items,
                // the clamp below gives -1.
                index = Arrays.binarySearch(items, text);

                // If the value isn't in the list then an appropriate index
                // is returned by default, `-(index + 1)`, translating the
                // insertion point to an appropriate index.
                if (index < 0) {
                    // Items ["a","c","e"] and text "d" give -3 from binarySearch, so the index is
                    // 2 ("e"). Text "z" gives an insertion point of 3, which is clamped to 2.
                    index = -(index + 1);
                }

                // Ensure the index isn't larger than the last index.
                index = Math.min(items.length - 1, index);

            } else {
                // Search all items for the text matching the most characters.
                int longestMatchLength = 0;
                // When no item shares a prefix, the result is 0, even if there are no items. On
                // ties the first item is kept because the comparison is strict.
                index = 0;

                for (int i = 0; i < items.length; i++) {
                    // Text "cab" against ["cat","cable"] gives prefix lengths 2 and 3, so index 1
                    // is chosen.
                    int length = Strings.commonPrefix(text, items[i]).length();

                    if (length > longestMatchLength) {
                        longestMatchLength = length;
                        index = i;
                    }
                }
            }
        }

        return index;
    }

    /** Maximum height hint for a simple combo. */
    public static final int COMBO_MAX_HEIGHT = 200;

    /**
     * By default the combo is a read-only drop-down, so the text always comes from the items.
     */
    private static final int DEFAULT_STYLE = SWT.DROP_DOWN | SWT.READ_ONLY;

    /** Class logger. */
    private static final Logger log = Logger.getLogger(ComboCellEditor.class);

    private final boolean m_IsSorted;

    /** Contains the index of `m_Items` that was last selected. */
    private int m_ItemIndex = -1;

    /** List of selectable items. */
    private final String[] m_Items;

    private Composite m_Parent;

    public ComboCellEditor(final Composite p_Parent, final int p_Style, final String[] p_Items, final boolean p_ItemsAreSorted)
    {
        super(p_Parent, p_Style);
        // Null items become an empty array, so later code never sees null.
        m_Items = MoreObjects.firstNonNull(p_Items, new String[0]);
        m_IsSorted = p_ItemsAreSorted;
    }

    public ComboCellEditor(final Composite p_Parent, final String[] p_Items, final boolean p_ItemsAreSorted)
    {
        this(p_Parent, DEFAULT_STYLE, p_Items, p_ItemsAreSorted);
    }

    @Override
    public void activate(final ColumnViewerEditorActivationEvent p_ActivationEvent) {
        super.activate(p_ActivationEvent);

        final boolean newValidState;
        // The dialog blocks until closed. The value is applied only if isCorrect accepts it, but
        // fireApplyEditorValue runs in both cases.
        Object newValue = openDialogBox(m_Parent);

        if (newValue == null) {
            return;
        }

        newValidState = isCorrect(newValue);
        if (newValidState) {
            markDirty();
            doSetValue(newValue);
        } else {
            // try to insert the current value into the error message.
            setErrorMessage(MessageFormat.format(getErrorMessage(), newValue.toString()));
        }

        fireApplyEditorValue();
    }

    @Override
    protected Control createControl(final Composite p_Parent) {

        // The CellEditor constructor calls createControl before this class's field initializers
        // run. m_Parent must stay without an initializer, or it would be reset to null.
        m_Parent = p_Parent;

        setValueValid(true);

        // No inline control is created. Editing happens only in the dialog.
        return null;
    }

    @Override
    protected Object doGetValue() {
        // The value is an item index, with -1 meaning none.
        return m_ItemIndex;
    }

    @Override
    protected void doSetFocus() {
        // Nothing to focus; this editor creates no control.
    }

    @Override
    protected void doSetValue(final Object p_Value) {
        try {
            // String.valueOf lets both an Integer and a numeric string parse. Anything else logs a
            // warning and resets to -1.
            m_ItemIndex = Integer.parseInt(String.valueOf(p_Value));
        } catch (NumberFormatException e) {
            log.warn(String.format("Unable to parse as int: %s", p_Value), e);
            m_ItemIndex = -1;
        }
    }

    /**
     * Displays a dialog to interact with the current cell's value.
     *
     * @param p_CellEditorWindow ShellParent for the dialog box
     * @return Object from the selection
     */
    private Object openDialogBox(final Control p_CellEditorWindow) {

        Shell shell = p_CellEditorWindow.getShell();

        Dialog d = new Dialog(shell) {

            @Override
            protected Control createDialogArea(final Composite p_DialogParent) {
                p_DialogParent.getShell().setText("Select an Item");

                final Composite dialogComposite = (Composite) super.createDialogArea(p_DialogParent);
                // The combo takes the editor's style, so SWT.SIMPLE changes both the widget and
                // its height below.
                final Combo combo = new Combo(dialogComposite, ComboCellEditor.this.getStyle());

                combo.addDisposeListener(new DisposeListener() {
                    @Override
                    public void widgetDisposed(final DisposeEvent p_Event) {
                        // The combo is disposed when the dialog closes, before open returns, so
                        // the index is captured here. This runs on both OK and Cancel, so
                        // m_ItemIndex changes either way.
                        m_ItemIndex = ComboCellEditor.getSelectionIndexPreferred(combo, m_IsSorted);
                    }
                });

                combo.setItems(MoreObjects.firstNonNull(m_Items, new String[0]));

                final GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);

                if ((ComboCellEditor.this.getStyle() & SWT.SIMPLE) == SWT.SIMPLE) {
                    // A simple combo shows its list inline, so its height is capped at
                    // COMBO_MAX_HEIGHT pixels.
                    layoutData.heightHint = Math.min(COMBO_MAX_HEIGHT, combo.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
                }

                combo.setLayoutData(layoutData);
                initializeValue();

                // Initialize the dialog box entry to the previous value, if any.
                if (m_ItemIndex >= 0) {
                    // Preselects the previous index. Combo.select ignores an out-of-range index.
                    combo.select(m_ItemIndex);
                }

                return dialogComposite;
            }

            /**
             * Initialize the value.
             */
            private void initializeValue() {
                final Object value = doGetValue();
                if ( (value != null) && (value instanceof Integer)) {
                    m_ItemIndex = (Integer) value;
                }
            }
        };

        // Blocks until the dialog closes, so the return code is read only after the user has
        // chosen.
        d.setBlockOnOpen(true);
        d.open();
        if (d.getReturnCode() == Window.OK) {

            return m_ItemIndex;
        } else {
            // Cancel yields -1.
            return -1;
        }
    }

}
