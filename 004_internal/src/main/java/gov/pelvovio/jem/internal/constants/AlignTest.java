/*
 * Checks that every Align constant has a distinct style value, and that of recovers each constant
 * from its own value and from any OR of two values; both classes first go to
 * AllTests.assertHasRequiredMethods.
 */
package gov.pelvovio.jem.internal.constants;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Arrays;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlignTest
{
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = Align.class;
		Class<?> testingClass = AlignTest.class;
		
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}
	
	@Test
	public void testGetValue()
	{
		Set<Integer> values = Sets.newHashSet();
		
		Arrays.asList(Align.values()).forEach(a -> values.add(a.getValue()));
		
		Assert.assertEquals(Align.values().length, values.size());
	}
	
	@Test
	public void testOf()
	{
		// getLast on a single-flag result equals the constant only when that set holds just that
		// one constant, as when the flags share no bits.
		Arrays.asList(Align.values()).forEach(a -> Assert.assertEquals(a, Iterables.getLast(Align.of(a.getValue()))));
		
		for(Align a1 : Align.values())
		{
			for(Align a2 : Align.values())
			{
				Set<Align> of = Align.of(a1.getValue() | a2.getValue());
				Assert.assertTrue(of.contains(a1));
				Assert.assertTrue(of.contains(a2));
			}
		}
	}
}
