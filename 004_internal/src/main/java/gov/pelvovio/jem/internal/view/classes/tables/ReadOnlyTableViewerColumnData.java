package gov.pelvovio.jem.internal.view.classes.tables;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only column.
 *
 * @param <T> The type of object to render.
 */
public abstract class ReadOnlyTableViewerColumnData<T> extends AbstractTableViewerColumnData<T> {

	/**
	 * These overrides together make the column non-editable. The viewer never asks for an editor,
	 * and setValue always throws.
	 */
	@Override
	public boolean canEdit(final T p_Element) {
		return false;
	}

	@Override
	public CellEditor getCellEditor(final Composite p_Parent, final T p_Element) {
		return null;
	}

	@Override
	public boolean hasEditingSupport() {
		return false;
	}

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException when called.
	 */
	@Override
	public void setValue(final T p_Element, final Object p_Value) {
		throw new UnsupportedOperationException();
	}

}
