/*
 * Declares what a dialog view adds to IView: an initial size, opening with an int result, a choice
 * of whether opening blocks, and showing or hiding.
 */
package gov.pelvovio.jem.internal.view.interfaces;

import org.eclipse.swt.graphics.Point;

/***************************************************************************************************
 * Defines the interface for the main dialog view.
 * 
 **************************************************************************************************/
public interface IDialogView extends IView {

	Point getInitialSize();

	int open();

	void setBlockOnOpen(boolean p_Block);

	void setVisible(Boolean p_Visible);
}
