/*
 * Checks FluentIterables.toStream by streaming a file-tree traversal and filtering it with
 * ordinary stream operations.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import gov.pelvovio.jem.internal.AllTests;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FluentIterablesTest {
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = FluentIterables.class;
		Class<?> testingClass = FluentIterablesTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testToStream() {
		// Walks the tree below the working directory depth-first in pre-order, so the result
		// depends on where the tests are run from.
		FluentIterable<File> breadthFirstTraversal = FluentIterable.from(Files.fileTraverser().depthFirstPreOrder(new File(".")));
		List<String> collect = FluentIterables.toStream(breadthFirstTraversal)
			.filter(File::isDirectory)
			.map(File::getName)
			.collect(Collectors.toList());

		// The traversal should include at least these directories
		List<String> expected = Lists.newArrayList("src", "test", "META-INF");
		// Each listed name must appear among the directory names found anywhere in the tree; extra
		// directories do not matter.
		expected.forEach(dir -> Assert.assertTrue(collect.contains(dir)));

	}
}
