/*
 * Editing contract over elements of type T: canEdit decides whether an element may be edited,
 * getCellEditor makes the JFace editor under a parent, and values pass as untyped Objects.
 */
package gov.pelvovio.jem.internal.view.interfaces.tables;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/***************************************************************************************************
 * Defines the interface for a cell editor.
 * 
 **************************************************************************************************/
public interface ICellEditor<T> {

	boolean canEdit(T p_Element);

	CellEditor getCellEditor(Composite p_Parent, T p_Element);

	Object getValue(T p_Element);

	void setValue(T p_Element, Object p_Value);
}
