package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.util.Set;
import java.util.function.Function;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both names must be unique across constants, since lookups by variable name or by attribute name
 * would otherwise be ambiguous.
 */
public class VariableNameUGTest {
	/**
	 * Checks that there are no duplicate names within the enum.
	 * 
	 * @param  p_GetNameFunc     A function that specifies how to get the name from the enum value.
	 */
	private static void checkForUniqueNames(Function<VariableNameUG,String> p_GetNameFunc) {
		// Collects the names already seen so that a repeated name is caught on its second
		// occurrence.
		Set<String> names = Sets.newHashSet();
		Lists.newArrayList(VariableNameUG.values()).forEach(x -> {
			String name = p_GetNameFunc.apply(x);
			// A null name fails before the duplicate check is reached.
			Assert.assertNotNull(name);
			Assert.assertEquals(false, names.contains(name));
			names.add(name);
		});
	}
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = VariableNameUG.class;
		Class<?> testingClass = VariableNameUGTest.class;
		// Fails the class if VariableNameUG gains a public method that has no matching test here.
		_TestAll.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public final void testGetAttributeName() {
		checkForUniqueNames(x -> x.getAttributeName());
	}

	@Test
	public final void testGetName() {
		checkForUniqueNames(x -> x.getName());
	}
}
