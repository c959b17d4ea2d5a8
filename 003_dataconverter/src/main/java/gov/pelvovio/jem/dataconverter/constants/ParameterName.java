/*
 * Lists the recognised converter parameter names. convert turns a string-keyed map into an
 * immutable map keyed by these constants, keeping each value unchanged.
 */
package gov.pelvovio.jem.dataconverter.constants;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map.Entry;

public enum ParameterName
{
  SUGGESTED_TILE_SIZE,
  USE_JAI_IMAGEREAD,
  USE_MULTITHREADING;

  public static ImmutableMap<ParameterName, String> convert(ImmutableMap<String, String> p_Parameters)
  {
    ImmutableMap.Builder<ParameterName, String> builder = ImmutableMap.builder();
    Iterator<Entry<String, String>> iterator = p_Parameters.entrySet().iterator();

    while (iterator.hasNext())
    {
      Entry<String, String> entry = iterator.next();

      try
      {
        // valueOf needs an exact, case-sensitive match, so a key like "use_multithreading" throws
        // and the entry is dropped.
        ParameterName parameterName = ParameterName.valueOf(entry.getKey());
        // Distinct string keys give distinct constants, so the builder never receives a duplicate
        // key.
        builder.put(parameterName, entry.getValue());
      }

      catch (IllegalArgumentException ex)
      {
        // Unknown parameter names are skipped
      }
    }

    return builder.build();
  }
}
