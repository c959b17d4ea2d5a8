package gov.pelvovio.jem.internal.conf;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.google.common.base.Splitter;

import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.preferences.Preference;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keys used to store values in a {@link Config}.
 *
 * @param <E> Used to constrain the type of {@link Enum}.
 */
public interface IConfigKey<E extends Enum<E>> extends Comparable<E> {

  /**
   * @return Returns the default value for this key.
   */
  default Object getDefaultValue() {
    // Keys that do not override this have no default.
    return null;
  }

  /**
   * @return Returns a description of this key.
   */
  default String getDescription() {
    return Config.keyToString(this);
  }

  /**
   * @return Returns a label to use with UI preferences.
   */
  default String getLabel() {
    // Each dot-separated part of the key string goes from lowerCamel to UpperCamel, and the parts
    // are joined with spaces, e.g. "key.string" becomes "Key String".
    final Converter<String, String> converter = CaseFormat.LOWER_CAMEL.converterTo(CaseFormat.UPPER_CAMEL);

    final String keyToString = Config.keyToString(this);

    return Splitter.on('.')
                   .splitToList(keyToString)
                   .stream()
                   .map(converter::convert)
                   .collect(Collectors.joining(" "));
  }

  /**
   * @return Returns the first {@link IPreference} field declared by the
   *         implementing class, or else a new preference keyed by this key.
   */
  default IPreference toPreference() {
    // Reads fields declared by the runtime class of this key; Class.getDeclaredFields guarantees
    // no order, so "first" is not fixed when several match.
    final IPreference prefField = Stream.of(getClass().getDeclaredFields())
                                        .filter(f -> IPreference.class.isAssignableFrom(f.getType()))
                                        .peek(f -> f.setAccessible(true))
                                        .map(f -> {
                                          try {
                                            return f.get(this);
                                          } catch(final IllegalArgumentException | IllegalAccessException e) {
                                            // The lambda cannot throw checked exceptions, so
                                            // reflection failures are wrapped.
                                            throw new RuntimeException(e);
                                          }
                                        })
                                        .map(IPreference.class::cast)
                                        .findFirst()
                                        .orElse(null);

    if (prefField != null) {
      return prefField;
    }

    // For example, a key string "key.string" gives the preference key "conf.key.string".
    final String prefKey = String.format("conf.%s", Config.keyToString(this));
    final IPreference preference = new Preference(prefKey,
                                                  getDescription(),
                                                  getDefaultValue());

    return preference;
  }
}
