package gov.pelvovio.jem.internal.view.classes.tables;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData.Style;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableViewerUtil {

	/**
	 * Add a resize listener to the control that will resize the columns when the
	 * control is resized.
	 *
	 * @param p_Table The table.
	 * @param p_TableViewerData The data.
	 */
	private static void addResizeListener(final Table p_Table, final ITableViewerData<?> p_TableViewerData) {
		p_Table.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(final ControlEvent p_e) {
				// Prepare to resize columns, reserving room for the vertical
				// scrollbar plus a padding of 10.
				int scrollbarWidth = 10;
				if (p_Table.getVerticalBar() != null) {
					scrollbarWidth += p_Table.getVerticalBar().getSize().x;
				}
				int tableWidth = p_Table.getSize().x - scrollbarWidth;
				final Map<Integer, Integer> colIndexToWidth = Maps.newHashMap();
				Integer colWidthSum = 0;

				// Determine if any columns should not be resized.
				Integer colIndex = 0;
				for (final ITableViewerColumnData<?> colData : p_TableViewerData.getColumnData()) {
					final Set<Style> style = colData.getStyle();
					final int colWidth = colData.getWidth();

					// Fixed columns are marked -1 in the map, and their width is subtracted from
					// the space to share out. The remaining columns share it in proportion to
					// their declared widths.
					if (style.contains(Style.NO_RESIZE)) {
						// Don't allow resizing
						colIndexToWidth.put(colIndex, -1);
						// With only fixed columns, colWidthSum stays 0. Then no column reaches the
						// division that follows.
						tableWidth -= colWidth;
					} else {
						colWidthSum += colWidth;
						colIndexToWidth.put(colIndex, colWidth);
					}

					colIndex++;
				}
				colIndex = 0;

				// Resize the columns.
				for (final TableColumn column : p_Table.getColumns()) {
					// Don't allow resizing on this column
					final Integer desiredWidth = colIndexToWidth.get(colIndex);
					// Table columns are matched to column data by position. This assumes both have
					// the same count and order.
					if (!desiredWidth.equals(-1)) {
						// For example, declared widths of 100 and 300 with 400 pixels to share
						// give 100 and 300. With 800 pixels they give 200 and 600.
						final float desiredWidthRatio = (float) desiredWidth / (float) colWidthSum;
						final int scaledWidth = Math.round(desiredWidthRatio * tableWidth);

						column.setWidth(scaledWidth);
					}

					colIndex++;
				}
			}
		});
	}

	/**
	 * Create a table viewer, calling {@link #createTableViewer} with default
	 * flags of SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER.
	 *
	 * @param p_TableComposite
	 *            The parent composite for the table viewer.
	 * @param p_LayoutData
	 *            The layout data for the table viewer.
	 * @param p_TableViewerData
	 *            The table viewer data.
	 * @return A table viewer.
	 */
	public static TableViewer createTableViewer(final Composite p_TableComposite, final Object p_LayoutData,
			final ITableViewerData<?> p_TableViewerData) {
		return createTableViewer(p_TableComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER, p_LayoutData,
				p_TableViewerData);
	}

	/**
	 * Create a table viewer.
	 *
	 * @param p_TableComposite
	 *            The parent composite for the table viewer.
	 * @param p_Style
	 *            SWT control styles.
	 * @param p_LayoutData
	 *            The layout data for the table viewer.
	 * @param p_TableViewerData
	 *            The table viewer data.
	 * @return A table viewer.
	 * @throws NullPointerException
	 *             if either composite or table viewer is null.
	 */
	public static TableViewer createTableViewer(final Composite p_TableComposite, final int p_Style,
			final Object p_LayoutData, final ITableViewerData<?> p_TableViewerData) {
		TableViewer tableViewer = new TableViewer(p_TableComposite, p_Style);
		// A CHECK-styled table is wrapped again as a CheckboxTableViewer over the same Table
		// widget.
		if ((p_Style & SWT.CHECK) == SWT.CHECK) {
			tableViewer = new CheckboxTableViewer(tableViewer.getTable());
		}

		final TableViewer updatedTableViewer = setTableViewerData(tableViewer, Optional.ofNullable(p_LayoutData),
				p_TableViewerData);
		p_TableComposite.layout(true);

		// Columns rescale on resize only when SWT.RESIZE is part of the style.
		if ((p_Style & SWT.RESIZE) == SWT.RESIZE) {
			final Table table = updatedTableViewer.getTable();
			addResizeListener(table, p_TableViewerData);
		}

		return updatedTableViewer;
	}

	/**
	 * Get the index of the cell for a particular swt event. A table event is
	 * checked to see if it was a on the cell area. The p_Event.widget is cast to
	 * a table widget.
	 *
	 * @param p_Event
	 *            An swt event that occurred on or over this table.
	 * @return An optional containing the table cell index where the event occurred
	 *         or absent if the event did not occur on a cell.
	 * @throws NullPointerException
	 *             if the event object is null.
	 */
	public static Optional<Point> getCellIndex(final Event p_Event) {
		checkNotNull(p_Event, "Event object cannot be null.");
		checkArgument(p_Event.widget instanceof Table, "Event widget must be an instance of Table");
		return getCellIndex((Table) p_Event.widget, p_Event.x, p_Event.y);
	}

	/**
	 * Get the index of the cell for a particular x/y table point. A table event is
	 * checked to see if it was a on the cell area.
	 *
	 * @param p_Table
	 *            The table that was clicked.
	 * @param p_XClickCoordinate
	 *            The x-axis coordinate of the click.
	 * @param p_YClickCoordinate
	 *            The y-axis coordinate of the click.
	 * @return An optional containing the table cell index where the event occurred
	 *         or absent if the event did not occur on a cell.
	 * @throws NullPointerException
	 *             if the event object is null.
	 */
	public static Optional<Point> getCellIndex(final Table p_Table, final int p_XClickCoordinate,
			final int p_YClickCoordinate) {
		checkNotNull(p_Table, "Table reference cannot be null.");
		Rectangle tableArea = p_Table.getClientArea();
		Point eventPoint = new Point(p_XClickCoordinate, p_YClickCoordinate);
		TableItem tableItem;
		// This first pass only prints to stdout. The result comes from the row scan that follows.
		if ((tableItem = p_Table.getItem(eventPoint)) != null) {
			for (int col = 0; col < p_Table.getColumnCount(); col++) {
				Rectangle rect = tableItem.getBounds(col);
				if (rect.contains(eventPoint)) {
					System.out.println("item clicked.");
					System.out.println("column is " + col);
				}
			}
		}

		// Loop through all of the rows.
		int rowIndex = p_Table.getTopIndex();
		int rowCount = p_Table.getItemCount();
		while (rowIndex < rowCount) {
			// Loop through all of the columns.
			boolean visible = false;
			tableItem = p_Table.getItem(rowIndex);
			for (int colIndex = 0; colIndex < p_Table.getColumnCount(); colIndex++) {
				final TableColumn column = p_Table.getColumn(colIndex);
				final int colWidth = column.getWidth();
				final Rectangle cellBounds = tableItem.getBounds(colIndex);
				// The first column's cell bounds may be narrower than the column, for example when
				// an image or checkbox sits beside it. It is widened so that clicks in that gap
				// still count.
				if (colIndex == 0 && colWidth > cellBounds.width) {

					// Stretch the first cell to the full column width.
					cellBounds.x = 0;
					cellBounds.width = colWidth;
				}

				// Test if cell contains click.
				if (cellBounds.contains(eventPoint)) {
					// The point is (column, row), not (x, y) in pixels.
					return Optional.of(new Point(colIndex, rowIndex));
				}

				// Check if column starts to display exists yet.
				if (!visible && cellBounds.intersects(tableArea)) {

					// If did not start displaying yet -- start it now.
					visible = true;
				}
			}

			// If nothing showing now -- we're done.
			if (!visible) {
				return Optional.empty();
			}

			rowIndex++;
		}

		return Optional.empty();
	}

	/**
	 * Get selected items for a table viewer.
	 *
	 * @param p_TableViewer
	 *            The table viewer.
	 * @return The currently selected items for the table viewer.
	 */
	@SuppressWarnings({ "boxing", "unchecked" })
	public static <T> List<T> getSelectedItems(final TableViewer p_TableViewer) {
		final StructuredSelectionIterable<T> selection = StructuredSelectionIterable.of(p_TableViewer.getSelection());
		final List<T> entries = Lists.newArrayList((selection));

		return entries;
	}

	/**
	 * Select all items in a table that are currently unselected. Items that are
	 * already selected will be deselected.
	 *
	 * @param p_TableViewer
	 *            The table to select all items on.
	 */
	public static void selectInverse(final TableViewer p_TableViewer) {
		checkNotNull(p_TableViewer, "Table viewer cannot be null.");
		final Table table = p_TableViewer.getTable();
		final int itemCount = table.getItemCount();
		// The bits mark the selected rows. Flipping the range 0 to itemCount turns them into the
		// unselected rows.
		final BitSet bits = new BitSet(itemCount);
		final int[] selectionIndices = table.getSelectionIndices();
		for (final int selection : selectionIndices) {
			bits.set(selection);
		}

		bits.flip(0, itemCount);

		final int[] inverse = new int[bits.cardinality()];
		int index = 0;
		for (int i = 0; i < itemCount; i++) {
			if (bits.get(i)) {
				inverse[index++] = i;
			}
		}

		// The old selection is cleared first, because select adds to it.
		table.deselectAll();
		table.select(inverse);
	}

	/**
	 * Set the table viewer data.
	 *
	 * @param p_TableViewer
	 *            The table viewer.
	 * @param p_LayoutData
	 *            The layout data for the table viewer.
	 * @param p_TableViewerData
	 *            The table viewer data.
	 * @return The original table viewer.
	 */
	// @formatter:off
	public static TableViewer setTableViewerData(final TableViewer p_TableViewer,
												 final Optional<Object> p_LayoutData,
												 final ITableViewerData<?> p_TableViewerData) {
	// @formatter:on
		checkNotNull(p_TableViewer, "Table viewer cannot be null.");
		final Table table = p_TableViewer.getTable();
		if (p_LayoutData.isPresent()) {
			table.setLayoutData(p_LayoutData.get());
		}

		// Existing columns are disposed, so this method can re-apply data to a viewer that has
		// already been set up.
		for (final TableColumn column : table.getColumns()) {
			column.dispose();
		}

		table.setLinesVisible(p_TableViewerData.getLinesVisible());
		table.setHeaderVisible(p_TableViewerData.getHeaderVisible());

		// Only the first column gets check-editing support. The flag is cleared after the first
		// pass of the loop.
		boolean useCheckData = (p_TableViewer instanceof CheckboxTableViewer);
		for (final ITableViewerColumnData<?> columnData : p_TableViewerData.getColumnData()) {
			final TableViewerColumn tableViewerColumn = new TableViewerColumn(p_TableViewer, SWT.NONE);
			final TableColumn tableColumn = tableViewerColumn.getColumn();
			tableColumn.setWidth(columnData.getWidth());
			tableColumn.setText(columnData.getText());
			tableColumn.setAlignment(columnData.getAlignment());
			tableViewerColumn.setLabelProvider(columnData.getLabelProvider());

			if (columnData.hasEditingSupport()) {
				EditingSupport editingSupport = null;
				if (useCheckData) {
					final CheckboxTableViewer ctv = (CheckboxTableViewer)p_TableViewer;
					editingSupport = columnData.getCheckEditingSupport(ctv);
				} else {
					editingSupport = columnData.getEditingSupport(p_TableViewer);
				}

				tableViewerColumn.setEditingSupport(editingSupport);
			}

			// Each column has its own sort direction. Clicking the current sort column toggles it.
			// Clicking a new column resets it to ascending.
			final boolean[] isNatural = { true };
			tableColumn.addSelectionListener(new SelectionAdapter() {
				private int getSortDirection() {
					return (isNatural[0] ? SWT.UP : SWT.DOWN);
				}

				private void toggleDirection() {
					isNatural[0] = !isNatural[0];
				}

				@Override
				public void widgetSelected(final SelectionEvent p_Event) {
					if (tableColumn == table.getSortColumn()) {
						toggleDirection();
					} else {
						isNatural[0] = true;
						table.setSortColumn(tableColumn);
					}

					table.setSortDirection(getSortDirection());
					p_TableViewer.setComparator(columnData.getViewerComparator(isNatural[0]));
					p_TableViewer.refresh();
				}
			});

			useCheckData = false;
		}

		// The content provider is set last, after the columns and label providers exist.
		p_TableViewer.setContentProvider(p_TableViewerData.getContentProvider());

		return p_TableViewer;
	}

}
