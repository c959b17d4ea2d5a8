package gov.pelvovio.jem.internal.cli;

import java.util.Optional;

/**
 * A type that represents a command line option with an optional argument. Your
 * application may make use of {@link CLIGetOpt} to handle basic CLI handling.
 *
 * @param <T>
 *          subtype of an {@linkplain Enum}
 */
@SuppressWarnings("javadoc")
public interface CLIOption<T extends Enum<T>> {

  /**
   * @return the {@linkplain Optional} format of the optional argument for this
   *         option
   */
  Optional<String> getArgumentFormat();

  /**
   * @return the option description
   */
  String getDescription();

  /**
   * Default implementation returns a lowercase, hyphen-delimited name based on the
   * option's {@code toString()}.
   */
  default String getName() {
    String string = toString();
    String lowerCase = string.toLowerCase();
    String replace = lowerCase.replace("_", "-");
    return replace;
  }

  /**
   * @return the enum constant's ordinal
   */
  int ordinal();
}
