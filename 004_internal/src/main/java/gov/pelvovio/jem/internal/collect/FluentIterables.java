package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.FluentIterable;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class FluentIterables
{
	/**
	 * Returns a sequential {@link Stream} containing all elements in this fluent iterable.
	 * @param p_Iterable
	 */
	public static <T> Stream<T> toStream(FluentIterable<T> p_Iterable)
	{
		Iterator<T> iterator = p_Iterable.iterator();
		// Unknown size and ORDERED keep the iterable's order; false makes the stream sequential.
		// The returned stream can be consumed only once.
		Stream<T> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
		return stream;
	}

	private FluentIterables() {}
}
