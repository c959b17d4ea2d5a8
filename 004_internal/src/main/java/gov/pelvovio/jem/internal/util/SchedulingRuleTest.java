package gov.pelvovio.jem.internal.util;

import gov.pelvovio.jem.internal.AllTests;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SchedulingRuleTest provides test cases for the often-used and useful
 * methods within the SchedulingRule.
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SchedulingRuleTest {

	/*
	 * FIELDS
	 */

	private Object m_Key;
	private ISchedulingRule m_Rule;

	/*
	 * METHODS
	 */

	/**
	 * This method checks to make sure the test class and the class to test have
	 * the same exact method signatures.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Every public method of SchedulingRule needs a matching test method here, or the whole
		// class fails before any test runs.
		Class<?> classToTest = SchedulingRule.class;
		Class<?> testingClass = SchedulingRuleTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	/**
	 * This method creates the rule that subsequent tests will work with.
	 */
	@Before
	public void setUp() throws Exception {
		m_Key = new Object();
		// A fresh key per test keeps each test's rule independent of the others.
		m_Rule = SchedulingRule.of(m_Key);
	}

	/**
	 * This method tests the contains() of SchedulingRule.
	 */
	@Test
	public void testContains() {
		Assert.assertTrue(m_Rule.contains(m_Rule));
		// A second rule built from the same key must count as the same rule, so rule identity
		// depends on the key, not on the rule object.
		Assert.assertTrue(m_Rule.contains(SchedulingRule.of(m_Key)));
		// A rule built from a different key neither contains nor is contained.
		Assert.assertFalse(m_Rule.contains(SchedulingRule.of(new Object())));
	}

	/**
	 * This method tests the isConflicting() of SchedulingRule.
	 */
	@Test
	public void testIsConflicting() {
		Assert.assertTrue(m_Rule.isConflicting(m_Rule));
		// Two rules over the same key conflict, so jobs holding them cannot run at the same time.
		Assert.assertTrue(m_Rule.isConflicting(SchedulingRule.of(m_Key)));
		Assert.assertFalse(m_Rule.isConflicting(SchedulingRule.of(new Object())));
	}

	/**
	 * This method tests the of() of SchedulingRule.
	 */
	@Test
	public void testOf() {
		// Only checks that of() returns without throwing for a non-null key.
		SchedulingRule.of(m_Key);
	}
}
