/*
 * Unit tests for Preference, each building a fresh instance from the fixed KEY and DESCRIPTION
 * plus a per-test default and checking one accessor. Most tests store a value through a typed
 * setter and read it back through the matching getter. The getter is wrapped in a Supplier so the
 * shared assertEquals helper can compare boxed results with equals. The listener tests rely on the
 * anonymous listener built in setUp, which sets m_ListenerFlag whenever the preference reports a
 * change. A class-level check through AllTests runs once before any test method.
 */
package gov.pelvovio.jem.internal.preferences;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.internal.Activator;
import gov.pelvovio.jem.internal.AllTests;

import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the test methods in ascending order of method name, so the run order is fixed rather than
 * left to reflection order.
 */
@FixMethodOrder(value = MethodSorters.NAME_ASCENDING)
public class PreferenceTest
{
  /**
   * Two-constant enum used by the enum, enum-set and string-conversion tests; because it does not
   * override toString, String.valueOf yields the constant name, such as "ANOTHER_VALUE", which
   * AnEnum.valueOf turns back into the constant.
   */
  private enum AnEnum
  {
    A_VALUE, ANOTHER_VALUE
  }

  private static final String DESCRIPTION = "description";
  private static final String KEY = "key";

  /**
   * Set to true by m_Listener on any property change; the listener tests read it before and after
   * a setter to see whether a change was reported.
   */
  private boolean m_ListenerFlag;

  /**
   * Built fresh in setUp before each test; the anonymous class captures this test instance, so its
   * events set this instance's m_ListenerFlag.
   */
  private IPropertyChangeListener m_Listener;

  /**
   * Compares against p_Supplier.get() with Assert.assertEquals(Object, Object); a primitive
   * returned by a getter is boxed to its wrapper, so the expected value needs the same wrapper
   * type, e.g. Integer 1 does not equal Long 1.
   */
  private static void assertEquals(Object p_Expected, Supplier<?> p_Supplier)
  {
    Assert.assertEquals(p_Expected, p_Supplier.get());
  }

