/*
 * Checks every ValueAggregationMethod constant against three fixed lists: all NaN, no NaN, and the
 * same numbers padded with NaN. Descriptions and orders must each be distinct across constants,
 * and valuesSorted must list the orders as exactly 0, 1, 2 and so on.
 */
package gov.pelvovio.jem.internal.numbers;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class ValueAggregationMethodTest {

	private List<Number> m_ValuesAllNan;
	
	private List<Number> m_ValuesNoNan;
	
	private List<Number> m_ValuesSomeNan;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		AllTests.assertHasRequiredMethods(ValueAggregationMethod.class, ValueAggregationMethodTest.class);
	}
	
	/**
	 * Rebuilt before each test, so no test sees a list that another test changed.
	 */
	@Before
	public void setUp() throws Exception {
		/* Setup for test. */
		m_ValuesNoNan = Lists.newArrayList(0.0, 5.0, 10.0);
		m_ValuesSomeNan = Lists.newArrayList(Double.NaN, 0.0, 5.0, 10.0, Double.NaN);
		m_ValuesAllNan = Lists.newArrayList(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}
	
	@Test
	public final void testCalculate() {
		// The someNaN results must match the noNaN ones, so this predicate has to reject the NaN
		// entries.
		Predicate<Number> isValid = v -> !Numbers.isFillValue(v);
		
		for (ValueAggregationMethod m : ValueAggregationMethod.values()) {
			// assertEquals on objects uses Double.equals, which treats NaN as equal to NaN, so the
			// all-NaN check works; every method must return NaN when nothing passes the filter.
			Number allNaN = m.calculate(m_ValuesAllNan, v -> !Numbers.isFillValue(v));
			Number noNaN = m.calculate(m_ValuesNoNan, isValid);
			Number someNaN = m.calculate(m_ValuesSomeNan, isValid);
			
			/* Should always be NaN. */
			Assert.assertEquals(String.format("Method: %s, actual: %s, expected: %s", m, allNaN, Double.NaN), Double.NaN, allNaN);
			
			switch (m) {
			case AVERAGE:
				// Object equality requires the result to be a Double with exactly this value.
				Assert.assertEquals(5.0, noNaN);
				Assert.assertEquals(5.0, someNaN);
				break;
			case MAXIMUM:
				Assert.assertEquals(10.0, noNaN);
				Assert.assertEquals(10.0, someNaN);
				break;
			case MINIMUM:
				Assert.assertEquals(0.0, noNaN);
				Assert.assertEquals(0.0, someNaN);
				break;
			case STANDARD_DEVIATION:
				// Population deviation of 0, 5, 10 is sqrt(50 / 3), which is not exact in double,
				// hence the tolerance.
				Assert.assertEquals(4.08248, noNaN.doubleValue(), 1e-5);
				Assert.assertEquals(4.08248, someNaN.doubleValue(), 1e-5);
				break;
			case STANDARD_DEVIATION_SAMPLE:
				// Sample deviation of 0, 5, 10 is sqrt(50 / 2) = 5 exactly.
				Assert.assertEquals(5.0, noNaN);
				Assert.assertEquals(5.0, someNaN);
				break;
			case SUM:
				Assert.assertEquals(15.0, noNaN);
				Assert.assertEquals(15.0, someNaN);
				break;
			// Any constant added without a case here makes the test fail.
			default:
				throw new UnsupportedOperationException("No test defined for " + m);

			}
		}
	}

	@Test
	public final void testGetDescription() {
		Set<String> descriptions = Sets.newHashSet();
		
		for (ValueAggregationMethod v : ValueAggregationMethod.values()) {
			String description = v.getDescription();
			Assert.assertNotNull(description);
			descriptions.add(description);
		}
		
		// Equal sizes mean that no two constants share a description.
		Assert.assertEquals(ValueAggregationMethod.values().length, descriptions.size());
	}
	
	@Test
	public final void testGetOrder() {
		Set<Integer> orders = Arrays
			.asList(ValueAggregationMethod.values())
			.stream()
			.map(ValueAggregationMethod::getOrder)
			.collect(Collectors.toSet());
		
		Assert.assertEquals(ValueAggregationMethod.values().length, orders.size());
	}
	
	@Test
	public final void testValuesSorted() {
		SortedSet<ValueAggregationMethod> valuesSorted = ValueAggregationMethod.valuesSorted();
		
		Assert.assertEquals(ValueAggregationMethod.values().length, valuesSorted.size());
		
		for (int i = 0; i < valuesSorted.size(); i++) {
			// Passes only if the orders run from 0 to n - 1 without gaps, so that each order
			// matches its sorted position.
			Assert.assertEquals(i, Iterables.get(valuesSorted, i).getOrder());
		}
	}

}
