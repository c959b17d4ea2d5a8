/*
 * Checks Lists2.indexOf with a String comparator on a three-element list.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.AllTests;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Lists2Test {

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = Lists2.class;
		Class<?> testingClass = Lists2Test.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testIndexOf() {
		String key = "needle";
		List<String> list = Lists.newArrayList("haystack", "needle", "morehay");
		// compareTo returns 0 only for "needle", the second element, so the expected index is 1
		// rather than -1.
		Assert.assertEquals(1, Lists2.indexOf(list, "needle", (k1, k2) -> k1.compareTo(k2)));
	}
}
