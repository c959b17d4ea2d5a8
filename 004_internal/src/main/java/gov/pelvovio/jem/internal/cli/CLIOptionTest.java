/*
 * Tests the default getName of CLIOption on a local two-constant enum that overrides only the two
 * abstract methods.
 */
package gov.pelvovio.jem.internal.cli;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Optional;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CLIOptionTest {

  private enum TestOption implements CLIOption<TestOption> {

    /**
     * Despite its name, TEST_ARG has no argument format; only the names matter here.
     */
    TEST_ARG,
    TEST_NO_ARG;

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getArgumentFormat() {
      return Optional.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
      return "";
    }
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    AllTests.assertHasRequiredMethods(CLIOption.class, CLIOptionTest.class);
  }

  @Test
  public void testGetName() {
    // TEST_NO_ARG becomes test-no-arg: all lower case, with underscores turned into hyphens. Every
    // constant name here contains an underscore, so each result must contain a hyphen and none may
    // keep an underscore.
    Stream.of(TestOption.values())
      .map(CLIOption::getName)
      .peek(s -> Assert.assertFalse(s.contains("_")))
      .peek(s -> Assert.assertTrue(s.contains("-")))
      .forEach(s -> Assert.assertEquals(s.toLowerCase(), s));
  }
}
