/*
 * Supplies the default behaviour of one table column, built on the value that subclasses return
 * from getValue: cell text is that value through String.valueOf, the tooltip joins the header and
 * the cell text, and sorting compares the values. The label provider, editing support and viewer
 * comparator made here all call back into this same instance. As a result, an override of
 * getValue, getText or compare changes display, editing and sorting together. Editing is wired up
 * only when hasEditingSupport returns true; otherwise both editing-support factories return null,
 * and callers must allow for that.
 */
package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import gov.pelvovio.jem.internal.view.interfaces.tables.ICellEditorColumnLabelProvider;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;

import java.util.Set;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Implements both the column description and the cell-editing view of a column, so one object can
 * be handed to TableCellLabelProvider and TableCellEditor.
 */
public abstract class AbstractTableViewerColumnData<T> implements ITableViewerColumnData<T>, ICellEditorColumnLabelProvider<T> {

    /**
     * Calls the compare method but uses generics to cast the object parameters.
     *
     * @param p_IsNatural True for natural sort order.
     * @param p_Item1 Left hand element to order.
     * @param p_Item2 Right hand element to order.
     * @return a negative number if argument 1 less than the argument 2; a positive number
     * if argument 1 is greater than the argument 2; and zero if the arguments are equal.
     */
    @SuppressWarnings("unchecked")
    private int callCompare(boolean p_IsNatural, Object p_Item1, Object p_Item2) {
        // ViewerComparator hands over plain Objects, and the cast to T is unchecked because of
        // erasure. An element of the wrong type therefore fails only when a subclass's getValue or
        // compare uses it as T.
        return compare(p_IsNatural, (T) p_Item1, (T) p_Item2);
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#compare(boolean, java.lang.Object, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compare(boolean p_IsNatural, T p_Item1, T p_Item2) {
        // Both values must be Comparable for their own ordering to be used. If either is not,
        // including when either is null, both are compared as text. For example, Integers 10 and 9
        // compare as positive, but the strings "10" and "9" would compare as negative.
        Object value1 = getValue(p_Item1), value2 = getValue(p_Item2);

        if (value1 instanceof Comparable && value2 instanceof Comparable) {
            Comparable<Object> cValue1 = (Comparable<Object>) getValue(p_Item1);
            Comparable<Object> cValue2 = (Comparable<Object>) getValue(p_Item2);
            // Reversing flips the sign: values 1 and 2 give a negative result in natural order and
            // a positive one in reverse. Two Comparables of unrelated classes, such as an Integer
            // and a String, make the natural ordering throw ClassCastException.
            return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(cValue1, cValue2);

        } else {
            // String.valueOf turns a null value into the text "null", so null values sort among
            // the other strings as that word.
            return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(String.valueOf(getValue(p_Item1)),
                                                                                             String.valueOf(getValue(p_Item2)));
        }
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getAlignment()
     */
    @Override
    public int getAlignment() {
        return SWT.LEFT;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getBackground(T)
     */
    @Override
    public Color getBackground(T p_Element) {
        // Returns null by default here and in getFont, getForeground and getImage, so no element
        // gets special styling unless a subclass overrides these per element.
        return null;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getCheckEditingSupport(org.eclipse.jface.viewers.CheckboxTableViewer)
     */
    @Override
    public EditingSupport getCheckEditingSupport(final CheckboxTableViewer p_Viewer) {

        // When editing is enabled, a listener and a check-state provider are registered on the
        // viewer, both routed through one TableCellEditor. This keeps the ticks shown in the table
        // and the stored values in step.
        if (hasEditingSupport()) {
            final TableCellEditor<T> tableCellEditor = new TableCellEditor<>(p_Viewer, this);

            p_Viewer.addCheckStateListener(new ICheckStateListener() {

                @Override
                public void checkStateChanged(CheckStateChangedEvent p_Event) {

                    // A user click supplies the row and its new tick state, which are written back
                    // through the editor's setValue as a Boolean.
                    Object element = p_Event.getElement();
                    boolean isChecked = p_Event.getChecked();

                    tableCellEditor.setValue(element, isChecked);
                }
            });

            p_Viewer.setCheckStateProvider(new ICheckStateProvider() {

                @Override
                public boolean isChecked(Object p_Element) {

                    // The tick shown for each row is read through the same editor. The value must
                    // be a non-null Boolean, or a NullPointerException or IllegalStateException is
                    // thrown whose message names the row's class and the row. For example, a
                    // getValue that returns the string "yes" fails the second check.
                    Object value = tableCellEditor.getValue(p_Element);

                    Preconditions.checkNotNull(value,
                                 MoreObjects.toStringHelper("Cell value cannot be null for isChecked state.").add("class", p_Element.getClass())
                                                                                                 .add("element", p_Element)
                                                                                                 .toString());
                    Preconditions.checkState(value instanceof Boolean,
                               MoreObjects.toStringHelper("Column's cell value must be boolean for isChecked state.").add("class",
                                                                                                              p_Element.getClass())
                                                                                                        .add("element", p_Element)
                                                                                                        .toString());

                    // The two checks above guarantee a non-null Boolean, so this unboxing cannot
                    // fail.
                    return (Boolean) value;
                }

                @Override
                public boolean isGrayed(Object element) {
                    // Rows are never shown in the grayed, partly-checked state.
                    return false;
                }
            });

            // The same editor that drives the listener and the provider is returned, so cell edits
            // and check clicks share one path.
            return tableCellEditor;
        }

        return null;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getEditingSupport(org.eclipse.jface.viewers.TableViewer)
     */
    @Override
    public EditingSupport getEditingSupport(TableViewer p_Viewer) {

        // A plain viewer gets only the editor, with no check-state wiring.
        if (hasEditingSupport()) {
            return new TableCellEditor<>(p_Viewer, this);
        }

        return null;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getFont(T)
     */
    @Override
    public Font getFont(T p_Element) {
        return null;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getForeground(T)
     */
    @Override
    public Color getForeground(T p_Element) {
        return null;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getImage(T)
     */
    @Override
    public Image getImage(T p_Element) {
        return null;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getLabelProvider()
     */
    @Override
    public CellLabelProvider getLabelProvider() {
        // Each call builds a new label provider bound to this column.
        return new TableCellLabelProvider<>(this);
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getStyle()
     */
    @Override
    public Set<Style> getStyle() {
        // The empty default style set means that none of the Style flags, such as NO_RESIZE,
        // apply.
        return ImmutableSet.of();
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getText(T)
     */
    @Override
    public String getText(T p_Element) {
        return String.valueOf(getValue(p_Element));
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getToolTipText(T)
     */
    @Override
    public String getToolTipText(T p_Element) {
        // For example, a header of "Name" and a cell of "Bob" give the tooltip "Name: Bob".
        return String.format("%s: %s", getText(), getText(p_Element));
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getViewerComparator(boolean)
     */
    @Override
    public ViewerComparator getViewerComparator(boolean p_IsNatural) {

        // A new comparator is built on each call and captures p_IsNatural, so ascending and
        // descending sorts each need their own comparator.
        final ViewerComparator vc = new ViewerComparator() {

            @Override
            public int compare(Viewer p_Viewer, Object p_Item1, Object p_Item2) {
                // Sorting goes through callCompare to compare, so a subclass override of compare
                // decides the row order.
                return callCompare(p_IsNatural, p_Item1, p_Item2);
            }

            @Override
            public void sort(Viewer p_Viewer, Object[] p_Elements) {
                // The preSort and postSort hooks see the same array that super.sort reorders in
                // place, once before the reordering and once after it.
                preSort(p_Viewer, p_Elements);
                super.sort(p_Viewer, p_Elements);
                postSort(p_Viewer, p_Elements);
            }

        };

        return vc;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getWidth()
     */
    @Override
    public int getWidth() {
        // The default column width is 100 pixels; the check and remove columns narrow this to 40.
        return 100;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#isMovable()
     */
    @Override
    public boolean isMovable() {
        // By default, columns can be dragged to a new position and resized.
        return true;
    }

    /* (non-Javadoc)
     * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#isResizable()
     */
    @Override
    public boolean isResizable() {
        return true;
    }

    /**
     * Cleanup/updates after sorting.
     *
     * @param p_Viewer
     * @param p_Elements
     */
    protected void postSort(Viewer p_Viewer, Object[] p_Elements) {}

    /**
     * Data updates before sorting.
     *
     * @param p_Viewer
     * @param p_Elements
     */
    protected void preSort(Viewer p_Viewer, Object[] p_Elements) {}

}
