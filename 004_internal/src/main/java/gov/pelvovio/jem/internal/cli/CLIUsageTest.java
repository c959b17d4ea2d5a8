/*
 * Checks CLIUsage by pointing System.out at a temporary file, calling the printing methods, then
 * reading the file back and spot-checking the text for each option's name, argument format and
 * description. A private enum supplies two options, one with an argument format and one without,
 * so both branches of the format choice in printOpt are exercised. Each test saves System.out
 * first and sets it back in a finally block, so later tests still print to the console.
 */
package gov.pelvovio.jem.internal.cli;

import gov.pelvovio.jem.internal.AllTests;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CLIUsageTest {

	/**
	 * TEST_ARG reports a present argument format and TEST_NO_ARG an empty one; both constants
	 * share the same description.
	 */
	private enum TestOption implements CLIOption<TestOption>
	{
		TEST_ARG
		{
			@Override
			public Optional<String> getArgumentFormat()
			{
				return Optional.of("argument format");
			}
		},
		TEST_NO_ARG
		{
			@Override
			public Optional<String> getArgumentFormat()
			{
				return Optional.empty();
			}
		};

		@Override
		public String getDescription()
		{
			return "a description";
		}
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = CLIUsage.class;
		Class<?> testingClass = CLIUsageTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testPrintOpt() throws IOException {
		PrintStream out = System.out;
		try {
			for (TestOption testOption : TestOption.values())
			{
				// A fresh file per option keeps one option's output out of the next option's
				// checks.
				File tempFile = File.createTempFile(CLIUsageTest.class.getSimpleName(), ".txt");
				tempFile.deleteOnExit();

				// Closing the stream at the end of this block flushes what printOpt wrote before
				// the file is read back.
				try (PrintStream ps = new PrintStream(tempFile))
				{
					System.setOut(ps);
					CLIUsage.printOpt(testOption);
				}

				// Lines are joined with the two-character text backslash-n, giving one string that
				// the contains checks below can search.
				String contents = Files.readAllLines(tempFile.toPath())
						.stream()
						.collect(Collectors.joining("\\n"));

				// Just spot check
				Assert.assertTrue(contents.contains("--"));
				Assert.assertTrue(contents.contains(testOption.getName()));
				if (testOption.getArgumentFormat().isPresent())
				{
					Assert.assertTrue(contents.contains(testOption.getArgumentFormat().get()));
				}
				Assert.assertTrue(contents.contains(testOption.getDescription()));
			}
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void testPrintUsage() throws IOException {
		PrintStream out = System.out;
		File tempFile = File.createTempFile(CLIUsageTest.class.getSimpleName(), ".txt");
		tempFile.deleteOnExit();

		try (PrintStream ps = new PrintStream(tempFile))
		{
			// Capture stdout
			System.setOut(ps);

			// The output also holds the standard options, but only TestOption's entries are
			// checked below.
			CLIUsage.printUsage(TestOption.class);
		} finally {
			// Restore stdout
			System.setOut(out);
		}

		// Read all lines from the temp file into a single-line string reifying the '\n' characters in the original string
		String contents = Files.readAllLines(tempFile.toPath())
				.stream()
				.collect(Collectors.joining("\\n"));

		for (TestOption testOption : TestOption.values())
		{
			// Just spot check
			Assert.assertTrue(contents.contains("--"));
			Assert.assertTrue(contents.contains(testOption.getName()));
			if (testOption.getArgumentFormat().isPresent())
			{
				Assert.assertTrue(contents.contains(testOption.getArgumentFormat().get()));
			}
			Assert.assertTrue(contents.contains(testOption.getDescription()));
		}

		// Lots of stuff not tested, but probably fairly safe
	}

}
