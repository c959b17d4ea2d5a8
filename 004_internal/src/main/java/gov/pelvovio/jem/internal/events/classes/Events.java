/*
 * Acts as one process-wide property-change bus. Every static method works on the same
 * PropertyChangeSupport, so listeners added anywhere hear events fired anywhere until they are
 * removed. The fire overloads fill missing old and new values with null and all end in the
 * four-argument form.
 */
package gov.pelvovio.jem.internal.events.classes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collection;

public final class Events
{
	private static final PropertyChangeSupport s_PropertyChangeSupport = new PropertyChangeSupport(Events.class);

	public static void addPropertyChangeListener(PropertyChangeListener p_Listener)
	{
		s_PropertyChangeSupport.addPropertyChangeListener(p_Listener);
	}

	public static void firePropertyChange(Object p_Source, Object p_PropertyName)
	{
		firePropertyChange(p_Source, p_PropertyName, null, null);
	}

	public static void firePropertyChange(Object p_Source, Object p_PropertyName, Object p_NewValue)
	{
		firePropertyChange(p_Source, p_PropertyName, null, p_NewValue);
	}

	public static void firePropertyChange(Object p_Source, Object p_PropertyName, Object p_OldValue, Object p_NewValue)
	{
		if(hasListeners())
		{
			// The name goes through String.valueOf, so a null name becomes the text "null"; the
			// event's source is the caller's object, not Events.class.
			PropertyChangeEvent event = new PropertyChangeEvent(p_Source, String.valueOf(p_PropertyName), p_OldValue, p_NewValue);
	
			s_PropertyChangeSupport.firePropertyChange(event);
		}
	}

	public static Collection<PropertyChangeListener> getPropertyChangeListeners()
	{
		return Arrays.asList(s_PropertyChangeSupport.getPropertyChangeListeners());
	}
	
	public static boolean hasListeners()
	{
		// A null name asks whether any listener is registered for all properties.
		return s_PropertyChangeSupport.hasListeners(null);
	}

	public static void removePropertyChangeListener(PropertyChangeListener p_Listener)
	{
		s_PropertyChangeSupport.removePropertyChangeListener(p_Listener);
	}
}
