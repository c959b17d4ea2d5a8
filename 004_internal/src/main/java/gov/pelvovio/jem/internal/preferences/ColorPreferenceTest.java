/*
 * JUnit 4 tests for ColorPreference, each built on one random color. setUp draws a value and wraps
 * it. The equality and hash tests share one helper that compares that wrapper with a fresh equal
 * one and with a wrapper of a different value. The remaining tests check getColor and the string
 * round trip.
 */
package gov.pelvovio.jem.internal.preferences;

import gov.pelvovio.jem.internal.AllTests;

import java.awt.Color;
import java.util.Random;
import java.util.function.BiConsumer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order: testEquals, testGetColor, testHashCode, testOf, testToColor.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ColorPreferenceTest {

	/**
	 * Seeded from the clock, so each run draws different colors and a failure may not repeat.
	 */
	private static final Random r = new Random(System.currentTimeMillis());

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = ColorPreference.class;
		Class<?> testingClass = ColorPreferenceTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	private Color m_Color;
	private ColorPreference m_ColorPreference;
	private int m_ColorValue;

	private void equalityTests(BiConsumer<Object, Object> p_TestEquals,
			BiConsumer<Object, Object> p_TestNotEqual) throws Exception {
		p_TestEquals.accept(m_ColorPreference, ColorPreference.of(m_Color));
		// nextInt(255) gives 0 to 254, which Color(int) reads as the blue byte with red and green
		// at zero, so two different draws always give unequal colors.
		int nextInt = r.nextInt(255);
		while ( nextInt == m_ColorValue ) {
			nextInt = r.nextInt(255); //must differ from the value chosen in setUp
		}
		p_TestNotEqual.accept(m_ColorPreference, ColorPreference.of(new Color(nextInt)));
	}

	@Before
	public void setUp() throws Exception {
		m_ColorValue = r.nextInt(255);
		m_Color = new Color(m_ColorValue);
		m_ColorPreference = ColorPreference.of(m_Color);
	}

	@Test
	public final void testEquals() throws Exception {
		BiConsumer<Object, Object> testEquals = (same, alsosame) -> {
			Assert.assertEquals(same, alsosame);
		};
		BiConsumer<Object, Object> testNotEqual = (one, two) -> {
			Assert.assertNotEquals(one, two);
		};
		equalityTests(testEquals, testNotEqual);
	}

	@Test
	public void testGetColor() {
		Assert.assertEquals(m_Color, m_ColorPreference.getColor());
	}

	@Test
	public final void testHashCode() throws Exception {
		BiConsumer<Object, Object> testEquals = (same, alsosame) -> {
			Assert.assertEquals(same.hashCode(), alsosame.hashCode());
		};
		BiConsumer<Object, Object> testNotEqual = (one, two) -> {
			Assert.assertNotEquals(one.hashCode(), two.hashCode());
		};
		equalityTests(testEquals, testNotEqual);
	}

	@Test
	public void testOf() {
		Assert.assertNotNull(ColorPreference.of(m_Color));
	}

	@Test
	public void testToColor() {
		Assert.assertEquals(m_Color, ColorPreference.toColor(m_ColorPreference.toString()));
	}

}
