/*
 * Wraps Eclipse Job state integers as enum constants. A table built at class load maps each value
 * back to its constant, and of() reads that table.
 */
package gov.pelvovio.jem.internal.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The states that {@link Job#getState()} reports.
 */
public enum JobState
{
	NONE(Job.NONE),
	RUNNING(Job.RUNNING),
	SLEEPING(Job.SLEEPING),
	WAITING(Job.WAITING);

	private static final Map<Integer, JobState> s_Lookup = Maps.newHashMap();

	static
	{
		for(JobState state : values())
		{
			// If two constants shared one value, of() would be ambiguous, so class loading fails
			// instead.
			Preconditions.checkState(!s_Lookup.containsKey(state.getValue()), "Duplicate value detected for state %s", state);
			s_Lookup.put(state.getValue(), state);
		}
	}

	/**
	 * @throws IllegalArgumentException for a value that is no job state
	 */
	public static JobState of(int p_State)
	{
		JobState state = s_Lookup.get(p_State);
		// A value that no constant holds, such as 3, fails here rather than returning null.
		Preconditions.checkArgument(state != null, "Unknown job state: %s", p_State);
		return state;
	}

	private final int m_Value;

	private JobState(int p_Value)
	{
		m_Value = p_Value;
	}

	public int getValue()
	{
		return m_Value;
	}
}
