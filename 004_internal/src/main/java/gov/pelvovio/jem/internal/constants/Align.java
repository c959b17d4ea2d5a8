/*
 * Maps SWT alignment style bits to enum constants. of tests each of the four flags against a style
 * word and collects every match into a new set. A combined style yields several constants, and a
 * style with none of the flags yields an empty set.
 */
package gov.pelvovio.jem.internal.constants;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;

public enum Align
{
	BOTTOM(SWT.BOTTOM),
	LEFT(SWT.LEFT),
	RIGHT(SWT.RIGHT),
	TOP(SWT.TOP);
	
	/**
	 * Filled on the first call to of, keyed by style value.
	 */
	private static final Map<Integer, Align> s_Lookup = Maps.newHashMap();
	
	public static Set<Align> of(int p_Style)
	{
		if(s_Lookup.isEmpty())
		{
			for(Align state : values())
			{
				Preconditions.checkState(!s_Lookup.containsKey(state.getValue()), "Duplicate value detected for state %s", state);
				s_Lookup.put(state.getValue(), state);
			}
		}
		
		Set<Align> alignments = Sets.newHashSet();
		
		if((p_Style & SWT.LEFT) == SWT.LEFT)
		{
			alignments.add(LEFT);
		}
		
		if((p_Style & SWT.RIGHT) == SWT.RIGHT)
		{
			alignments.add(RIGHT);
		}
		
		if((p_Style & SWT.TOP) == SWT.TOP)
		{
			alignments.add(TOP);
		}

		if((p_Style & SWT.BOTTOM) == SWT.BOTTOM)
		{
			alignments.add(BOTTOM);
		}
		
		return alignments;
	}
	
	private int m_Value;
	
	private Align(int p_StyleValue)
	{
		m_Value = p_StyleValue;
	}
	
	public int getValue()
	{
		return m_Value;
	}
}
