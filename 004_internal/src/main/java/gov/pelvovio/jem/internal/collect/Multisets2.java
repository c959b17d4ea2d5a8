package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public final class Multisets2
{
	/**
	 * Returns a list containing all elements of a {@link Multiset}, ordered by decreasing count, with
	 * elements of equal count in their natural order when they are comparable.
	 *
	 * @param p_Multiset
	 */
	public static <E> List<E> copyHighestCountFirstThenSort(final Multiset<E> p_Multiset)
	{
		return copyHighestCountFirstThenSort(p_Multiset, new Comparator<E>() {
			@Override
			public int compare(E t_Entry1, E t_Entry2)
			{
				// Non-comparable elements count as equal, so elements tied on count keep the order
				// of the stable sort input.
				if (t_Entry1 instanceof Comparable && t_Entry2 instanceof Comparable)
				{
					return ComparisonChain.start()
						.compare(Comparable.class.cast(t_Entry1), Comparable.class.cast(t_Entry2))
						.result();
				}
				return 0;
			}
		});
	}

	/**
	 * Returns a list containing all elements of a {@link Multiset}, ordered by decreasing count, with
	 * elements of equal count in the order given by the tie breaker.
	 *
	 * @param p_Multiset
	 */
	public static <E> List<E> copyHighestCountFirstThenSort(final Multiset<E> p_Multiset,
															final Comparator<E> p_TieBreaker)
	{
		final Ordering<Multiset.Entry<E>> DECREASING_COUNT_ORDERING = new Ordering<Multiset.Entry<E>>() {
			@Override
			public int compare(Multiset.Entry<E> entry1, Multiset.Entry<E> entry2) {
				ComparisonChain result = ComparisonChain.start()
					// Higher counts first
					.compare(entry2.getCount(), entry1.getCount())
					// Then break ties with the provided comparator
					.compare(entry1.getElement(), entry2.getElement(), p_TieBreaker);
				return result.result();
			}
		};

		// An immutable sorted copy taken now; later changes to the multiset are not reflected.
		List<Multiset.Entry<E>> sortedEntries = DECREASING_COUNT_ORDERING.immutableSortedCopy(p_Multiset.entrySet());
		// Lists.transform gives a lazy view over the sorted entries; each get maps the entry to
		// its element.
		return Lists.transform(sortedEntries, entry -> entry.getElement());
	}

	private Multisets2() {}
}
