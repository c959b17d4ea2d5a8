/*
 * Checks both forms of Multisets2.copyHighestCountFirstThenSort on a multiset of four random
 * integers, added 10, 5, 5 and 3 times. The list must hold each distinct element once, highest
 * count first, with the two elements of count 5 placed in the order the tie breaker gives.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Multisets2Test {

	/**
	 * Seeded with the current time, so the values change from run to run.
	 */
	private static final Random r = new Random(System.currentTimeMillis());

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = Multisets2.class;
		Class<?> testingClass = Multisets2Test.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testCopyHighestCountFirstThenSortMultiset() {

		Multiset<Integer> ms = HashMultiset.create();
		Integer highest = r.nextInt();
		int highestCount = 10;
		IntStream.range(0, highestCount).forEach(x -> ms.add(highest));
		Integer tie1 = r.nextInt();
		int tieCount = 5;
		IntStream.range(0, tieCount).forEach(x -> ms.add(tie1));
		Integer tie2 = r.nextInt();
		IntStream.range(0, tieCount).forEach(x -> ms.add(tie2));
		Integer other = r.nextInt();
		int otherCount = 3;
		IntStream.range(0, otherCount).forEach(x -> ms.add(other));

		// Do some sorting
		List<Integer> list = Multisets2.<Integer>copyHighestCountFirstThenSort(ms);

		// Four distinct elements give four entries, not one per each of the 23 additions.
		Assert.assertEquals(4, list.size());

		Assert.assertEquals(highest, list.get(0));
		// Without a comparator, ties fall back to natural Integer order: for tie1 = 7 and tie2 =
		// -4, index 1 holds -4 and index 2 holds 7.
		Assert.assertEquals((Math.min(tie1, tie2)), list.get(1).intValue());
		Assert.assertEquals((Math.max(tie1, tie2)), list.get(2).intValue());
		Assert.assertEquals(other, list.get(3));
	}

	@Test
	public void testCopyHighestCountFirstThenSortMultisetComparator() {

		Multiset<Integer> ms = HashMultiset.create();
		Integer highest = r.nextInt();
		int highestCount = 10;
		IntStream.range(0, highestCount).forEach(x -> ms.add(highest));
		Integer tie1 = r.nextInt();
		int tieCount = 5;
		IntStream.range(0, tieCount).forEach(x -> ms.add(tie1));
		Integer tie2 = r.nextInt();
		IntStream.range(0, tieCount).forEach(x -> ms.add(tie2));
		Integer other = r.nextInt();
		int otherCount = 3;
		IntStream.range(0, otherCount).forEach(x -> ms.add(other));

		// Do some sorting
		List<Integer> list = Multisets2.<Integer>copyHighestCountFirstThenSort(ms, Comparator.reverseOrder());

		Assert.assertEquals(4, list.size());

		Assert.assertEquals(highest, list.get(0));
		// With Comparator.reverseOrder() as the tie breaker, the larger of the two tied values
		// comes first; counts still decide the first and last positions.
		Assert.assertEquals((Math.max(tie1, tie2)), list.get(1).intValue());
		Assert.assertEquals((Math.min(tie1, tie2)), list.get(2).intValue());
		Assert.assertEquals(other, list.get(3));
	}

}
