/*
 * Describes one table column: header text, width, alignment, style flags, movability, the label
 * provider, editing support for plain or checkbox viewers, and sorting.
 */
package gov.pelvovio.jem.internal.view.interfaces.tables;

import java.util.Set;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;

public interface ITableViewerColumnData<T> {

	public static enum Style {
		NO_RESIZE
	}

	public static final int COLUMN_WIDTH_DEFAULT = 100;

	/**
	 * The boolean tells the comparison whether this column is the selected one, so sorting can
	 * differ then.
	 */
	int compare(boolean p_Column1Selected, T p_Element1, T p_Element2);

	int getAlignment();

	EditingSupport getCheckEditingSupport(CheckboxTableViewer p_TableViewer);

	EditingSupport getEditingSupport(TableViewer p_TableViewer);

	CellLabelProvider getLabelProvider();

	Set<Style> getStyle();

	String getText();

	ViewerComparator getViewerComparator(boolean p_IsSelected);

	int getWidth();

	boolean hasEditingSupport();

	boolean isMovable();

	boolean isResizable();
}
