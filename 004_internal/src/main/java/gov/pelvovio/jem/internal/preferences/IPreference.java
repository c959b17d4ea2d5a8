/*
 * Declares a single named preference: its full identifier, a description, and current and default
 * values. The values are read and written through typed accessors for booleans, numbers, strings,
 * enums and enum sets, plus generic forms that convert to and from text. Every setter returns the
 * preference itself so calls can be chained, and listeners can be attached to hear about value
 * changes. In Preference, enum sets are held as comma-joined names and generic values as their
 * string form.
 */
package gov.pelvovio.jem.internal.preferences;

import com.google.common.collect.ImmutableSet;

import java.util.function.Function;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Models a named preference with a description, a default value and typed accessors.
 */
public interface IPreference {

    void addPropertyChangeListener(IPropertyChangeListener p_Listener);

    Boolean getBoolean();

    Boolean getDefaultBoolean();

    Double getDefaultDouble();

    <T extends Enum<T>> T getDefaultEnum(Class<T> p_EnumType);

    <T extends Enum<T>> ImmutableSet<T> getDefaultEnums(Class<T> p_EnumType);

    Float getDefaultFloat();

    Integer getDefaultInteger();

    Long getDefaultLong();

    String getDefaultString();

    /**
     * Returns the default as an untyped object, which need not have the type that the typed
     * default getters produce.
     */
    Object getDefaultValue();

    <T> T getDefaultValue(Function<String, T> p_FromString);

    String getDescription();

    Double getDouble();

    <T extends Enum<T>> T getEnum(Class<T> p_EnumType);

    <T extends Enum<T>> ImmutableSet<T> getEnums(Class<T> p_EnumType);

    Float getFloat();

    String getID();

    Integer getInteger();

    Long getLong();

    String getString();

    <T> T getValue(Function<String, T> p_FromString);

    void removePropertyChangeListener(IPropertyChangeListener p_Listener);

    IPreference setBoolean(Boolean p_Value);

    IPreference setDefaultBoolean(Boolean p_Value);

    IPreference setDefaultDouble(Double p_Value);

    <T extends Enum<T>> IPreference setDefaultEnum(T p_Value);

    <T extends Enum<T>> IPreference setDefaultEnums(ImmutableSet<T> p_Value);

    IPreference setDefaultFloat(Float p_Value);

    IPreference setDefaultInteger(Integer p_Value);

    IPreference setDefaultLong(Long p_Value);

    IPreference setDefaultString(String p_Value);

    <T> IPreference setDefaultValue(T p_Value);

    IPreference setDouble(Double p_Value);

    <T extends Enum<T>> IPreference setEnum(T p_Value);

    <T extends Enum<T>> IPreference setEnums(ImmutableSet<T> p_Value);

    IPreference setFloat(Float p_Value);

    IPreference setInteger(Integer p_Value);

    IPreference setLong(Long p_Value);

    IPreference setString(String p_Value);

    <T> IPreference setValue(T p_Value);

}
