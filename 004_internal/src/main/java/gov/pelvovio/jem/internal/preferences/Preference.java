/*
 * Binds a preference to one key in a single store shared by every instance. That store is
 * PlatformUI's preference store when the Eclipse platform is running and a fresh PreferenceStore
 * otherwise. The constructors build the key from a prefix and a name, turn the given default into
 * text and register it as the store default. Typed getters and setters go straight to the store
 * under that key. Enums and enum sets pass through comma-joined names, and generic values go in
 * through String.valueOf and come out through a caller-supplied parser.
 */
package gov.pelvovio.jem.internal.preferences;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.function.Function;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of a preference for a pluggable bundle.
 */
public class Preference implements IPreference {

    /** Key prefix used when no running product supplies one. */
    static final String DEFAULT_PREFIX = "gov.pelvovio.jem.internal";

    private static final String NULL_ARG_ERROR = "Argument cannot be null.";

    /**
     * Created on first use by getStore and then shared by all instances; nothing here resets it.
     */
    private static IPreferenceStore s_Store;
    /**
     * Joins enum names and collection defaults and splits them again on read; tokens are not
     * trimmed, so "A, B" yields the token " B".
     */
    private static final String SEPARATOR = ",";

    /**
     * Replaced by every default setter, so after construction with a non-null default it holds the
     * string form, e.g. an Integer 5 becomes "5".
     */
    private Object m_Default;
    private final String m_Description;
    private final String m_ID;

    /**
     * Empty tokens are skipped, so "" gives an empty set and "RED,,BLUE" gives {RED, BLUE};
     * repeats collapse with first-seen order kept, and any token that is not an exact constant
     * name makes Enum.valueOf throw IllegalArgumentException.
     */
    private static <T extends Enum<T>> ImmutableSet<T> getEnumsFromString(Class<T> p_EnumType,
            String p_String) {
        ImmutableSet.Builder<T> builder = ImmutableSet.builder();
        for (String token : Splitter.on(SEPARATOR).split(p_String)) {
            if (token.isEmpty()) {
                continue;
            }
            T valueOf = Enum.valueOf(p_EnumType, token);
            builder.add(valueOf);
        }
        return builder.build();
    }

    /**
     * The choice depends on Platform.isRunning() at the first call only, so a store made before
     * the platform runs stays in use afterwards.
     */
    private static IPreferenceStore getStore() {
        if (s_Store == null) {
            if (Platform.isRunning()) {
                s_Store = PlatformUI.getPreferenceStore();
            } else {
                s_Store = new PreferenceStore();
            }
        }
        return s_Store;
    }

    /**
     * Default class constructor derives the key prefix from the associated {@link Platform}
     *
     * @param p_Key - The name of the preference without the prefix.
     * @param p_Description - The description of the preference.
     * @param p_Default - The default value of the preference.
     */
    public Preference(String p_Key, String p_Description, Object p_Default) {
        // Uses the symbolic name of the bundle defining the running product as the prefix, falling
        // back to DEFAULT_PREFIX when the platform is not running or has no product.
        this(
                (Platform.isRunning() && Platform.getProduct() != null)
                        ? Platform.getProduct().getDefiningBundle().getSymbolicName()
                        : Preference.DEFAULT_PREFIX,
                p_Key, p_Description, p_Default);
    }

