/*
 * Holds what is needed to set up a table viewer: the ordered column descriptions, the content
 * provider, and whether headers and grid lines show.
 */
package gov.pelvovio.jem.internal.view.interfaces.tables;

import com.google.common.collect.ImmutableList;

import org.eclipse.jface.viewers.IContentProvider;

/***************************************************************************************************
 * The interface for the data backing a table viewer.
 * 
 **************************************************************************************************/
public interface ITableViewerData<T> {

	ImmutableList<ITableViewerColumnData<T>> getColumnData();

	IContentProvider getContentProvider();

	boolean getHeaderVisible();

	boolean getLinesVisible();
}
