package gov.pelvovio.jem.internal.test;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks that a test class has a test for each method of the class it tests.
 */
public final class Tests
{
	/**
	 * Requires, for each public, non-abstract method that <code>p_ClassToTest</code> declares itself, a
	 * method of <code>p_TestingClass</code> whose name starts with "test" and the method's name with a capital
	 * first letter, e.g. <code>testGetValue</code> for <code>getValue()</code>. Overloads may be told apart by a
	 * suffix, e.g. <code>testAddFileArray</code>. <code>toString()</code>, compiler-made methods and an enum's
	 * <code>values()</code> and <code>valueOf(String)</code> need no test.
	 * 
	 * @throws NoSuchMethodException naming every method without a test
	 */
	public static void assertHasRequiredMethods(Class<?> p_ClassToTest, Class<?> p_TestingClass) throws NoSuchMethodException
	{
		List<String> testNames = Arrays.stream(p_TestingClass.getDeclaredMethods()).map(Method::getName).collect(Collectors.toList());
		List<String> missing = Arrays.stream(p_ClassToTest.getDeclaredMethods())
				.filter(m -> isRequired(p_ClassToTest, m))
				.filter(m -> testNames.stream().noneMatch(t -> t.startsWith(testName(m))))
				.map(m -> testName(m) + " for " + m)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
		if(!missing.isEmpty())
		{
			throw new NoSuchMethodException(String.format("%s lacks tests of %s: %s", p_TestingClass.getSimpleName(), p_ClassToTest.getSimpleName(), missing));
		}
	}

	private static boolean isRequired(Class<?> p_ClassToTest, Method p_Method)
	{
		int modifiers = p_Method.getModifiers();
		if(p_Method.isSynthetic() || !Modifier.isPublic(modifiers) || Modifier.isAbstract(modifiers))
		{
			return false;
		}
		if(p_Method.getName().equals("toString") && p_Method.getParameterCount() == 0)
		{
			return false;
		}
		if(p_ClassToTest.isEnum() && Modifier.isStatic(modifiers)
				&& (p_Method.getName().equals("values") && p_Method.getParameterCount() == 0
				|| p_Method.getName().equals("valueOf") && Arrays.equals(p_Method.getParameterTypes(), new Class<?>[] {String.class})))
		{
			return false;
		}
		return true;
	}

	private static String testName(Method p_Method)
	{
		String name = p_Method.getName();
		return "test" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private Tests()
	{
	}
}