    /**
     * Class constructor.
     *
     * @param p_KeyPrefix - The key prefix to apply to p_Key in defining the full key.
     * @param p_Key - The name of the preference without the prefix.
     * @param p_Description - The description of the preference.
     * @param p_Default - The default value of the preference.
     */
    public Preference(String p_KeyPrefix, String p_Key, String p_Description, Object p_Default) {
        // A null prefix or description fails with NullPointerException, and a null or empty key
        // fails with IllegalArgumentException, before the store is touched.
        Preconditions.checkNotNull(p_KeyPrefix, "Invalid key prefix.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(p_Key), "Invalid key.");
        Preconditions.checkNotNull(p_Description, "Invalid description.");
        // An empty prefix gives the bare key; otherwise a dot joins them, e.g. prefix "a.b" and
        // key "c" give "a.b.c".
        m_ID = String.format("%s%s%s", p_KeyPrefix, p_KeyPrefix.isEmpty() ? "" : ".", p_Key);
        m_Description = p_Description;
        m_Default = p_Default;
        // A null default registers nothing, so the store answers with its own built-in default for
        // this key.
        if (m_Default != null) {
            String defaultStr = "";
            if (m_Default.getClass().isArray()) {
                // Arrays and Iterables are joined with commas, e.g. a list of RED and BLUE becomes
                // "RED,BLUE", which the enum getters can split back.
                defaultStr = Joiner.on(SEPARATOR).join((Object[]) m_Default);
            } else if (m_Default instanceof Iterable<?>) {
                Iterable<?> iterable = (Iterable<?>) m_Default;
                defaultStr = Joiner.on(SEPARATOR).join(iterable);
            } else {
                defaultStr = String.valueOf(m_Default);
            }
            // This also overwrites m_Default with the string, so getDefaultValue then returns text
            // rather than the object passed in.
            setDefaultString(defaultStr);
        }
    }

    /**
     * Class constructor.
     *
     * @param p_KeyPrefix - The key prefix to apply to p_Key in defining the full key.
     * @param p_Key - The name of the preference without the prefix.
     * @param p_Description - The description of the preference.
     * @param p_Default - The default value of the preference.
     * @param p_Current - The current value of the preference.
     */
    public Preference(String p_KeyPrefix, String p_Key, String p_Description, Object p_Default, Object p_Current) {
        this(p_KeyPrefix, p_Key, p_Description, p_Default);
        // The current value is written as text after the default is registered; a null current
        // value leaves it unset.
        if (p_Current != null) {
            setString(String.valueOf(p_Current));
        }
    }

    @Override
	public void addPropertyChangeListener(IPropertyChangeListener p_Listener) {
        // The listener is added to the shared store, so it hears changes to every key in it, not
        // only this one.
        getStore().addPropertyChangeListener(p_Listener);
    }

    @Override
	public Boolean getBoolean() {
        // Typed getters and setters delegate to the store under m_ID and leave conversion to it.
        return getStore().getBoolean(m_ID);
    }

    @Override
	public Boolean getDefaultBoolean() {
        return getStore().getDefaultBoolean(m_ID);
    }

    @Override
	public Double getDefaultDouble() {
        return getStore().getDefaultDouble(m_ID);
    }

    @Override
	public <T extends Enum<T>> T getDefaultEnum(Class<T> p_EnumType) {
        // Takes the first parsed name; an empty default string gives an empty set, and
        // Iterables.get then throws IndexOutOfBoundsException.
        return Iterables.get(getEnumsFromString(p_EnumType, getDefaultString()), 0);
    }

    @Override
	public <T extends Enum<T>> ImmutableSet<T> getDefaultEnums(Class<T> p_EnumType) {
        return getEnumsFromString(p_EnumType, getDefaultString());
    }

    @Override
	public Float getDefaultFloat() {
        return getStore().getDefaultFloat(m_ID);
    }

    @Override
	public Integer getDefaultInteger() {
        return getStore().getDefaultInt(m_ID);
    }

    @Override
	public Long getDefaultLong() {
        return getStore().getDefaultLong(m_ID);
    }

    @Override
	public String getDefaultString() {
        return getStore().getDefaultString(m_ID);
    }

    @Override
	public Object getDefaultValue() {
        return m_Default;
    }

    @Override
	public <T> T getDefaultValue(Function<String, T> p_FromString) {
        Preconditions.checkNotNull(p_FromString, NULL_ARG_ERROR);
        // The parser receives the raw default text, so it must accept the form that
        // setDefaultValue wrote with String.valueOf.
        return p_FromString.apply(getDefaultString());
    }

    @Override
	public String getDescription() {
        return m_Description;
    }

    @Override
	public Double getDouble() {
        return getStore().getDouble(m_ID);
    }

    @Override
	public <T extends Enum<T>> T getEnum(Class<T> p_EnumType) {
        // Works like getDefaultEnum on the current value; when several names are stored the first
        // wins, e.g. "BLUE,RED" yields BLUE.
        return Iterables.get(getEnumsFromString(p_EnumType, getString()), 0);
    }

    @Override
	public <T extends Enum<T>> ImmutableSet<T> getEnums(Class<T> p_EnumType) {
        return getEnumsFromString(p_EnumType, getString());
    }

    @Override
	public Float getFloat() {
        return getStore().getFloat(m_ID);
    }

    @Override
	public String getID() {
        return m_ID;
    }

    @Override
	public Integer getInteger() {
        return getStore().getInt(m_ID);
    }

    @Override
	public Long getLong() {
        return getStore().getLong(m_ID);
    }

    @Override
	public String getString() {
        return getStore().getString(m_ID);
    }

    @Override
	public <T> T getValue(Function<String, T> p_FromString) {
        Preconditions.checkNotNull(p_FromString, NULL_ARG_ERROR);
        return p_FromString.apply(getString());
    }

    @Override
	public void removePropertyChangeListener(IPropertyChangeListener p_Listener) {
        getStore().removePropertyChangeListener(p_Listener);
    }

    @Override
	public IPreference setBoolean(Boolean p_Value) {
        getStore().setValue(m_ID, p_Value);
        return this;
    }

    @Override
	public IPreference setDefaultBoolean(Boolean p_Value) {
        // Each default setter both registers the value in the store and records it in m_Default,
        // replacing whatever an earlier setter recorded.
        getStore().setDefault(m_ID, p_Value);
        m_Default = p_Value;
        return this;
    }

    @Override
	public IPreference setDefaultDouble(Double p_Value) {
        getStore().setDefault(m_ID, p_Value);
        m_Default = p_Value;
        return this;
    }

    @Override
	public <T extends Enum<T>> IPreference setDefaultEnum(T p_Value) {
        // The enum is stored by its text while m_Default keeps the enum itself, unlike
        // setDefaultEnums, which keeps the joined string.
        setDefaultString(String.valueOf(Preconditions.checkNotNull(p_Value, NULL_ARG_ERROR)));
        m_Default = p_Value;
        return this;
    }

    @Override
	public <T extends Enum<T>> IPreference setDefaultEnums(ImmutableSet<T> p_Value) {
        Preconditions.checkNotNull(p_Value, NULL_ARG_ERROR);
        // An empty set joins to "", which getDefaultEnums reads back as an empty set.
        String join = Joiner.on(SEPARATOR).join(p_Value);
        setDefaultString(join);
        m_Default = join;
        return this;
    }

    @Override
	public IPreference setDefaultFloat(Float p_Value) {
        getStore().setDefault(m_ID, p_Value);
        m_Default = p_Value;
        return this;
    }

    @Override
	public IPreference setDefaultInteger(Integer p_Value) {
        getStore().setDefault(m_ID, p_Value);
        m_Default = p_Value;
        return this;
    }

    @Override
	public IPreference setDefaultLong(Long p_Value) {
        getStore().setDefault(m_ID, p_Value);
        m_Default = p_Value;
        return this;
    }

    @Override
	public IPreference setDefaultString(String p_Value) {
        getStore().setDefault(m_ID, p_Value);
        m_Default = p_Value;
        return this;
    }

    @Override
	public <T> IPreference setDefaultValue(T p_Value) {
        Preconditions.checkNotNull(p_Value, NULL_ARG_ERROR);
        // setDefaultString first sets m_Default to the string, and the next line then restores the
        // original object.
        setDefaultString(String.valueOf(p_Value));
        m_Default = p_Value;
        return this;
    }

    @Override
	public IPreference setDouble(Double p_Value) {
        getStore().setValue(m_ID, p_Value);
        return this;
    }

    @Override
	public <T extends Enum<T>> IPreference setEnum(T p_Value) {
        setString(String.valueOf(Preconditions.checkNotNull(p_Value, NULL_ARG_ERROR)));
        return this;
    }

    @Override
	public <T extends Enum<T>> IPreference setEnums(ImmutableSet<T> p_Value) {
        Preconditions.checkNotNull(p_Value, NULL_ARG_ERROR);
        // Stored in the same comma-joined form that getEnums splits back.
        setString(Joiner.on(SEPARATOR).join(p_Value));
        return this;
    }

    @Override
	public IPreference setFloat(Float p_Value) {
        getStore().setValue(m_ID, p_Value);
        return this;
    }

    @Override
	public IPreference setInteger(Integer p_Value) {
        getStore().setValue(m_ID, p_Value);
        return this;
    }

    @Override
	public IPreference setLong(Long p_Value) {
        getStore().setValue(m_ID, p_Value);
        return this;
    }

    @Override
	public IPreference setString(String p_Value) {
        getStore().setValue(m_ID, p_Value);
        return this;
    }

    @Override
	public <T> IPreference setValue(T p_Value) {
        Preconditions.checkNotNull(p_Value, NULL_ARG_ERROR);
        // Since the value is stored via String.valueOf, getValue needs a parser that inverts it,
        // e.g. Integer::valueOf for an Integer.
        setString(String.valueOf(p_Value));
        return this;
    }

}
