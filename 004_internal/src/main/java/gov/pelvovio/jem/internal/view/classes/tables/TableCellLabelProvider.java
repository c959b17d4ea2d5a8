package gov.pelvovio.jem.internal.view.classes.tables;

import static com.google.common.base.Preconditions.checkNotNull;

import gov.pelvovio.jem.internal.view.interfaces.tables.IColumnLabelProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Provides basic label provider support for table cells that represent objects
 * of type T.
 *
 * @param <T>
 *            The type of object than the cells that this label provider
 *            supports.
 */
public class TableCellLabelProvider<T> extends ColumnLabelProvider {
	private final IColumnLabelProvider<T> m_LabelProvider;

	/**
	 * Create a new label provider for table cell.
	 *
	 * @param p_LabelProvider
	 *            The object to retrieve label data from.
	 * @throws NullPointerException
	 *             if the data provider is null.
	 */
	public TableCellLabelProvider(final IColumnLabelProvider<T> p_LabelProvider) {
		// Every call is forwarded to this provider after a null check on the element. A null
		// element throws NullPointerException instead of producing an empty label.
		m_LabelProvider = checkNotNull(p_LabelProvider);
	}

	/** @see org.eclipse.jface.viewers.ColumnLabelProvider#getBackground(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	public Color getBackground(final Object p_Element) {
		// The cast to T is unchecked. A wrong element type fails in the delegate.
		checkNotNull(p_Element);
		return m_LabelProvider.getBackground((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.ColumnLabelProvider#getFont(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	public Font getFont(final Object p_Element) {
		checkNotNull(p_Element);
		return m_LabelProvider.getFont((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.ColumnLabelProvider#getForeground(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	public Color getForeground(final Object p_Element) {
		checkNotNull(p_Element);
		return m_LabelProvider.getForeground((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.ColumnLabelProvider#getImage(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	public Image getImage(final Object p_Element) {
		checkNotNull(p_Element);
		return m_LabelProvider.getImage((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	public String getText(final Object p_Element) {
		checkNotNull(p_Element);
		return m_LabelProvider.getText((T) p_Element);
	}

	/** @see org.eclipse.jface.viewers.ColumnLabelProvider#getToolTipText(java.lang.Object) */
	@SuppressWarnings("unchecked")
	@Override
	public String getToolTipText(final Object p_Element) {
		checkNotNull(p_Element);
		return m_LabelProvider.getToolTipText((T) p_Element);
	}

}
