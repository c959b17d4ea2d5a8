package gov.pelvovio.jem.internal.cli;

import java.util.stream.Stream;

/**
 * Generic class to create the output for the command-line help text.
 */
public final class CLIUsage
{
	/**
	 * Prints the CLIOption to the console in the format:
	 * <pre>
	--${NAME} ${ARGUMENT_FORMAT}

		${DESCRIPTION}
	 * </pre>
	 * @param p_Option
	 */
	public static void printOpt(CLIOption<?> p_Option)
	{
		// Each option prints as a tab-indented name line, with the argument format appended after
		// a space when present, then a double-tab description line; the trailing %n plus println
		// leaves a blank line between options.
		System.out.println(String.format("\t--%s%n\t\t%s%n",
				p_Option.getArgumentFormat().isPresent()
					? String.format("%s %s", p_Option.getName(), p_Option.getArgumentFormat().get())
					: p_Option.getName(),
				p_Option.getDescription()
			));
	}

	/**
	 * Prints the usage for the {@link CLIOption} instance, including all {@link CLIStandardOption}s
	 * and options from the given enum class.
	 * @param p_OptionsClass
	 */
	@SuppressWarnings("unchecked")
	public static void printUsage(Class<? extends CLIOption<?>> p_OptionsClass)
	{
		System.out.println("Usage: ");

		// Print all standard options
		Stream.of(CLIStandardOption.values())
			.sorted()
			.forEach(CLIUsage::printOpt);

		// Print all options from the provided class
		CLIOption<?>[] enumConstants = p_OptionsClass.getEnumConstants();
		// The cast assumes the class is an enum; getEnumConstants returns null for a non-enum
		// class and Stream.of would then fail. Sorting uses enum declaration order.
		Stream.of((CLIOption<?>[]) enumConstants)
			.sorted()
			.forEach(CLIUsage::printOpt);
	}

	private CLIUsage()
	{
	}
}
