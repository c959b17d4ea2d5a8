/*
 * Checks that Streams.toIterable yields a stream's elements in order when it is iterated once.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.AllTests;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StreamsTest {
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = Streams.class;
		Class<?> testingClass = StreamsTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	public void testToIterable() {
		Iterable<Integer> iterable = Streams.toIterable(Stream.of(0, 1, 2, 3));
		// Lists.newArrayList iterates once, so the single-use stream is consumed exactly once.
		List<Integer> list = Lists.newArrayList(iterable);

		Assert.assertEquals(4, list.size());
		// Each index holds its own value, for example list.get(2) is 2, which shows that the order
		// is kept.
		IntStream.range(0, 4).forEach(v-> Assert.assertEquals(v, list.get(v).intValue()));
	}
}
