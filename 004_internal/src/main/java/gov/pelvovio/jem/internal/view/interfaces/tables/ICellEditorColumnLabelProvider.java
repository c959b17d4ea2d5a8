package gov.pelvovio.jem.internal.view.interfaces.tables;

/***************************************************************************************************
 * Defines the interface for a cell editor column label provider. Combines the interfaces for the
 * cell editor and column label provider simply because they are more often than not combined.
 * 
 **************************************************************************************************/
public interface ICellEditorColumnLabelProvider<T> extends IColumnLabelProvider<T>, ICellEditor<T> {

}
