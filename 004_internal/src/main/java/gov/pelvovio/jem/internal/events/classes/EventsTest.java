/*
 * Tests the static Events bus with one capturing listener, added before each test and removed
 * after, because the bus keeps its listeners across tests. The fields hold the last event's
 * source, name and values, so each fire test checks what reached the listener, with null for any
 * value an overload omits.
 */
package gov.pelvovio.jem.internal.events.classes;

import gov.pelvovio.jem.internal.AllTests;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest
{
	private PropertyChangeListener m_Listener;
	private Object m_NewValue;
	private Object m_OldValue;
	private String m_PropertyName;
	private Object m_Source;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = Events.class;
		Class<?> testingClass = EventsTest.class;
		
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}
	
	@Before
	public void setUp() throws Exception
	{
		// Cleared so a field left set by an earlier test cannot make a later assertion pass.
		m_PropertyName = null;
		m_NewValue = null;
		m_OldValue = null;
		m_Source = null;
		
		m_Listener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent p_Event)
			{
				m_PropertyName = p_Event.getPropertyName();
				m_NewValue = p_Event.getNewValue();
				m_OldValue = p_Event.getOldValue();
				m_Source = p_Event.getSource();
			}
		};
		
		Events.addPropertyChangeListener(m_Listener);
	}
	
	@After
	public void tearDown()
	{
		// Without this removal, listeners would pile up on the shared bus, and the single-listener
		// count and the false hasListeners checks would fail; removing a listener that
		// testRemovePropertyChangeListener already removed does nothing.
		Events.removePropertyChangeListener(m_Listener);
	}

	@Test
	public void testAddPropertyChangeListener()
	{
		// Removed first so the assertion sees an empty bus, which holds only if no other code has
		// registered a listener.
		Events.removePropertyChangeListener(m_Listener);
		
		Assert.assertFalse(Events.hasListeners());
		
		Events.addPropertyChangeListener(m_Listener);
		
		Assert.assertTrue(Events.hasListeners());
	}

	@Test
	public void testFirePropertyChangeObjectObject()
	{
		String source = "source";
		String propertyName = "property";
		
		// With no values given, old and new both reach the listener as null.
		Events.firePropertyChange(source, propertyName);
		
		Assert.assertEquals(source, m_Source);
		Assert.assertEquals(propertyName, m_PropertyName);
		Assert.assertEquals(null, m_NewValue);
		Assert.assertEquals(null, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeObjectObjectObject()
	{
		String source = "source";
		String propertyName = "property";
		String newValue = "new value";
		
		Events.firePropertyChange(source, propertyName, newValue);
		
		Assert.assertEquals(source, m_Source);
		Assert.assertEquals(propertyName, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(null, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeObjectObjectObjectObject()
	{
		String source = "source";
		String propertyName = "property";
		String newValue = "new value";
		String oldValue = "old value";
		
		Events.firePropertyChange(source, propertyName, oldValue, newValue);
		
		Assert.assertEquals(source, m_Source);
		Assert.assertEquals(propertyName, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testGetPropertyChangeListeners()
	{
		Collection<PropertyChangeListener> propertyChangeListeners = Events.getPropertyChangeListeners();
		
		// Exactly one, because tearDown removed the previous test's listener before setUp added
		// this one.
		Assert.assertEquals(1, propertyChangeListeners.size());
		Assert.assertTrue(propertyChangeListeners.contains(m_Listener));
	}

	@Test
	public void testHasListeners()
	{
		Assert.assertTrue(Events.hasListeners());
	}

	@Test
	public void testRemovePropertyChangeListener()
	{
		Assert.assertTrue(Events.hasListeners());
		
		Events.removePropertyChangeListener(m_Listener);
		
		// False after removal because this listener was the only one on the bus.
		Assert.assertFalse(Events.hasListeners());
	}
}
