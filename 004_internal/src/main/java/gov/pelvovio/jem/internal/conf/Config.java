package gov.pelvovio.jem.internal.conf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Configuration file using a properties structure of key to value.
 */
public interface Config {

    /**
     * Converts an IConfigKey to a string key.
     *
     * @param p_Key Configuration key.
     *
     * @return String key.
     */
    static String keyToString(IConfigKey<?> p_Key) {
        // Example: a key whose string form is MAX_THREADS becomes max.threads. Lowercasing happens
        // before the replace and uses the default locale. String.valueOf turns a null key into the
        // key "null" instead of throwing. Keys given as IConfigKey are looked up, set and checked
        // in this dotted lowercase form, so a properties file must spell them that way.
        return String.valueOf(p_Key).toLowerCase().replace("_", ".");
    }

    /**
     * @return A new instance of a Config.
     */
    static Config newInstance() {
        // ConfigImpl is package-private, so outside this package an instance can only be obtained
        // here or through the File overload.
        return new ConfigImpl();
    }

    /**
     * Creates a new instance and calls {@link #init(File)}, which may throw an exception. Catch it
     * with appropriate
     * use of try-catch block.
     *
     * @param p_ParamXMLFile Input file.
     *
     * @return New instance. Never null (would throw exception instead).
     *
     * @throws InvalidPropertiesFormatException If ill-formatted.
     * @throws FileNotFoundException            If not existing.
     * @throws IOException                      If other I/O error.
     */
    static Config newInstance(File p_ParamXMLFile) throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
        Config config = newInstance();
        // Any exception from loading escapes before the return, so a caller never receives a
        // partly loaded instance.
        config.init(p_ParamXMLFile);
        // The instance remembers the file it was loaded from, so reload() can read it again later.
        return config;
    }

    /**
     * Property value for {@code p_Key} as a String.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<String> get(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a String.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<String> get(String p_Key);

    /**
     * Property value for {@code p_Key} as a Boolean.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<Boolean> getBoolean(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a Double.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<Double> getDouble(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a Enum.
     *
     * @param p_Key      Property to look up.
     * @param p_EnumType Enum class instance.
     *
     * @return Value, never null.
     */
    <T extends Enum<T>> Optional<T> getEnum(IConfigKey<?> p_Key, Class<T> p_EnumType);

    /**
     * Property value for {@code p_Key} as a Enum set (comma separated). Converts multiple config string
     * separation chars into one: {@code ,,,enum1,enum2,,,,enum3,,}. Resulting EnumSet: {@code EnumSet[enum1, enum2, enum3]}.
     *
     * @param p_Key      Property to look up.
     * @param p_EnumType Enum class instance.
     *
     * @return Value, never null.
     */
    <T extends Enum<T>> Optional<EnumSet<T>> getEnums(IConfigKey<?> p_Key, Class<T> p_EnumType);

    /**
     * Property value for {@code p_Key} as a Float.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<Float> getFloat(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a Integer.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<Integer> getInteger(IConfigKey<?> p_Key);

    /**
     * Converts a config key to a string key. Essentially replacing underscores with a dot.
     *
     * @param p_Key Config key to process.
     *
     * @return String key.
     */
    String getKeyString(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a Long.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<Long> getLong(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a Short.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<Short> getShort(IConfigKey<?> p_Key);

    /**
     * Property value for {@code p_Key} as a String.
     *
     * @param p_Key Property to look up.
     *
     * @return Value, never null.
     */
    Optional<String> getString(IConfigKey<?> p_Key);

    /**
     * Property value for a {@code p_Key} converted by {@code p_FromString}.
     *
     * @param <T>         Return type.
     * @param p_Key       Property to look up.
     * @param p_FromString Converts the String value to return type.
     *
     * @return Value, never null.
     */
    <T> Optional<T> getValue(IConfigKey<?> p_Key, Function<String, T> p_FromString);

    /**
     * Adds all values from the Config defaults to this instance.
     *
     * @param p_FromConfig Take values from.
     *
     * @return This instance.
     */
    <T extends IConfigKey<?>> Config init(final Config p_FromConfig);

    /**
     * Load a properties text based file.
     *
     * @param p_ParamXMLFile Input file for initializing parameters.
     *
     * @throws InvalidPropertiesFormatException If {@code p_ParamXMLFile} is ill-formatted.
     * @throws FileNotFoundException            If {@code p_ParamXMLFile} is not found.
     * @throws IOException                      Other problem with given input file.
     */
    void init(File p_ParamXMLFile) throws InvalidPropertiesFormatException, FileNotFoundException, IOException;

    /**
     * Adds all defaults to this instance.
     *
     * @param p_KeyType Configuration Key with possible default values.
     *
     * @return This instance.
     */
    <T extends IConfigKey<?>> Config initDefaults(Class<T> p_KeyType);

    /**
     * @return All keys
     */
    Set<String> keys();

    /**
     * Reloads the stored properties object from the stored XML file, if the XML file was used to populate
     * this instance at some point.
     *
     * @throws InvalidPropertiesFormatException If the XML document is ill-formed.
     * @throws FileNotFoundException            If the file is not found.
     * @throws IOException                      For other I/O exceptions.
     */
    void reload() throws InvalidPropertiesFormatException, FileNotFoundException, IOException;

    /**
     * Checks that all Configuration Keys are present.
     *
     * @param p_KeyType The configuration enum class that has all the required keys.
     *
     * @return This instance
     *
     * @throws IllegalStateException If any key is missing
     */
    <T extends IConfigKey<?>> Config requireKeys(Class<T> p_KeyType) throws IllegalStateException;

    /**
     * Save current values to an output file that can be used as a params file.
     *
     * @param p_Destination Location of the file to write.
     *
     * @return True if it successfully saved.
     */
    boolean save(File p_Destination);

    /**
     * Save all defaults and overrides in the config key.
     *
     * @param p_Destination
     *            Place to write the file to
     * @param p_KeyType
     *            Config to get defaults from and to validate
     * @return True if saved
     */
    <T extends IConfigKey<?>> boolean saveWithDefaults(File p_Destination, Class<T> p_KeyType);

    /**
     * Set property to {@code p_Value}.
     *
     * @param p_Key       Property to look up.
     * @param p_Value     Test value to set to.
     *
     * @return Value set, null if {@code p_Value} is null.
     */
    <T> String set(IConfigKey<?> p_Key, T p_Value);

    /**
     * Set property to {@code p_Value}.
     *
     * @param p_Key       Property to look up.
     * @param p_Value     Test value to set to.
     * @param p_ToValueString Function to convert display value to String {@code p_Value}.
     *
     * @return Value set, null if {@code p_Value} is null.
     */
    <T> String set(IConfigKey<?> p_Key, T p_Value, Function<T, String> p_ToValueString);

    /**
     * Set property to {@code p_Value}.
     *
     * @param p_Key       Property to look up.
     * @param p_Value     Test value to set to.
     *
     * @return Value set, null if {@code p_Value} is null.
     */
    <T> String set(String p_Key, T p_Value);

}
