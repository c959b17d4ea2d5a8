/*
 * Unit tests for CheckboxData. They check that equality and hash code follow only the wrapped
 * object, and that the state survives a get and set. setUp builds a fresh wrapper with state true
 * before each test, and setUpBeforeClass passes both classes to AllTests.assertHasRequiredMethods.
 */
package gov.pelvovio.jem.internal.view.classes.tables;

import gov.pelvovio.jem.internal.AllTests;

import java.util.function.BiConsumer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckboxDataTest
{
    private CheckboxData<Object> m_CheckboxData;
    private Object m_Data;
    private boolean m_State;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        Class<?> classToTest = CheckboxData.class;
        Class<?> testingClass = CheckboxDataTest.class;

        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    /**
     * One helper drives both the equals and the hashCode tests. A wrapper with the same state and
     * the same data must match, and one with the same state but different data must not.
     */
    private void equalityTests(final BiConsumer<Object, Object> p_TestEquals,
                               final BiConsumer<Object, Object> p_TestNotEqual) throws Exception
    {
        p_TestEquals.accept(m_CheckboxData, new CheckboxData<>(m_State, m_Data));
        // A new Object uses identity equality, so it never equals m_Data, and the two wrappers
        // differ only in their data.
        p_TestNotEqual.accept(m_CheckboxData, new CheckboxData<>(m_State, new Object()));
    }

    @Before
    public void setUp() throws Exception
    {
        m_State = true;
        m_Data = new Object();

        m_CheckboxData = new CheckboxData<>(m_State, m_Data);
    }

    @Test
    public final void testEquals() throws Exception
    {
        BiConsumer<Object, Object> testEquals = (same, alsosame) -> Assert.assertEquals(same, alsosame);
        BiConsumer<Object, Object> testNotEqual = (one, two) -> Assert.assertNotEquals(one, two);

        equalityTests(testEquals, testNotEqual);
    }

    @Test
    public void testGetData()
    {
        Assert.assertEquals(m_Data, m_CheckboxData.getData());
    }

    @Test
    public void testGetState()
    {
        Assert.assertEquals(m_State, m_CheckboxData.getState());
    }

    @Test
    public final void testHashCode() throws Exception
    {
        BiConsumer<Object, Object> testEquals = (same, alsosame) -> Assert.assertEquals(same.hashCode(), alsosame.hashCode());
        BiConsumer<Object, Object> testNotEqual = (one, two) -> Assert.assertNotEquals(one.hashCode(), two.hashCode());

        equalityTests(testEquals, testNotEqual);
    }

    @Test
    public void testSetState()
    {
        Assert.assertEquals(m_State, m_CheckboxData.getState());

        // Flips the state to true's opposite to show that setState overwrites the value given to
        // the constructor.
        m_CheckboxData.setState( !m_State);

        Assert.assertEquals( !m_State, m_CheckboxData.getState());
    }

}
