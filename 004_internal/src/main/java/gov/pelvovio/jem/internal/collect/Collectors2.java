package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Stream collectors into Guava's immutable collections.
 */
public final class Collectors2 {

	public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
		return ImmutableList.toImmutableList();
	}

	/**
	 * @throws IllegalArgumentException while collecting, on a duplicate key
	 */
	public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toImmutableMap(Function<? super T, ? extends K> p_KeyFunction, Function<? super T, ? extends V> p_ValueFunction) {
		return ImmutableMap.toImmutableMap(p_KeyFunction, p_ValueFunction);
	}

	/**
	 * Keeps every value of a repeated key, in encounter order.
	 */
	public static <T, K, V> Collector<T, ?, ImmutableListMultimap<K, V>> toImmutableMultimap(Function<? super T, ? extends K> p_KeyFunction, Function<? super T, ? extends V> p_ValueFunction) {
		return ImmutableListMultimap.toImmutableListMultimap(p_KeyFunction, p_ValueFunction);
	}

	private Collectors2() {
	}
}
