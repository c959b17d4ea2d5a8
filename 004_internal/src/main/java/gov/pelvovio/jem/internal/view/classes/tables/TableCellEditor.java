package gov.pelvovio.jem.internal.view.classes.tables;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;

import gov.pelvovio.jem.internal.view.interfaces.tables.ICellEditor;
import gov.pelvovio.jem.internal.view.interfaces.tables.ICellEditorColumnLabelProvider;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

/**
 * The cell is the smallest content control, i.e. intersection of a column and
 * a row.
 *
 * @param <T>
 *            The type of object than the cell represents.
 */
public class TableCellEditor<T> extends EditingSupport {
	private final ICellEditor<T> m_Editor;
	private final TableViewer m_Viewer;

	/**
	 * Create a new table cell.
	 *
	 * @param p_Viewer
	 *            The table viewer that contains this cell.
	 * @param p_Editor
	 *            The cell editor
	 * @throws NullPointerException
	 *             if the editor is null.
	 */
	public TableCellEditor(final TableViewer p_Viewer, final ICellEditorColumnLabelProvider<T> p_Editor) {
		// The viewer is checked only after super has received it.
		super(p_Viewer);
		m_Viewer = checkNotNull(p_Viewer);
		m_Editor = checkNotNull(p_Editor);
	}

	/** @see org.eclipse.jface.viewers.EditingSupport#canEdit(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean canEdit(final Object p_Element) {
		// Elements are cast unchecked to T. A wrong type fails later, inside the editor, with
		// ClassCastException.
		checkNotNull(p_Element);
		return m_Editor.canEdit((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.EditingSupport#getCellEditor(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	protected CellEditor getCellEditor(final Object p_Element) {
		checkNotNull(p_Element);
		return m_Editor.getCellEditor(m_Viewer.getTable(), (T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.EditingSupport#getValue(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	protected Object getValue(final Object p_Element) {
		checkNotNull(p_Element);
		return m_Editor.getValue((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.EditingSupport#setValue(java.lang.Object, java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(final Object p_Element, final Object p_Value) {
		checkNotNull(p_Element);
		// Unchanged values are skipped, so an edit that changes nothing causes no write and no
		// refresh. Objects.equal treats two nulls as equal.
		if (!Objects.equal(p_Value, m_Editor.getValue((T) p_Element))) {
			m_Editor.setValue((T) p_Element, p_Value);
			// Only the edited row is refreshed, not the whole table.
			m_Viewer.refresh(p_Element);
		}
	}
}
