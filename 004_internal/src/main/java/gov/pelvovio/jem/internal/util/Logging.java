package gov.pelvovio.jem.internal.util;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Static forms of the progress logging that {@link gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter}
 * offers its subclasses, for code that is no presenter.
 */
public final class Logging
{
	/**
	 * Items kept at each end by {@link #abbreviate(Object[])}.
	 */
	private static final int ABBREVIATED_ENDS = 3;

	private static final Logger log = Logger.getLogger(Logging.class);

	/**
	 * Gives the text of each item, or for a long array only the first and last few with a
	 * "..." entry between them, e.g. <code>[a, b, c, ..., x, y, z]</code>.
	 */
	public static <T> String[] abbreviate(T[] p_Items)
	{
		if(p_Items.length <= 2 * ABBREVIATED_ENDS + 1)
		{
			return Arrays.stream(p_Items).map(String::valueOf).toArray(String[]::new);
		}
		String[] abbreviated = new String[2 * ABBREVIATED_ENDS + 1];
		for(int i = 0; i < ABBREVIATED_ENDS; i++)
		{
			abbreviated[i] = String.valueOf(p_Items[i]);
			abbreviated[abbreviated.length - 1 - i] = String.valueOf(p_Items[p_Items.length - 1 - i]);
		}
		abbreviated[ABBREVIATED_ENDS] = "...";
		return abbreviated;
	}

	/**
	 * Logs the task with the caller's file, line and method, then begins it on the monitor.
	 * 
	 * @param p_Monitor may be null
	 * @param p_Work may be negative (unknown)
	 */
	public static void beginTask(IProgressMonitor p_Monitor, String p_Message, int p_Work)
	{
		// Stack frame 1 is the method that called this one.
		StackTraceElement ste = new java.lang.Exception().getStackTrace()[1];
		log.info(String.format("(%s:%s) [%s] (%s units) -> %s", ste.getFileName(), ste.getLineNumber(), ste.getMethodName(), (p_Work < 0 ? "unknown" : String.valueOf(p_Work)), p_Message));
		if(p_Monitor != null)
		{
			p_Monitor.beginTask(p_Message, p_Work);
		}
	}

	/**
	 * Logs the sub-task with the caller's file, line and method, then shows it on the monitor.
	 * 
	 * @param p_Monitor may be null
	 */
	public static void subTask(IProgressMonitor p_Monitor, String p_Message)
	{
		StackTraceElement ste = new java.lang.Exception().getStackTrace()[1];
		log.info(String.format("(%s:%s) [%s] -> %s", ste.getFileName(), ste.getLineNumber(), ste.getMethodName(), p_Message));
		if(p_Monitor != null)
		{
			p_Monitor.subTask(p_Message);
		}
	}

	private Logging()
	{
	}
}
