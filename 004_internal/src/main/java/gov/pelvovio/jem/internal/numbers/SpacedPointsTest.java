/*
 * Tests each SpacedPoints strategy by comparing the points it returns on small ranges with values
 * worked out by hand, and checks how rangesBetween splits a range into pieces. Each test builds a
 * strategy from a static factory, copies the returned collection into a list so it can be read by
 * index, then checks the size before each value. Tests run in name order.
 */
package gov.pelvovio.jem.internal.numbers;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class SpacedPointsTest {

	/**
	 * Expected values below are written to seven decimal places, so a tolerance of 1e-6 covers the
	 * rounding of the written figures.
	 */
	private static final double TOLERANCE = 1e-6;
	
	/**
	 * Runs once before any test in this class, passing both classes to the shared AllTests helper.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		AllTests.assertHasRequiredMethods(SpacedPoints.class, SpacedPointsTest.class);
	}
	
	/**
	 * Increment 0.5 over [0, 1] gives floor(1 / 0.5) + 1 = 3 points, stepping 0.0, 0.5, 1.0 from
	 * the lower endpoint; a tolerance of Double.MIN_NORMAL makes the comparison practically exact.
	 */
	@Test
	public void testBetweenRangeDouble() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0.0, 0.5, 1.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.linearSpacing()
				.between(Range.closed(0.0, 1.0), 0.5));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), Double.MIN_NORMAL);
		}
	}
	
	/**
	 * With a count of 3 the step is (1 - 0) / 2 = 0.5, so indices 0 and 1 give 0.0 and 0.5, and
	 * the last index takes the upper endpoint 1.0.
	 */
	@Test
	public void testLinearSpacing() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0.0, 0.5, 1.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.linearSpacing()
				.between(Range.closed(0.0, 1.0), 3));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), Double.MIN_NORMAL);
		}
	}
	
	@Test
	public void testLinearSpacingEndpoints() {
		// As many points as asked for (e.g. 94), from exactly the lower to exactly the upper end.
		for (int count = 2; count < 200; count++) {
			List<Double> actual = Lists.newArrayList(SpacedPoints.linearSpacing().between(Range.closed(0.0, 1.0), count));
			// The points are gathered in a sorted set, so this size check also shows that no two
			// computed points collapsed into one.
			Assert.assertEquals(count, actual.size());
			Assert.assertEquals(0.0, actual.get(0), 0.0);
			// Exact equality holds because the last point is taken from the range's upper endpoint
			// rather than computed from the step.
			Assert.assertEquals(1.0, actual.get(count - 1), 0.0);
		}
	}

	/**
	 * Base e spaces three points over [1, e] as 1, (1 + e) / 2, e; their natural logs are 0,
	 * ln(1.8591...) = 0.6201145 and 1, which map unchanged onto [0, 1].
	 */
	@Test
	public void testLogarithmicSpacing() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0.0, 0.6201145, 1.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.logarithmicSpacing()
				.between(Range.closed(0.0, 1.0), 3));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), TOLERANCE);
		}
	}
	
	/**
	 * Base 2 spaces [1, 2] as 1, 1.5, 2; dividing each natural log by ln 2 gives 0, log2(1.5) =
	 * 0.5849625 and 1.
	 */
	@Test
	public void testLogarithmicSpacingDouble() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0.0, 0.5849625, 1.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.logarithmicSpacing(2.0)
				.between(Range.closed(0.0, 1.0), 3));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), TOLERANCE);
		}
	}
	
	/**
	 * Four points over [-2e, 2e] are -2e, -2e/3, 2e/3, 2e; at -2e/3 the logistic with k = 0.5 is 1
	 * / (1 + e^(e/3)) = 0.2878, and times 10 that gives 2.8779980. The raw ends would be about
	 * 0.62 and 9.38, so the expected 0 and 10 come from the endpoint overwrite.
	 */
	@Test
	public void testLogisticSpacing() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0D, 2.8779980, 7.1220019, 10.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.logisticSpacing(0.5)
				.between(Range.closed(0.0, 10.0), 4));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), TOLERANCE);
		}
	}
	
	/**
	 * Power e applied to the linear points 0, 0.5, 1 gives 0.5^e = 0.1519552 in the middle, while
	 * the ends stay 0 and 1.
	 */
	@Test
	public void testPowerSpacing() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0.0, 0.1519552, 1.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.powerSpacing()
				.between(Range.closed(0.0, 1.0), 3));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), TOLERANCE);
		}
	}
	
	/**
	 * The middle point is 0.5^5 = 0.03125.
	 */
	@Test
	public void testPowerSpacingDouble() {
		/* Build the expected values. */
		List<Double> expected = Lists.newArrayList(0.0, 0.03125, 1.0);
		
		/* Derive the actual values. */
		List<Double> actual = Lists.newArrayList(
				SpacedPoints
				.powerSpacing(5.0)
				.between(Range.closed(0.0, 1.0), 3));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i), TOLERANCE);
		}
	}
	
	@Test
	public void testRangesBetween() {
		/* Build the expected values. */
		List<Range<Double>> expected = Lists.newArrayList();
		// Three points 0, 0.5, 1 give two ranges; only the last is closed, so each split point
		// belongs to the range it starts and the upper endpoint belongs to exactly one range.
		expected.add(Range.closedOpen(0.0, 0.5));
		expected.add(Range.closed(0.5, 1.0));
		
		/* Derive the actual values. */
		List<Range<Double>> actual = Lists.newArrayList(
				SpacedPoints
				.linearSpacing()
				.rangesBetween(Range.closed(0.0, 1.0), 2));
		
		/* Compare. */
		Assert.assertEquals(expected.size(), actual.size());
		
		for (int i = 0; i < expected.size(); i++) {
			Assert.assertEquals(expected.get(i), actual.get(i));
		}
	}

	/**
	 * Equal results from two reads show that the returned collection holds fixed ranges rather
	 * than recomputing them through the counting function. With count 4 the points are 0, 0.25,
	 * 0.5, 0.75, 1, and the last range, [0.75, 1.0], is closed.
	 */
	@Test
	public void testRangesBetweenReadTwice() {
		Collection<Range<Double>> ranges = SpacedPoints.linearSpacing().rangesBetween(Range.closed(0.0, 1.0), 4);
		List<Range<Double>> first = Lists.newArrayList(ranges);
		Assert.assertEquals(first, Lists.newArrayList(ranges));
		Assert.assertTrue(ranges.contains(Range.closed(0.75, 1.0)));
	}
}
