package gov.pelvovio.jem.internal.cli;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;

public final class CLIGetOpt {

  /**
   * The map key becomes the LongOpt value, so getopt reports this option by that key.
   */
  private static @NonNull LongOpt createLongOpt(Map.Entry<Integer, ? extends CLIOption<?>> p_OptEntry) {
    Integer index = p_OptEntry.getKey();
    CLIOption<?> option = p_OptEntry.getValue();
    Preconditions.checkArgument(option != null, "Option cannot be null.");
    return new LongOpt(option.getName(), toLongOptHasArg(option.getArgumentFormat().isPresent()), null, index.intValue());
  }

  private static List<LongOpt> createLongOpts(Map<Integer, ? extends CLIOption<?>> p_OptMap) {
    return p_OptMap.entrySet().stream().map(CLIGetOpt::createLongOpt).collect(Collectors.toList());
  }

  /**
   * Handles and processes the CLI opts. First, we will create the long opts from the passed
   * {@code p_OptionsClass}, make sure the CLI arguments are valid, and then process each valid CLI
   * option.
   *
   * @param <T>
   *          A subtype of {@link CLIOption} to be used to specify the possible options for your
   *          standalone application
   * @param p_ApplicationName
   *          The used application name when printing usage
   * @param p_Args
   *          The CLI arguments passed to this application
   * @param p_OptionsClass
   *          The {@link Class} instance for your {@link CLIOption} enum
   * @param p_Consumer
   *          A {@link Consumer} that will accept every opt and its optional argument
   * @return {@code true} if this application should run headless (not show the GUI). In this case,
   *         that is when the {@link CLIStandardOption#HEADLESS headless} opt is present
   */
  public static <T extends CLIOption<?>> boolean handleOpts(String p_ApplicationName, String[] p_Args,
      Class<T> p_OptionsClass, Consumer<Map.Entry<T, Optional<String>>> p_Consumer) {
    boolean headless = false;
    Map<Integer, CLIStandardOption> stdMap = Maps.newTreeMap();
    Map<Integer, T> tMap = Maps.newTreeMap();
    Map<Integer, CLIIgnoreOption> ignoreMap = Maps.newTreeMap();
    // Sorting follows the enum ordinal, so an option's id moves whenever a constant is reordered.
    // Only the shared map lookups below keep the ids in step.
    Stream.of(CLIStandardOption.values()).sorted().forEach(e -> stdMap.put(stdMap.size(), e));
    // Long-option ids are handed out as one running sequence: standard options first, then the
    // application's options, then the ignored ones, each group in ordinal order. With 2 standard
    // options and 11 application options, the application options get ids 2 to 12 and the ignored
    // options start at 13.
    Stream.of(p_OptionsClass.getEnumConstants()).sorted().forEach(e -> tMap.put(stdMap.size() + tMap.size(), e));
    Stream.of(CLIIgnoreOption.values()).sorted().forEach(e -> ignoreMap.put(stdMap.size() + tMap.size() + ignoreMap.size(), e));
    // The list is built in the same order as the maps, and each LongOpt carries its map key as the
    // value that getopt returns.
    List<LongOpt> longopts = Lists.newArrayList(Iterables.concat(createLongOpts(stdMap), createLongOpts(tMap), createLongOpts(ignoreMap)));
    // Only the short option "h" is declared. Any other short flag, or an unknown long one, comes
    // back as a value that is in none of the maps and falls to the usage exit.
    Getopt g = new Getopt(p_ApplicationName, p_Args, "h", longopts.toArray(new LongOpt[0]), true);
    int c;
    while ((c = g.getopt()) != -1) {
      // A code that matches no map key, such as '?' for a bad option, takes the final branch.
      if (stdMap.containsKey(c) || c == 'h') {
        CLIStandardOption cliStandardOption = c == 'h' ? CLIStandardOption.HELP : stdMap.get(c);
        switch (cliStandardOption) {
          case HEADLESS:
            headless = true;
            break;
          case HELP:
            CLIUsage.printUsage(p_OptionsClass);
            // The process exits here. The return only satisfies the compiler and is never reached
            // after System.exit.
            System.exit(0);
            return true;
          default:
            throw new IllegalArgumentException(String.format("Unhandled standard option: %s", cliStandardOption));
        }
      }
      else if (tMap.containsKey(c)) {
        T option = tMap.get(c);
        Preconditions.checkState(option != null, "Option %s is null", c);
        // only options that take an argument get one
        Optional<String> value = Optional.ofNullable(option.getArgumentFormat().isPresent() ? g.getOptarg() : null);
        p_Consumer.accept(Maps.immutableEntry(option, value));
      }
      else if (!ignoreMap.containsKey(c)) {
        CLIUsage.printUsage(p_OptionsClass);
        System.exit(1);
        return true;
      }
    }
    // An application option passed twice reaches the consumer once for each occurrence.
    return headless;
  }

  /**
   * An option with an argument format requires an argument, and one without takes none. Optional
   * arguments are never used.
   */
  private static int toLongOptHasArg(boolean p_HasArgument) {
    if (p_HasArgument) {
      return LongOpt.REQUIRED_ARGUMENT;
    }
    return LongOpt.NO_ARGUMENT;
  }

  private CLIGetOpt() {
  }
}
