/*
 * Properties-backed Config that stores strings under dotted keys derived from IConfigKey constants
 * and converts them on read. Every typed getter goes through getValue, then get, which expands
 * ${name} placeholders against system properties and environment variables before parsing. Values
 * are read from and written to the XML properties format, and the last loaded file is kept for
 * reload. Setting a null value removes the key.
 */
package gov.pelvovio.jem.internal.conf;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.OutputKeys;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ConfigImpl implements Config {

    private static final String SEPARATOR = ",";

    /**
     * Splits on commas and skips empty tokens, so ",a,,b," yields the same set as "a,b". Each
     * token is upper-cased before Enum.valueOf, and an unknown name throws
     * IllegalArgumentException.
     */
    private static <T extends Enum<T>> EnumSet<T> getEnumsFromString(Class<T> p_EnumType, String p_String) {
        Set<T> builder = new HashSet<>();
        for (String token : p_String.split(SEPARATOR)) {
            if (!token.isEmpty()) {
                T valueOf = Enum.valueOf(p_EnumType, token.toUpperCase());
                builder.add(valueOf);
            }
        }
        return EnumSet.copyOf(builder);
    }

    /**
     * A system property with this name takes precedence. The environment variable is used only
     * when no such property is set, and null comes back if neither exists.
     */
    private static String getPropertyOrEnv(String p_Key) {
        // @formatter:off
        return (String) Optional.ofNullable(System.getProperty(p_Key))
                .orElse(System.getenv(p_Key));
        // @formatter:on
    }

    /**
     * Tries spellings in a fixed order and stops at the first hit: the name as given, then upper
     * case, then lower case. It then tries the same three cases with dots turned into underscores,
     * and again with underscores turned into dots. For "db.host" the tries begin db.host, DB.HOST,
     * db.host, db_host, DB_HOST, db_host.
     */
    private static Optional<String> lookupVar(String p_VariableName) {
        String var = p_VariableName;
        String prop = getPropertyOrEnv(var);
        if (prop == null) {
            var = var.toUpperCase();
            prop = getPropertyOrEnv(var);
        }
        if (prop == null) {
            var = p_VariableName.toLowerCase();
            prop = getPropertyOrEnv(var);
        }

        if (prop == null) {
            var = p_VariableName.replace('.', '_');
            prop = getPropertyOrEnv(var);
            if (prop == null) {
                var = var.toUpperCase();
                prop = getPropertyOrEnv(var);
            }
            if (prop == null) {
                var = var.toLowerCase();
                prop = getPropertyOrEnv(var);
            }
        }

        if (prop == null) {
            var = p_VariableName.replace('_', '.');
            prop = getPropertyOrEnv(var);
            if (prop == null) {
                var = var.toUpperCase();
                prop = getPropertyOrEnv(var);
            }
            if (prop == null) {
                var = var.toLowerCase();
                prop = getPropertyOrEnv(var);
            }
        }

        return Optional.ofNullable(prop);
    }

    /**
     * Replaces each ${name} with the value lookupVar finds and keeps unresolved placeholders as
     * literal text. The reluctant group stops at the first closing brace, so "${a}/${b}" gives two
     * matches. With HOME set to /h, "${HOME}/x" becomes "/h/x", and substituted values are not
     * scanned again.
     */
    private static String replaceVariables(String p_PropertyText) {
        final Pattern pattern = Pattern.compile("\\$\\{(.+?)\\}");
        final Matcher matcher = pattern.matcher(p_PropertyText);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            // get the matching group
            String groupName = matcher.group(1);

            // get the value
            String replacement = lookupVar(groupName).orElse(null);
            // append the non-matching portion
            builder.append(p_PropertyText.substring(i, matcher.start()));

            if (replacement == null) {
                // Keep the old text
                builder.append(matcher.group(0));
            } else {
                // append the value
                builder.append(replacement);
            }

            i = matcher.end();
        }
        // append the remaining portion
        builder.append(p_PropertyText.substring(i, p_PropertyText.length()));
        return builder.toString();

    }

    private final String ATTR_KEY = "key";
    private final Properties m_Properties;

    /**
     * Remembered by init(File) and copied by init(Config) so reload knows which file to read. It
     * stays null for an instance built only in memory.
     */
    private File m_PropertiesFile;
    private final String NODE_ENTRY = "entry";
    private final String NODE_PROPERTIES = "properties";

    ConfigImpl() {
        m_Properties = new Properties();
    }

    /**
     * Equality and hashCode look only at the stored properties, so two configs loaded from
     * different files with equal entries are equal.
     */
    @Override
    public final boolean equals(Object p_Obj) {
        if (this == p_Obj) {
            return true;
        }
        if (!(p_Obj instanceof ConfigImpl)) {
            return false;
        }
        ConfigImpl o = (ConfigImpl) p_Obj;
        return Objects.equals(m_Properties, o.m_Properties);
    }

    @Override
    public final Optional<String> get(IConfigKey<?> p_Key) {
        // The key's string form is lower-cased with underscores turned into dots, so a constant
        // printing as MAX_SIZE looks up max.size.
        return get(Config.keyToString(p_Key));
    }

    @Override
    public final Optional<String> get(String p_Key) {
        // Raw stored text. Placeholders are expanded on every read, so a system property set later
        // changes the result.
        String property = m_Properties.getProperty(p_Key);
        if (property != null) {
            return Optional.of(replaceVariables(property));
        }
        return Optional.empty();
    }

    @Override
    public final Optional<Boolean> getBoolean(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> Boolean.parseBoolean(x));
    }

    @Override
    public final Optional<Double> getDouble(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> Double.parseDouble(x));
    }

    @Override
    public final <T extends Enum<T>> Optional<T> getEnum(IConfigKey<?> p_Key, Class<T> p_EnumType) {
        // EnumSet iterates in declaration order, so for a value listing several constants this
        // returns the one declared first in the enum, not the first one written.
        return getValue(p_Key, x -> getEnumsFromString(p_EnumType, x).iterator().next());
    }

    @Override
    public final <T extends Enum<T>> Optional<EnumSet<T>> getEnums(IConfigKey<?> p_Key, Class<T> p_EnumType) {
        return getValue(p_Key, x -> getEnumsFromString(p_EnumType, x));
    }

    @Override
    public final Optional<Float> getFloat(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> Float.parseFloat(x));
    }

    @Override
    public final Optional<Integer> getInteger(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> Integer.parseInt(x));
    }

    @Override
    public String getKeyString(IConfigKey<?> p_Key) {
        return Config.keyToString(p_Key);
    }

    @Override
    public final Optional<Long> getLong(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> Long.parseLong(x));
    }

    @Override
    public final Optional<Short> getShort(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> Short.parseShort(x));
    }

    @Override
    public final Optional<String> getString(IConfigKey<?> p_Key) {
        return getValue(p_Key, x -> x);
    }

    @Override
    public final <T> Optional<T> getValue(IConfigKey<?> p_Key, Function<String, T> p_FromString) {
        // The converter runs only when a value exists. A parse failure, such as Integer.parseInt
        // on "abc", propagates as NumberFormatException rather than yielding an empty Optional.
        Optional<String> optional = get(p_Key);
        if (optional.isPresent()) {
            return Optional.of(p_FromString.apply(optional.get()));
        }
        return Optional.empty();
    }

    @Override
    public final int hashCode() {
        return Objects.hash(m_Properties);
    }

    @Override
    public Config init(Config p_FromConfig) {
        // Copies the source's remembered file only when the source is a ConfigImpl, then copies
        // each key. Values come through get, so placeholders are stored already expanded, and keys
        // already present here are overwritten.
        if (p_FromConfig instanceof ConfigImpl) {
            m_PropertiesFile = ((ConfigImpl) p_FromConfig).m_PropertiesFile;
        }
        for (String key : p_FromConfig.keys()) {
            Optional<String> value = p_FromConfig.get(key);
            set(key, value.get());
        }
        return this;
    }

    @Override
    public final void init(File p_ParamXMLFile) throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
        try (InputStream fileInputStream = Files.newInputStream(p_ParamXMLFile.toPath())) {
            // Clearing before loading drops keys absent from the file. If loading then throws, the
            // properties stay cleared and the remembered file keeps its earlier value.
            m_Properties.clear();
            m_Properties.loadFromXML(fileInputStream);
            m_PropertiesFile = p_ParamXMLFile;
        }
    }

    @Override
    public <T extends IConfigKey<?>> Config initDefaults(Class<T> p_KeyType) {
        // Only constants with a non-null default and no value yet are set, so values loaded
        // earlier win over defaults and a second call changes nothing.
        Stream.of(p_KeyType.getEnumConstants())
                .filter(key -> key.getDefaultValue() != null)
                .filter(key -> !get(key).isPresent())
                .forEach(key -> set(key, String.valueOf(key.getDefaultValue())));
        return this;
    }

    @Override
    public final Set<String> keys() {
        return m_Properties.keySet().stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());
    }

    @Override
    public final void reload() throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
        // Throws NullPointerException when no file was ever loaded. Otherwise it re-reads the
        // file, replacing all current values, including ones set in memory.
        Objects.requireNonNull(m_PropertiesFile, "Properties file was not used and is not set.");
        init(m_PropertiesFile);
    }

    @Override
    public <T extends IConfigKey<?>> Config requireKeys(Class<T> p_KeyType) throws IllegalStateException {
        // Collects every missing key before failing, so the message lists them all, for example
        // "Missing keys: a.b, c.d". Keys that are not in the enum are allowed.
        Set<String> keys = keys();
        T[] enumVals = p_KeyType.getEnumConstants();
        List<String> missings = Lists.newArrayList();
        boolean allMatch = true;
        for (T enumConstant : enumVals) {
            String keyString = Config.keyToString(enumConstant);
            boolean contains = keys.contains(keyString);
            allMatch &= contains;
            if (!contains) {
                missings.add(keyString);
            }
        }
        Preconditions.checkState(allMatch,
                String.format("Missing keys: %s", missings.stream().collect(Collectors.joining(", "))));
        return this;
    }

    @Override
    public boolean save(File p_Destination) {
        // Writes the stored text of every key unexpanded, so ${name} placeholders survive a save
        // and load round trip.
        return save(p_Destination, (d, r) -> {
            for (String key : keys()) {
                Element entryElement = d.createElement(NODE_ENTRY);
                entryElement.setAttribute(ATTR_KEY, key);
                entryElement.setTextContent(m_Properties.getProperty(key));
                r.appendChild(entryElement);
            }
        });
    }

    /**
     * Builds a document with a properties root element and the Java properties DTD as its system
     * doctype, then lets the caller add entries before writing it. The result is the XML format
     * that init(File) reads with loadFromXML.
     */
    private boolean save(File p_Destination, BiConsumer<Document, Element> p_DocumentAndRoot) {
        // create a document with root
        Document document = XMLUtil.newDocument();
        Element rootElement = document.createElement(NODE_PROPERTIES);
        document.appendChild(rootElement);

        p_DocumentAndRoot.accept(document, rootElement);

        // save XML document
        return XMLUtil.saveXMLDocument(
                document, transformer -> transformer.setOutputProperty(
                        OutputKeys.DOCTYPE_SYSTEM, "http://java.sun.com/dtd/properties.dtd"),
                p_Destination);
    }

    @Override
    public <T extends IConfigKey<?>> boolean saveWithDefaults(File p_Destination, Class<T> p_KeyType) {
        return save(p_Destination, (d, r) -> {
            for (T configKey : p_KeyType.getEnumConstants()) {
                // Uses the stored value, expanded through get, and falls back to the key's
                // default. Keys with neither are skipped, and each written entry is preceded by an
                // XML comment holding the key's description.
                String value = get(configKey).orElse(configKey.getDefaultValue() == null ? null : String.valueOf(configKey.getDefaultValue()));
                if (value != null) {
                    r.appendChild(d.createComment(configKey.getDescription()));
                    Element entryElement = d.createElement(NODE_ENTRY);
                    String key = Config.keyToString(configKey);
                    entryElement.setAttribute(ATTR_KEY, key);
                    entryElement.setTextContent(value);
                    r.appendChild(entryElement);
                }
            }
        });
    }

    @Override
    public <T> String set(IConfigKey<?> p_Key, T p_Value) {
        return set(p_Key, p_Value, String::valueOf);
    }

    @Override
    public <T> String set(IConfigKey<?> p_Key, T p_Value, Function<T, String> p_ValueToString) {
        return set(getKeyString(p_Key), p_Value, p_ValueToString);
    }

    @Override
    public <T> String set(String p_Key, T p_Value) {
        return set(p_Key, p_Value, String::valueOf);
    }

    private <T> String set(String p_KeyString, T p_Value, Function<T, String> p_ValueToString) {
        String keyString = p_KeyString;
        String value = p_Value == null ? null : p_ValueToString.apply(p_Value);
        // A null value removes the key.
        m_Properties.compute(keyString, (k, v) -> value);
        return value;
    }

}
