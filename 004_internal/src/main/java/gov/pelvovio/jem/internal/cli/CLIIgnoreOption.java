/*
 * Command-line names that handleOpts accepts and then skips without calling the consumer; none
 * takes an argument and each has an empty description.
 */
package gov.pelvovio.jem.internal.cli;

import java.util.Optional;

@SuppressWarnings("javadoc")
enum CLIIgnoreOption implements CLIOption<CLIIgnoreOption> {

  /**
   * Overrides getName because the default would give clear-persisted-state, while the name that
   * must be matched is camel-case.
   */
  CLEAR_PERSISTED_STATE {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      return "clearPersistedState";
    }
  },
  DEBUG {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      return "debug";
    }
  },
  NO_SPLASH {
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
      return "nosplash";
    }
  };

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
