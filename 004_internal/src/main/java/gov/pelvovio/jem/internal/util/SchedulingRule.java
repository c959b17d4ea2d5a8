package gov.pelvovio.jem.internal.util;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A scheduling rule identified by a key: rules made from equal keys contain and conflict with
 * each other, so jobs holding them never run at the same time.
 */
public final class SchedulingRule implements ISchedulingRule
{
	public static SchedulingRule of(Object p_Key)
	{
		return new SchedulingRule(p_Key);
	}

	private final Object m_Key;

	private SchedulingRule(Object p_Key)
	{
		m_Key = p_Key;
	}

	@Override
	public boolean contains(ISchedulingRule p_Rule)
	{
		return isConflicting(p_Rule);
	}

	@Override
	public boolean isConflicting(ISchedulingRule p_Rule)
	{
		return p_Rule instanceof SchedulingRule && m_Key.equals(((SchedulingRule) p_Rule).m_Key);
	}
}
