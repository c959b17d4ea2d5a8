/*
 * Base for a table description: rows come from an ArrayContentProvider, headers are shown and grid
 * lines are hidden. Subclasses supply only the column list through getColumnData. Static factories
 * build ready-made parts. One is a check column whose rows are CheckboxData wrappers, and one is a
 * remove column whose cells call a callback. The third is a description with no columns at all.
 */
package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.Set;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractTableViewerData<T> implements ITableViewerData<T> {

    /**
     * Rows of this column must be CheckboxData wrappers. The column reads and writes their boolean
     * state and shows no text of its own.
     */
    public static <T> ITableViewerColumnData<CheckboxData<T>> createCheckColumn() {
        return new AbstractTableViewerColumnData<CheckboxData<T>>() {

            @Override
            public boolean canEdit(CheckboxData<T> p_Element) {
                return true;
            }

            /**
             * Compares checkbox state values.
             *
             * @see gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData#compare(boolean,
             *      java.lang.Object, java.lang.Object)
             */
            @Override
            public int compare(boolean p_IsNatural, CheckboxData<T> p_Item1, CheckboxData<T> p_Item2) {
                // Compares the tick states instead of their text. In natural order false sorts
                // before true, so states true and false give a positive result; reversed, ticked
                // rows come first.
                Ordering<Comparable<?>> ordering = Ordering.natural();

                if (!p_IsNatural) {
                    ordering = ordering.reverse();
                }

                return ordering.compare(p_Item1.getState(), p_Item2.getState());
            }

            @Override
            public CellEditor getCellEditor(Composite p_Parent, CheckboxData<T> p_Element) {
                return new CheckboxCellEditor(p_Parent);
            }

            @Override
            public Set<Style> getStyle() {
                return ImmutableSet.of(Style.NO_RESIZE);
            }

            /**
             * Returns a single space.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getText()
             */
            @Override
            public String getText() {
                // The header is a single space rather than a title.
                return " ";
            }

            /**
             * Return the empty string
             */
            @Override
            public String getText(CheckboxData<T> p_Element) {
                return "";
            }

            /**
             * Returns the object's string representation for this column.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getToolTipText(T)
             */
            @Override
            public String getToolTipText(CheckboxData<T> p_Element) {
                // The tooltip names the wrapped object rather than the tick state.
                return String.valueOf(p_Element.getData());
            }

            @Override
            public Object getValue(CheckboxData<T> p_Element) {
                // Autoboxes the state to a Boolean, which satisfies the non-null Boolean checks in
                // the check-state provider.
                return p_Element.getState();
            }

            /**
             * Returns 40.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getWidth()
             */
            @Override
            public int getWidth() {
                return 40;
            }

            @Override
            public boolean hasEditingSupport() {
                return true;
            }

            @Override
            public void setValue(CheckboxData<T> p_Element, Object p_Value) {
                // The cast unboxes the value, so a value that is not a Boolean throws
                // ClassCastException and a null throws NullPointerException.
                p_Element.setState((boolean) p_Value);
            }

        };
    }

    /**
     * This method will return an ITableViewerData which has no columns.
     *
     * @param <T>
     * @return Table viewer data with no columns.
     */
    public static <T> ITableViewerData<T> createEmpty() {
        // Returns a description with zero columns, which still inherits the content provider,
        // visible headers and hidden lines.
        return new AbstractTableViewerData<T>() {

            @Override
            public ImmutableList<ITableViewerColumnData<T>> getColumnData() {
                return ImmutableList.of();
            }

        };
    }

    /**
     * Creates a column showing the remove image; editing a cell passes its element to the callback.
     */
    public static <T> ITableViewerColumnData<T> createRemoveColumn(final Image p_RemoveImage, final Consumer<T> p_RemoveCallback) {
        // Every row shows the same image, and asking to edit a cell passes that row to
        // p_RemoveCallback.
        return new AbstractTableViewerColumnData<T>() {

            @Override
            public boolean canEdit(T p_Element) {
                return true;
            }

            @Override
            public CellEditor getCellEditor(Composite p_Parent, final T p_Element) {
                // The removal runs when an editor is requested for the cell, and no editor is
                // returned.
                p_RemoveCallback.accept(p_Element);
                return null;
            }

            @Override
            public Image getImage(T p_Element) {
                return p_RemoveImage;
            }

            @Override
            public Set<Style> getStyle() {
                return ImmutableSet.of(Style.NO_RESIZE);
            }

            /**
             * Returns a single space.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getText()
             */
            @Override
            public String getText() {
                return " ";
            }

            /**
             * Returns "Remove " followed by the element.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getToolTipText(T)
             */
            @Override
            public String getToolTipText(T p_Element) {
                // For example, an element whose string form is "row1" gives "Remove row1".
                return new StringBuilder("Remove ").append(String.valueOf(p_Element)).toString();
            }

            /**
             * A label column should just have a String for the value.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getValue(T)
             */
            @Override
            public Object getValue(T p_Element) {
                // Every row has the same value, so sorting by this column compares " " with " ",
                // always gets 0, and leaves the rows as equal.
                return " ";
            }

            /**
             * Returns 40.
             *
             * @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData#getWidth()
             */
            @Override
            public int getWidth() {
                return 40;
            }

            @Override
            public boolean hasEditingSupport() {
                return true;
            }

            // The column stores no data, so applying a value does nothing.
            @Override
            public void setValue(T p_Element, Object p_Value) {

            }

        };
    }

    /**
     * Named after the runtime subclass through getClass, so each concrete table description logs
     * under its own class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    @Override
    public IContentProvider getContentProvider() {
        // ArrayContentProvider accepts either an array or a collection as viewer input.
        return ArrayContentProvider.getInstance();
    }

    @Override
    public boolean getHeaderVisible() {
        return true;
    }

    @Override
    public boolean getLinesVisible() {
        return false;
    }

}
