/*
 * Common contract for all views, joining property-change listening with view utilities; createView
 * builds the view and hands back an IView rather than nothing.
 */
package gov.pelvovio.jem.internal.view.interfaces;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;
import gov.pelvovio.jem.internal.view.util.interfaces.IViewUtil;

/***************************************************************************************************
 * Defines the interface for all views.
 * 
 **************************************************************************************************/
public interface IView extends IPropertyChangeListenable, IViewUtil {

	IView createView();
}
