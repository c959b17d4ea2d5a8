package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ImmutableSet;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public final class Sets2
{
	/**
	 * Transform a map into a set of {@link Map.Entry}, which are each separate objects.
	 * @param p_Map
	 */
	public static <K, V> Set<Map.Entry<K, V>> toEntrySet(Map<K, V> p_Map)
	{
		ImmutableSet.Builder<Map.Entry<K, V>> builder = ImmutableSet.builder();
		for (Map.Entry<K, V> entry : p_Map.entrySet())
		{
			// Each entry is a new mutable SimpleEntry, so setValue changes only the copy, not the
			// source map.
			builder.add(new AbstractMap.SimpleEntry<K, V>(entry.getKey(), entry.getValue()));
		}
		return builder.build();
	}

	/**
	 * Transform a map into a set of {@link Map.Entry}, which are each separate immutable objects.
	 * @param p_Map
	 */
	public static <K, V> Set<Map.Entry<K, V>> toImmutableEntrySet(Map<K, V> p_Map)
	{
		ImmutableSet.Builder<Map.Entry<K, V>> builder = ImmutableSet.builder();
		for (Map.Entry<K, V> entry : p_Map.entrySet())
		{
			// SimpleImmutableEntry rejects setValue, unlike the entries from toEntrySet.
			builder.add(new AbstractMap.SimpleImmutableEntry<K, V>(entry.getKey(), entry.getValue()));
		}
		return builder.build();
	}

	private Sets2() {}
}
