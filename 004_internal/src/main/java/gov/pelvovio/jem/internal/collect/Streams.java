package gov.pelvovio.jem.internal.collect;

import java.util.stream.Stream;

/**
 * Utility methods for working with Java 8 streams.
 */
public final class Streams {


	/**
	 * Creates an iterable wrapping a single-use stream. <strong>Do not</strong> store any object as a
	 * member field and use it across invocations, or the illegal-state exception will be thrown.
	 * @param p_Stream
	 * @return an iterable
	 */
	public static <T> Iterable<T> toIterable(Stream<T> p_Stream)
	{
		// Each call to iterator() asks the same stream for a new iterator; only the first works,
		// and a second iteration throws IllegalStateException.
		Iterable<T> iterable = () -> p_Stream.iterator();
		return iterable;
	}

	private Streams() {}
}
