/*
 * Gives each instance its own listener registry and exposes it through getPropertyChangeSupport;
 * dispose delegates to disposeListeners.
 */
package gov.pelvovio.jem.internal.events.classes;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;

import java.beans.PropertyChangeSupport;

public class PropertyChangeListenable implements IPropertyChangeListenable
{
	/**
	 * Built with this object as its source bean.
	 */
	protected final PropertyChangeSupport m_PropertyChangeSupport = new PropertyChangeSupport(this);
	
	@Override
	public void dispose()
	{
		disposeListeners();
	}
	
	@Override
	public PropertyChangeSupport getPropertyChangeSupport()
	{
		return m_PropertyChangeSupport;
	}
}
