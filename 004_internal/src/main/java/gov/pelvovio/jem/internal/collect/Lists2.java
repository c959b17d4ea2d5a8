package gov.pelvovio.jem.internal.collect;

import java.util.Comparator;
import java.util.List;

public final class Lists2 {


	/**
	 * Returns the index of the given item as judged by the provided comparator.
	 * @param p_List
	 * @param p_Item
	 * @param p_Comparator
	 * @return item index, or -1 if not found
	 */
	public static <E> int indexOf(List<E> p_List, E p_Item, Comparator<E> p_Comparator)
	{
		for (int i = 0; i < p_List.size(); i++)
		{
			// The first match under the comparator wins, so a list with duplicates returns the
			// lowest index.
			if (p_Comparator.compare(p_List.get(i), p_Item) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	private Lists2() {}
}
