/*
 * Checks that Sets2 copies each entry of a two-entry map into a set of separate entry objects,
 * with every key keeping its value.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.internal.AllTests;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Sets2Test {
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = Sets2.class;
		Class<?> testingClass = Sets2Test.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testToEntrySet() {
		// ImmutableMap.of takes alternating keys and values, so this maps 1 to 2 and 2 to 4.
		Map<Integer, Integer> map = ImmutableMap.of(1, 2, 2, 4);

		Set<Map.Entry<Integer, Integer>> entrySet = Sets2.toEntrySet(map);

		for (Map.Entry<Integer, Integer> entry : entrySet)
		{
			// toEntrySet is expected to wrap each pair in an AbstractMap.SimpleEntry.
			Assert.assertTrue(entry instanceof AbstractMap.SimpleEntry);

			// Inefficient, but it'll do for now
			if (entry.getKey().equals(1))
			{
				Assert.assertEquals(2, entry.getValue().intValue());
			} else if (entry.getKey().equals(2))
			{
				Assert.assertEquals(4, entry.getValue().intValue());
			}
			else
			{
				// Reached only when a key other than 1 or 2 shows up, which the source map cannot
				// supply.
				Assert.fail("What the heck just happened?");
			}
		}
	}

	@Test
	public void testToImmutableEntrySet() {
		Map<Integer, Integer> map = ImmutableMap.of(1, 2, 2, 4);

		// This test checks only keys and values, not the class of the entries.
		Set<Map.Entry<Integer, Integer>> entrySet = Sets2.toImmutableEntrySet(map);

		for (Map.Entry<Integer, Integer> entry : entrySet)
		{
			// Inefficient, but it'll do for now
			if (entry.getKey().equals(1))
			{
				Assert.assertEquals(2, entry.getValue().intValue());
			} else if (entry.getKey().equals(2))
			{
				Assert.assertEquals(4, entry.getValue().intValue());
			}
			else
			{
				Assert.fail("What the heck just happened?");
			}
		}
	}
}
