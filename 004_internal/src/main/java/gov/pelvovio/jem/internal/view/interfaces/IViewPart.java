package gov.pelvovio.jem.internal.view.interfaces;

/***************************************************************************************************
 * Defines the interface for all eclipse view parts.
 * 
 **************************************************************************************************/
public interface IViewPart extends org.eclipse.ui.IViewPart, IView {

}