  /**
   * Runs once before any test; if the check throws, no test method of this class runs.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception
  {
    final Class<?> classToTest = Preference.class;
    final Class<?> testingClass = PreferenceTest.class;
    AllTests.assertHasRequiredMethods(classToTest, testingClass);
  }

  @Before
  public void setUp() throws Exception
  {
    // Clears the flag so each test starts with no change recorded.
    m_ListenerFlag = false;
    m_Listener = new IPropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent p_Event)
      {
        m_ListenerFlag = true;
      }
    };
  }

  @Test
  public void testAddPropertyChangeListener()
  {
    // A null default is enough here because only the notification from setBoolean is checked.
    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    preference.addPropertyChangeListener(m_Listener);

    // Adding the listener alone must not trigger a notification.
    Assert.assertFalse(m_ListenerFlag);

    preference.setBoolean(true);

    Assert.assertTrue(m_ListenerFlag);
  }

  @Test
  public void testGetBoolean()
  {
    final Object defaultValue = false;
    final Boolean newValue = true;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setBoolean(newValue);

    // After setBoolean(true) over a false default, getBoolean must return the stored value, not
    // the default.
    assertEquals(newValue, preference::getBoolean);
  }

  @Test
  public void testGetDefaultBoolean()
  {
    final Object defaultValue = true;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultBoolean);
  }

  @Test
  public void testGetDefaultDouble()
  {
    // Math.PI autoboxes to Double, matching the boxed result of getDefaultDouble.
    final Object defaultValue = Math.PI;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultDouble);
  }

  @Test
  public void testGetDefaultEnum()
  {
    final Object defaultValue = AnEnum.A_VALUE;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    final Supplier<?> supplier = () -> preference.getDefaultEnum(AnEnum.class);
    assertEquals(defaultValue, supplier);
  }

  @Test
  public void testGetDefaultEnums()
  {
    final Object defaultValue = ImmutableSet.of(AnEnum.A_VALUE, AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    final Supplier<?> supplier = () -> preference.getDefaultEnums(AnEnum.class);
    assertEquals(defaultValue, supplier);
  }

  @Test
  public void testGetDefaultFloat()
  {
    // The cast makes the expected value a Float; the uncast Double Math.PI would not equal the
    // boxed float from getDefaultFloat.
    final Object defaultValue = (float) Math.PI;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultFloat);
  }

  @Test
  public void testGetDefaultInteger()
  {
    final Object defaultValue = 1;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultInteger);
  }

  @Test
  public void testGetDefaultLong()
  {
    // The l suffix makes the default a Long; a plain 1 would box to Integer and not equal the Long
    // from getDefaultLong.
    final Object defaultValue = 1l;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultLong);
  }

  @Test
  public void testGetDefaultString()
  {
    final Object defaultValue = "1";

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultString);
  }

  @Test
  public void testGetDefaultValue()
  {
    // The default is the string "ANOTHER_VALUE", and getDefaultValue must hand back that string
    // unchanged.
    final Object defaultValue = String.valueOf(AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    assertEquals(defaultValue, preference::getDefaultValue);
  }

  @Test
  public void testGetDefaultValueFunction()
  {
    final Object defaultValue = String.valueOf(AnEnum.A_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    // AnEnum::valueOf turns the stored default "A_VALUE" into AnEnum.A_VALUE, so this checks that
    // getDefaultValue(Function) applies the function to the default.
    final Function<String, ?> func = AnEnum::valueOf;
    final Supplier<?> supplier = () -> preference.getDefaultValue(func);
    assertEquals(AnEnum.A_VALUE, supplier);
  }

  @Test
  public void testGetDescription()
  {
    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    Assert.assertEquals(DESCRIPTION, preference.getDescription());
  }

  @Test
  public void testGetDouble()
  {
    final Object defaultValue = Double.valueOf(0);
    final Double newValue = Math.E;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDouble(newValue);

    assertEquals(newValue, preference::getDouble);
  }

  @Test
  public void testGetEnum()
  {
    final AnEnum newValue = AnEnum.A_VALUE;

    // A null default shows that setEnum and getEnum work with no default in place.
    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    preference.setEnum(newValue);

    final Supplier<?> supplier = () -> preference.getEnum(AnEnum.class);
    assertEquals(newValue, supplier);
  }

  @Test
  public void testGetEnums()
  {
    // Set equality ignores order and concrete type, so getEnums passes if it returns any Set
    // holding exactly these two constants.
    final ImmutableSet<AnEnum> newValue = ImmutableSet.of(AnEnum.A_VALUE, AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    preference.setEnums(newValue);

    final Supplier<?> supplier = () -> preference.getEnums(AnEnum.class);
    assertEquals(newValue, supplier);
  }

  @Test
  public void testGetFloat()
  {
    final Object defaultValue = Double.valueOf(0);
    final Float newValue = (float) Math.E;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setFloat(newValue);

    assertEquals(newValue, preference::getFloat);
  }

  @Test
  public void testGetID()
  {
    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    // The expected ID is the plugin ID and the key joined by a dot, i.e. PLUGIN_ID followed by
    // ".key".
    Assert.assertEquals(Activator.PLUGIN_ID + "." + KEY, preference.getID());
  }

  @Test
  public void testGetInteger()
  {
    final Object defaultValue = Integer.valueOf(0);
    final Integer newValue = Integer.valueOf(1);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setInteger(newValue);

    assertEquals(newValue, preference::getInteger);
  }

  @Test
  public void testGetLong()
  {
    final Object defaultValue = Long.valueOf(0);
    final Long newValue = Long.valueOf(2);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setLong(newValue);

    assertEquals(newValue, preference::getLong);
  }

  @Test
  public void testGetString()
  {
    final Object defaultValue = "-";
    final String newValue = "--";

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setString(newValue);

    assertEquals(newValue, preference::getString);
  }

  @Test
  public void testGetValue()
  {
    final Object defaultValue = null;
    final Object newValue = String.valueOf(AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setValue(newValue);

    // The stored string "ANOTHER_VALUE" goes through AnEnum::valueOf, so getValue must apply the
    // function to the current value rather than to the null default.
    final Function<String, ?> func = AnEnum::valueOf;
    final Supplier<?> supplier = () -> preference.getValue(func);
    assertEquals(AnEnum.ANOTHER_VALUE, supplier);
  }

  @Test
  public void testRemovePropertyChangeListener()
  {
    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    preference.addPropertyChangeListener(m_Listener);

    Assert.assertFalse(m_ListenerFlag);

    preference.setBoolean(true);

    Assert.assertTrue(m_ListenerFlag);

    // Reset so the assertion after removal only sees notifications from the second setBoolean.
    m_ListenerFlag = false;

    preference.removePropertyChangeListener(m_Listener);

    // The value goes from true to false, so this call is a change a still-registered listener
    // would be told of; the flag staying false shows the removal took effect.
    preference.setBoolean(false);

    Assert.assertFalse(m_ListenerFlag);
  }

  @Test
  public void testSetBoolean()
  {
    final Object defaultValue = null;
    final Boolean newValue = true;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setBoolean(newValue);

    assertEquals(newValue, preference::getBoolean);
  }

  @Test
  public void testSetDefaultBoolean()
  {
    final Object defaultValue = null;
    final Boolean newDefaultValue = true;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultBoolean(newDefaultValue);

    assertEquals(newDefaultValue, preference::getDefaultBoolean);
  }

  @Test
  public void testSetDefaultDouble()
  {
    final Object defaultValue = null;
    final Double newDefaultValue = 3.0;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultDouble(newDefaultValue);

    assertEquals(newDefaultValue, preference::getDefaultDouble);
  }

  @Test
  public void testSetDefaultEnum()
  {
    final Object defaultValue = null;
    final AnEnum newValue = AnEnum.A_VALUE;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultEnum(newValue);

    final Supplier<?> supplier = () -> preference.getDefaultEnum(AnEnum.class);
    assertEquals(newValue, supplier);
  }

  @Test
  public void testSetDefaultEnums()
  {
    final Object defaultValue = null;
    final ImmutableSet<AnEnum> newValue = ImmutableSet.of(AnEnum.A_VALUE, AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultEnums(newValue);

    final Supplier<?> supplier = () -> preference.getDefaultEnums(AnEnum.class);
    assertEquals(newValue, supplier);
  }

  @Test
  public void testSetDefaultFloat()
  {
    final Object defaultValue = null;
    final Float newDefaultValue = (float) -1.0;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultFloat(newDefaultValue);

    assertEquals(newDefaultValue, preference::getDefaultFloat);
  }

  @Test
  public void testSetDefaultInteger()
  {
    final Object defaultValue = null;
    final Integer newDefaultValue = -5;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultInteger(newDefaultValue);

    assertEquals(newDefaultValue, preference::getDefaultInteger);
  }

  @Test
  public void testSetDefaultLong()
  {
    final Object defaultValue = null;
    final Long newDefaultValue = -10l;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultLong(newDefaultValue);

    assertEquals(newDefaultValue, preference::getDefaultLong);
  }

  @Test
  public void testSetDefaultString()
  {
    final Object defaultValue = null;
    final String newDefaultValue = "...";

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultString(newDefaultValue);

    assertEquals(newDefaultValue, preference::getDefaultString);
  }

  @Test
  public void testSetDefaultValue()
  {
    final Object defaultValue = null;
    // The default is set as the enum constant itself, not its name, and getDefaultValue must
    // return it equal to A_VALUE.
    final Object newValue = AnEnum.A_VALUE;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDefaultValue(newValue);

    assertEquals(newValue, preference::getDefaultValue);
  }

  @Test
  public void testSetDouble()
  {
    final Object defaultValue = null;
    final Double newValue = 2 * Math.E;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setDouble(newValue);

    assertEquals(newValue, preference::getDouble);
  }

  @Test
  public void testSetEnum()
  {
    final AnEnum newValue = AnEnum.A_VALUE;

    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    preference.setEnum(newValue);

    final Supplier<?> supplier = () -> preference.getEnum(AnEnum.class);
    assertEquals(newValue, supplier);
  }

  @Test
  public void testSetEnums()
  {
    final ImmutableSet<AnEnum> newValue = ImmutableSet.of(AnEnum.A_VALUE, AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, null);

    preference.setEnums(newValue);

    final Supplier<?> supplier = () -> preference.getEnums(AnEnum.class);
    assertEquals(newValue, supplier);
  }

  @Test
  public void testSetFloat()
  {
    final Object defaultValue = null;
    final Float newValue = (float) (2 * Math.PI);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setFloat(newValue);

    assertEquals(newValue, preference::getFloat);
  }

  @Test
  public void testSetInteger()
  {
    final Object defaultValue = null;
    final Integer newValue = 10;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setInteger(newValue);

    assertEquals(newValue, preference::getInteger);
  }

  @Test
  public void testSetLong()
  {
    final Object defaultValue = null;
    final Long newValue = 5l;

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setLong(newValue);

    assertEquals(newValue, preference::getLong);
  }

  @Test
  public void testSetString()
  {
    final Object defaultValue = null;
    final String newValue = "t";

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setString(newValue);

    assertEquals(newValue, preference::getString);
  }

  @Test
  public void testSetValue()
  {
    final Object defaultValue = null;
    final Object newValue = String.valueOf(AnEnum.ANOTHER_VALUE);

    final Preference preference = new Preference(KEY, DESCRIPTION, defaultValue);

    preference.setValue(newValue);

    final Function<String, ?> func = AnEnum::valueOf;
    final Supplier<?> supplier = () -> preference.getValue(func);
    assertEquals(AnEnum.ANOTHER_VALUE, supplier);
  }
}
