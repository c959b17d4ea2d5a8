/*
 * Tests the per-instance listener methods of PropertyChangeListenable through one capturing
 * listener on a fresh object for each test. The fields record the last delivered event. Every fire
 * test checks that the source is the listenable itself and that values an overload omits arrive as
 * null. Each overload gets its own test, named by its parameter types, and
 * AllTests.assertHasRequiredMethods receives both classes before any test runs.
 */
package gov.pelvovio.jem.internal.events.classes;

import gov.pelvovio.jem.internal.AllTests;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertyChangeListenableTest
{
	private static final String NEW_VALUE = "new value";
	private static final String OLD_VALUE = "old value";
	private static final String PROPERTY  = "property";

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = PropertyChangeListenable.class;
		Class<?> testingClass = PropertyChangeListenableTest.class;
		
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}
	
	/**
	 * JUnit makes a new test instance per method, so these start null and the fresh listenable
	 * needs no tearDown.
	 */
	private PropertyChangeListenable m_Listenable;
	private PropertyChangeListener m_Listener;
	private Object m_NewValue;
	private Object m_OldValue;
	private String m_PropertyName;
	private Object m_Source;
	
	@Before
	public void setUp() throws Exception
	{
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
		
		// A new object per test keeps listeners from one test out of the next.
		m_Listenable = new PropertyChangeListenable();
		m_Listenable.addPropertyChangeListener(m_Listener);
	}

	@Test
	public void testAddPropertyChangeListener()
	{
		m_Listenable.removePropertyChangeListener(m_Listener);
		
		// Removing the only listener leaves none, so hasListeners must be false before re-adding.
		Assert.assertFalse(m_Listenable.hasListeners());
		
		m_Listenable.addPropertyChangeListener(m_Listener);
		
		Assert.assertTrue(m_Listenable.hasListeners());
	}

	@Test
	public void testDispose()
	{
		Assert.assertTrue(m_Listenable.hasListeners());
		
		// dispose must leave no listeners behind; the assertion before it confirms one was
		// present.
		m_Listenable.dispose();
		
		Assert.assertFalse(m_Listenable.hasListeners());
	}

	@Test
	public void testFirePropertyChangeObject()
	{
		// Typed as Object so the call binds to the Object-name overload;
		// testFirePropertyChangeString passes a String constant instead.
		Object propertyName = PROPERTY;
		Object newValue = null;
		Object oldValue = null;
		
		m_Listenable.firePropertyChange(propertyName);
		
		// The source is the listenable, not anything the test passes.
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(propertyName, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeObjectObject()
	{
		Object propertyName = PROPERTY;
		Object newValue = NEW_VALUE;
		Object oldValue = null;
		
		m_Listenable.firePropertyChange(propertyName, newValue);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(propertyName, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeObjectObjectObject()
	{
		Object propertyName = PROPERTY;
		Object newValue = NEW_VALUE;
		Object oldValue = OLD_VALUE;
		
		// Old value comes before new in the three-argument form.
		m_Listenable.firePropertyChange(propertyName, oldValue, newValue);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(propertyName, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeString()
	{
		String propertyName = PROPERTY;
		Object newValue = null;
		Object oldValue = null;
		
		m_Listenable.firePropertyChange(PROPERTY);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(PROPERTY, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeStringBooleanBoolean()
	{
		String propertyName = PROPERTY;
		boolean newValue = true;
		boolean oldValue = false;
		
		// Primitives reach the listener boxed, so they compare equal to Boolean.valueOf of the
		// locals; false and true differ, so the listener is called.
		m_Listenable.firePropertyChange(PROPERTY, false, true);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(PROPERTY, m_PropertyName);
		Assert.assertEquals(Boolean.valueOf(newValue), m_NewValue);
		Assert.assertEquals(Boolean.valueOf(oldValue), m_OldValue);
	}

	@Test
	public void testFirePropertyChangeStringIntInt()
	{
		String propertyName = PROPERTY;
		int newValue = 1;
		int oldValue = 0;
		
		// 0 and 1 arrive as Integer objects, hence the Integer.valueOf comparisons.
		m_Listenable.firePropertyChange(PROPERTY, oldValue, newValue);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(PROPERTY, m_PropertyName);
		Assert.assertEquals(Integer.valueOf(newValue), m_NewValue);
		Assert.assertEquals(Integer.valueOf(oldValue), m_OldValue);
	}

	@Test
	public void testFirePropertyChangeStringObject()
	{
		String propertyName = PROPERTY;
		Object newValue = NEW_VALUE;
		Object oldValue = null;
		
		// With a String name and one value, the value arrives as new and old is null.
		m_Listenable.firePropertyChange(PROPERTY, newValue);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(PROPERTY, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testFirePropertyChangeStringObjectObject()
	{
		String propertyName = PROPERTY;
		Object newValue = NEW_VALUE;
		Object oldValue = OLD_VALUE;
		
		m_Listenable.firePropertyChange(PROPERTY, oldValue, newValue);
		
		Assert.assertEquals(m_Listenable, m_Source);
		Assert.assertEquals(PROPERTY, m_PropertyName);
		Assert.assertEquals(newValue, m_NewValue);
		Assert.assertEquals(oldValue, m_OldValue);
	}

	@Test
	public void testGetPropertyChangeListeners()
	{
		// The array is wrapped in a list only to use size and contains.
		Collection<PropertyChangeListener> propertyChangeListeners = Arrays.asList(m_Listenable.getPropertyChangeListeners());
		
		// One listener, the one setUp added to this fresh instance.
		Assert.assertEquals(1, propertyChangeListeners.size());
		Assert.assertTrue(propertyChangeListeners.contains(m_Listener));
	}

	@Test
	public void testGetPropertyChangeSupport()
	{
		PropertyChangeSupport propertyChangeSupport = m_Listenable.getPropertyChangeSupport();
		
		Assert.assertNotNull(propertyChangeSupport);
	}

	@Test
	public void testHasListeners()
	{
		// True from the listener setUp added.
		Assert.assertTrue(m_Listenable.hasListeners());
	}

	@Test
	public void testRemovePropertyChangeListener()
	{
		Assert.assertTrue(m_Listenable.hasListeners());
		
		// After the only listener is removed, hasListeners reports false.
		m_Listenable.removePropertyChangeListener(m_Listener);
		
		Assert.assertFalse(m_Listenable.hasListeners());
	}
}
