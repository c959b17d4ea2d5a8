/*
 * Options that handleOpts handles itself: HEADLESS makes it return true, and HELP prints usage and
 * exits. Both are flags.
 */
package gov.pelvovio.jem.internal.cli;

import java.util.Optional;

/**
 * Standard command-line options.
 */
@SuppressWarnings("javadoc")
enum CLIStandardOption implements CLIOption<CLIStandardOption> {

  HEADLESS {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
      return "Run application in headless mode";
    }
  },
  HELP {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
      return "Print this usage";
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<String> getArgumentFormat() {
    // Shared by both constants, so neither takes an argument.
    return Optional.empty();
  }
}
