/*
 * Gives a table column its look for each element of type T: text, tooltip, image, font and both
 * colours are each looked up from the element, so rows can differ.
 */
package gov.pelvovio.jem.internal.view.interfaces.tables;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/***************************************************************************************************
 * Defines the interface for a column label provider.
 * 
 **************************************************************************************************/
public interface IColumnLabelProvider<T> {

	Color getBackground(T p_Element);

	Font getFont(T p_Element);

	Color getForeground(T p_Element);

	Image getImage(T p_Element);

	String getText(T p_Element);

	String getToolTipText(T p_Element);
}
