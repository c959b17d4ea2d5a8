package gov.pelvovio.jem.internal.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Named settings handed to conversions and factories. Keys are stored by their text, so an enum
 * constant and its name are the same key; values may be <code>null</code>.
 */
public class Properties
{
	private final Map<String, Object> m_Values = Maps.newHashMap();

	public Properties()
	{
	}

	/**
	 * @param p_KeyValuePairs keys and values in turn, e.g. <code>KEY_A, valueA, KEY_B, valueB</code>
	 */
	public Properties(Object... p_KeyValuePairs)
	{
		for(int i = 0; i < p_KeyValuePairs.length; i += 2)
		{
			put(p_KeyValuePairs[i], p_KeyValuePairs[i + 1]);
		}
	}

	/**
	 * @return the value, or <code>null</code> when the key is absent or holds <code>null</code>
	 */
	public Object get(Object p_Key)
	{
		return m_Values.get(String.valueOf(p_Key));
	}

	/**
	 * @return the value cast to the caller's type, or <code>null</code> when the key is absent
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOptionalCast(Object p_Key)
	{
		return (T) get(p_Key);
	}

	/**
	 * @return the value cast to the caller's type
	 * @throws IllegalArgumentException when the key is absent or holds <code>null</code>
	 */
	public <T> T getRequiredCast(Object p_Key)
	{
		Preconditions.checkArgument(get(p_Key) != null, "Required property missing: %s", p_Key);
		return getOptionalCast(p_Key);
	}

	/**
	 * @return the value previously held under the key, or <code>null</code>
	 */
	public Object put(Object p_Key, Object p_Value)
	{
		return m_Values.put(String.valueOf(p_Key), p_Value);
	}
}
