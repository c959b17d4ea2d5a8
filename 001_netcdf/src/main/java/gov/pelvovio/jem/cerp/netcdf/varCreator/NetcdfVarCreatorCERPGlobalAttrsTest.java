/*
 * Checks that every CERPGlobalAttrs constant returns a non-null name from getName and that no two
 * constants return the same one. Before any test runs, both classes are handed to
 * AllTests.assertHasRequiredMethods.
 */
package gov.pelvovio.jem.cerp.netcdf.varCreator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.CERPGlobalAttrs;

import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetcdfVarCreatorCERPGlobalAttrsTest
{

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = CERPGlobalAttrs.class;
		Class<?> testingClass = NetcdfVarCreatorCERPGlobalAttrsTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public final void testGetName()
	{
		Set<String> names = Sets.newHashSet() ;
		Lists.newArrayList(CERPGlobalAttrs.values()).forEach(x-> {
			String name = x.getName();
			Assert.assertNotNull(name);
			// names holds only the names of earlier constants, so a repeated name fails at its
			// second occurrence.
			Assert.assertEquals(false, names.contains(name));
			names.add(name);
		});
	}

}
