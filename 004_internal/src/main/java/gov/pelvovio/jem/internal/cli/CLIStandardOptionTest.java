/*
 * Checks that each standard option is a flag and has a description.
 */
package gov.pelvovio.jem.internal.cli;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Optional;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CLIStandardOptionTest {

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    AllTests.assertHasRequiredMethods(CLIStandardOption.class, CLIStandardOptionTest.class);
  }

  @Test
  public void testGetArgumentFormat() {
    // A present format would make handleOpts register the option with a required argument.
    Stream.of(CLIStandardOption.values())
      .map(CLIStandardOption::getArgumentFormat)
      .map(Optional::isPresent)
      .forEach(Assert::assertFalse);
  }

  @Test
  public void testGetDescription() {
    // Unlike the ignored options, every standard option must have a non-empty description.
    Stream.of(CLIStandardOption.values())
    .map(CLIStandardOption::getDescription)
    .map(String::isEmpty)
    .forEach(Assert::assertFalse);
  }
}
