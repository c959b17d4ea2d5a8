/*
 * Checks the three collectors of Collectors2 on small integer streams, looking at the size and
 * contents of each immutable result. The test methods run in name order.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import gov.pelvovio.jem.internal.AllTests;

import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Collectors2Test {
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = Collectors2.class;
		Class<?> testingClass = Collectors2Test.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testToImmutableList() {
		ImmutableList<Integer> collect = Stream.of(1, 2, 3).collect(Collectors2.toImmutableList());
		Assert.assertEquals(3, collect.size());
		Assert.assertTrue(collect.contains(1) && collect.contains(2) && collect.contains(3));
	}

	@Test
	public void testToImmutableMap() {
		// Keys map to themselves and values to double the key, so the expected map is {1=2, 2=4}.
		ImmutableMap<Integer, Integer> collect =
			Stream.of(1, 2)
			.collect(
				Collectors2.toImmutableMap(
					v -> v,
					v -> v*2
				)
			);
		Assert.assertEquals(2, collect.size());
		Stream.of(1, 2).forEach(k -> Assert.assertEquals(k*2, collect.get(k).intValue()));
	}

	@Test
	public void testToImmutableMultimap() {
		// Each key gets exactly one value, so the size is 2 and the single value under key k sits
		// at index 0 of get(k); for example, key 2 gives 4.
		ImmutableMultimap<Integer, Integer> collect =
			Stream.of(1, 2)
			.collect(
				Collectors2.toImmutableMultimap(
					v -> v,
					v -> v*2
				)
			);
		Assert.assertEquals(2, collect.size());
		Stream.of(1, 2).forEach(k -> Assert.assertEquals(k*2, collect.get(k).asList().get(0).intValue()));
	}
}
