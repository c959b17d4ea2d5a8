package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * A class that can be iterated over. If you hold onto this object for
 * a long time it could be an issue, because you will get bad results
 * if the selection has changed since creating this object.
 */
public final class StructuredSelectionIterable<T>
implements Iterable<T> {


	private final IStructuredSelection m_StructuredSelection;

	/**
	 * Create an iterable from the given selection, which may or may not
	 * be the correct selection to iterate over depending when you
	 * happen to be doing it.
	 * @param p_Selection
	 */
	public static <T> StructuredSelectionIterable<T> of(ISelection p_Selection)
	{
		return new StructuredSelectionIterable<T>(p_Selection);
	}


	/**
	 * Creates a new structured selection iterator from the given SWT
	 * selection.
	 * @param p_Selection may be any thing
	 */
	private StructuredSelectionIterable(ISelection p_Selection)
	{
		// A selection that is not structured, including null, is stored as null and iterates as
		// empty.
		if (p_Selection instanceof IStructuredSelection) {
			m_StructuredSelection = (IStructuredSelection) p_Selection;
		} else {
			m_StructuredSelection = null;
		}
	}

	/**
	 * Builds a new iterator over the current selection, so the answer reflects the selection as it
	 * is now.
	 */
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@Override
	public Iterator<T> iterator() {
		// Not a structured selection: nothing to iterate over
		if (m_StructuredSelection == null)
		{
			ImmutableList<T> empty = ImmutableList.of();
			return empty.iterator();
		}

			    return new UnmodifiableIterator<T>() {

			        // Iterator over the state of the selection
			        // at the time of creation of this object.
			        final Iterator m_Iterator
			            = m_StructuredSelection.iterator();

			        @Override
			        public boolean hasNext() {
			            return m_Iterator.hasNext();
			        }

			        @SuppressWarnings("unchecked")
					@Override
			        public T next() {
			            Object next = m_Iterator.next();
			            // Unchecked cast: a wrong element type only shows up as a
			            // ClassCastException where the caller uses the element as T.
			            return (T) next;
			        }
			    };
	}
}
