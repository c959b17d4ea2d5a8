/*
 * Checks that every DimensionNameUG constant yields a non-null name that no earlier constant
 * already used, which keeps the four dimension names distinct.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for {@link DimensionNameUG}.
 */
public class DimensionNameUGTest
{
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		_TestAll.assertHasRequiredMethods(DimensionNameUG.class, DimensionNameUGTest.class);
	}

	/**
	 * Test method for {@link DimensionNameUG#getName()}.
	 */
	@Test
	public final void testGetName()
	{
		final Set<String> names = Sets.newHashSet();

		Lists.newArrayList(DimensionNameUG.values()).forEach(x ->
		{
			final String name = x.getName();

			Assert.assertNotNull(name);
			// The check comes before the add, so a duplicate name fails on its second occurrence.
			Assert.assertEquals(false, names.contains(name));

			names.add(name);
		});
	}
}
