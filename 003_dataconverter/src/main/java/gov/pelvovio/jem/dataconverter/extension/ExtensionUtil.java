package gov.pelvovio.jem.dataconverter.extension;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Consumer;

/**
 * Extension utilities.
 */
public final class ExtensionUtil {

	/**
	 * Default listener that ignores results, so callers never get a null listener.
	 */
	private static Consumer<List<String>> s_ResultListener = new Consumer<List<String>>() {
		@Override
		public void accept(final List<String> p_Param) {

		}
	};

	private static List<String> s_StartPaths = Lists.newArrayList();

	/**
	 * @return The consumer that will receive the result when the extension completes.
	 */
	public static Consumer<List<String>> getResultListener() {
		return s_ResultListener;
	}

	/**
	 * @return An immutable copy of the start paths.
	 */
	public static List<String> getStartPaths() {
		// Copies the list, so later changes to the stored list do not show through, and the copy
		// cannot be modified.
		return ImmutableList.copyOf(s_StartPaths);
	}

	/**
	 * Set the result listener. A <code>null</code> value keeps the current listener.
	 * @param p_ResultListener A consumer function.
	 */
	public static void setResultListener(final Consumer<List<String>> p_ResultListener) {
		// Passing null leaves the current listener unchanged, so the field is never null.
		s_ResultListener = MoreObjects.firstNonNull(p_ResultListener, s_ResultListener);
	}

	/**
	 * Set the start paths. A <code>null</code> value clears them.
	 * @param p_StartPaths The start paths.
	 */
	public static void setStartPaths(final List<String> p_StartPaths) {
		// The given list is stored as is, and changes made to it later by the caller are seen
		// here.
		s_StartPaths = MoreObjects.firstNonNull(p_StartPaths, Lists.<String> newArrayList());
	}
}
