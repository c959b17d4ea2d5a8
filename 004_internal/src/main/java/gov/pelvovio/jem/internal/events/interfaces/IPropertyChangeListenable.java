package gov.pelvovio.jem.internal.events.interfaces;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An object with its own listener registry. Events carry the registry's source (the listenable
 * itself) and the property name as text, as {@link gov.pelvovio.jem.internal.events.classes.Events}
 * does for the application-wide bus.
 */
public interface IPropertyChangeListenable
{
	// Stays abstract: a default body would clash with org.eclipse.ui.IWorkbenchPart.dispose() in
	// IViewPart.
	void dispose();

	PropertyChangeSupport getPropertyChangeSupport();

	default void addPropertyChangeListener(PropertyChangeListener p_Listener)
	{
		getPropertyChangeSupport().addPropertyChangeListener(p_Listener);
	}

	default void disposeListeners()
	{
		for(PropertyChangeListener listener : getPropertyChangeListeners())
		{
			removePropertyChangeListener(listener);
		}
	}

	default void firePropertyChange(Object p_PropertyName)
	{
		firePropertyChange(p_PropertyName, null, null);
	}

	default void firePropertyChange(Object p_PropertyName, Object p_NewValue)
	{
		firePropertyChange(p_PropertyName, null, p_NewValue);
	}

	default void firePropertyChange(Object p_PropertyName, Object p_OldValue, Object p_NewValue)
	{
		// Any name object is turned into text, so an enum constant arrives as its name.
		getPropertyChangeSupport().firePropertyChange(String.valueOf(p_PropertyName), p_OldValue, p_NewValue);
	}

	default void firePropertyChange(String p_PropertyName)
	{
		firePropertyChange(p_PropertyName, null, null);
	}

	default void firePropertyChange(String p_PropertyName, boolean p_OldValue, boolean p_NewValue)
	{
		getPropertyChangeSupport().firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
	}

	default void firePropertyChange(String p_PropertyName, int p_OldValue, int p_NewValue)
	{
		getPropertyChangeSupport().firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
	}

	default void firePropertyChange(String p_PropertyName, Object p_NewValue)
	{
		firePropertyChange(p_PropertyName, null, p_NewValue);
	}

	default void firePropertyChange(String p_PropertyName, Object p_OldValue, Object p_NewValue)
	{
		getPropertyChangeSupport().firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
	}

	default PropertyChangeListener[] getPropertyChangeListeners()
	{
		return getPropertyChangeSupport().getPropertyChangeListeners();
	}

	default boolean hasListeners()
	{
		// A null name checks only listeners registered for all properties.
		return getPropertyChangeSupport().hasListeners(null);
	}

	default void removePropertyChangeListener(PropertyChangeListener p_Listener)
	{
		getPropertyChangeSupport().removePropertyChangeListener(p_Listener);
	}
}
