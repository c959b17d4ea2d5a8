/*
 * Checks that every ignored option is a flag with an empty description, after the shared
 * method-match check.
 */
package gov.pelvovio.jem.internal.cli;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Optional;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CLIIgnoreOptionTest {

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    AllTests.assertHasRequiredMethods(CLIIgnoreOption.class, CLIIgnoreOptionTest.class);
  }

  @Test
  public void testGetArgumentFormat() {
    // Each argument format must be empty, so handleOpts registers these options without an
    // argument.
    Stream.of(CLIIgnoreOption.values())
      .map(CLIIgnoreOption::getArgumentFormat)
      .map(Optional::isPresent)
      .forEach(Assert::assertFalse);
  }

  @Test
  public void testGetDescription() {
    // Each description must be exactly the empty string.
    Stream.of(CLIIgnoreOption.values())
    .map(CLIIgnoreOption::getDescription)
    .map(String::isEmpty)
    .forEach(Assert::assertTrue);
  }
}
