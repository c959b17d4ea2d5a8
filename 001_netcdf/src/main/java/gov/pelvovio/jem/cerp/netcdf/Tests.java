package gov.pelvovio.jem.cerp.netcdf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Checks that a test class has one test for each method that a class declares.
 */
public final class Tests {

  private Tests() {
  }

  /**
   * Each method that p_ClassToTest declares, other than private, synthetic, toString and the
   * implicit enum methods, needs a public no-argument method "test" + its capitalized name on
   * p_TestingClass; when the name is overloaded, the capitalized simple names of the parameter
   * types follow ("[]" as "Array").
   *
   * @throws NoSuchMethodException naming the first missing test
   */
  public static void assertHasRequiredMethods(final Class<?> p_ClassToTest, final Class<?> p_TestingClass)
      throws NoSuchMethodException {
    final Method[] methods = Arrays.stream(p_ClassToTest.getDeclaredMethods())
        .filter(m -> !Modifier.isPrivate(m.getModifiers()) && !m.isSynthetic() && !m.isBridge())
        .filter(m -> !(m.getName().equals("toString") && m.getParameterCount() == 0))
        .filter(m -> !(p_ClassToTest.isEnum() && (m.getName().equals("values") && m.getParameterCount() == 0
            || m.getName().equals("valueOf") && Arrays.equals(m.getParameterTypes(), new Class<?>[] {String.class}))))
        .toArray(Method[]::new);
    for (final Method method : methods) {
      final StringBuilder name = new StringBuilder("test").append(capitalize(method.getName()));
      final boolean overloaded = Arrays.stream(methods).filter(m -> m.getName().equals(method.getName())).count() > 1;
      if (overloaded) {
        for (final Class<?> type : method.getParameterTypes()) {
          name.append(capitalize(type.getSimpleName().replace("[]", "Array")));
        }
      }
      try {
        p_TestingClass.getMethod(name.toString());
      } catch (final NoSuchMethodException e) {
        throw new NoSuchMethodException(p_TestingClass.getName() + " lacks " + name + "() for "
            + p_ClassToTest.getSimpleName() + "." + method.getName());
      }
    }
  }

  private static String capitalize(final String p_Name) {
    return Character.toUpperCase(p_Name.charAt(0)) + p_Name.substring(1);
  }
}
