/*
 * Describes a read-only two-column table whose rows are ImmutableMap<String, String>: the first
 * column shows a row map's key and the second its value. getColumnData builds new column
 * descriptors on each call, in table order. Every accessor reads only the first entry in the map's
 * iteration order, so any further entries are not shown, and an empty map makes next() throw
 * NoSuchElementException. Column widths come from overridable methods, so a subclass can change
 * them without rebuilding the columns.
 */
package gov.pelvovio.jem.internal.view.classes.tables;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ImmutableTwoColumnTableViewerData extends AbstractTableViewerData<ImmutableMap<String, String>>
		implements ITableViewerData<ImmutableMap<String, String>> {
	private final String m_FirstColumnTitle;
	private final String m_SecondColumnTitle;

	public ImmutableTwoColumnTableViewerData(final String p_FirstColumnTitle, final String p_SecondColumnTitle) {
		// A null title becomes "", so getText on either column never returns null.
		m_FirstColumnTitle = MoreObjects.firstNonNull(p_FirstColumnTitle, "");
		m_SecondColumnTitle = MoreObjects.firstNonNull(p_SecondColumnTitle, "");
	}

	/**
	 * Get the table column display data.
	 *
	 * @return The table column display data.
	 */
	protected ITableViewerColumnData<ImmutableMap<String, String>> createFirstColumn() {
		return new AbstractTableViewerColumnData<ImmutableMap<String, String>>() {
			// Editing is off at every level: canEdit is false, there is no cell editor or editing
			// support, and setValue throws.
			@Override
			public boolean canEdit(final ImmutableMap<String, String> p_Element) {
				return false;
			}

			@Override
			public int compare(final boolean p_IsNatural, final ImmutableMap<String, String> p_Item1,
					final ImmutableMap<String, String> p_Item2) {
				// Strings compare in natural order, reversed when p_IsNatural is false; for keys
				// "a" and "b" the natural result is negative and the reversed one positive.
				return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(
						p_Item1.keySet().iterator().next(), p_Item2.keySet().iterator().next());
			}

			@Override
			public CellEditor getCellEditor(final Composite p_Parent, final ImmutableMap<String, String> p_Element) {
				return null;
			}

			@Override
			public String getText() {
				return m_FirstColumnTitle;
			}

			@Override
			public Object getValue(final ImmutableMap<String, String> p_Element) {
				// This reads the same entry that compare uses, so the sort order matches the text
				// shown.
				return p_Element.keySet().iterator().next();
			}

			@Override
			public int getWidth() {
				// The qualified call goes to the outer instance, so a subclass's override of the
				// width is used each time the width is asked for.
				return ImmutableTwoColumnTableViewerData.this.getFirstColumnWidth();
			}

			@Override
			public boolean hasEditingSupport() {
				return false;
			}

			@Override
			public void setValue(final ImmutableMap<String, String> p_Element, final Object p_Value) {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Get the table column display data.
	 *
	 * @return The table column display data.
	 */
	protected ITableViewerColumnData<ImmutableMap<String, String>> createSecondColumn() {
		return new AbstractTableViewerColumnData<ImmutableMap<String, String>>() {
			@Override
			public boolean canEdit(final ImmutableMap<String, String> p_Element) {
				return false;
			}

			@Override
			public int compare(final boolean p_IsNatural, final ImmutableMap<String, String> p_Item1,
					final ImmutableMap<String, String> p_Item2) {
				// This matches the first column's compare but on the first value, so sorting
				// follows the second column's text.
				return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(
						p_Item1.values().iterator().next(), p_Item2.values().iterator().next());
			}

			@Override
			public CellEditor getCellEditor(final Composite p_Parent, final ImmutableMap<String, String> p_Element) {
				return null;
			}

			@Override
			public String getText() {
				return m_SecondColumnTitle;
			}

			@Override
			public Object getValue(final ImmutableMap<String, String> p_Element) {
				return p_Element.values().iterator().next();
			}

			@Override
			public int getWidth() {
				return ImmutableTwoColumnTableViewerData.this.getSecondColumnWidth();
			}

			@Override
			public boolean hasEditingSupport() {
				return false;
			}

			@Override
			public void setValue(final ImmutableMap<String, String> p_Element, final Object p_Value) {
				throw new UnsupportedOperationException();
			}
		};
	}

	/** @see gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData#getColumnData() */
	@Override
	public ImmutableList<ITableViewerColumnData<ImmutableMap<String, String>>> getColumnData() {
		final ImmutableList.Builder<ITableViewerColumnData<ImmutableMap<String, String>>> builder = ImmutableList.builder();

		// The order of adding is the column order: keys on the left, values on the right.
		builder.add(createFirstColumn());
		builder.add(createSecondColumn());

		return builder.build();
	}

	/**
	 * Get the first column width.
	 *
	 * @return The first column width.
	 */
	protected int getFirstColumnWidth() {
		// The default width is 100 for both columns.
		return 100;
	}

	/**
	 * Get the second column width.
	 *
	 * @return The second column width.
	 */
	protected int getSecondColumnWidth() {
		return 100;
	}
}
