/*
 * Gives each application setting one enum constant that owns an IPreference built from an ID, a
 * description and a default value. Every getter, setter, default accessor and listener call is
 * forwarded to that preference unchanged. All three defaults shown are enum constants, which the
 * enum-typed accessors handle when given their class, as in getEnum(IntersectionType.class).
 */
package gov.pelvovio.jem.surfacegenerator.app.preferences;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.preferences.Preference;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;

import java.util.function.Function;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * An enumeration of preferences for the application.  This class is a thin wrapper
 * around an instance of the IPreference interface, which provides the complete list
 * of available types for application preferences.  Accessing preferences provides
 * the getters, setters, and default getters and setters from the underlying
 * types.  This enumeration should be the only way in which preferences are
 * accessed within the application.
 *
 */
public enum Preferences {

	GEOMETRY_MODE("Geometry mode", GeometryMode.NORMAL),
	INTERSECTION_TYPE("Intersection type", IntersectionType.CELL_CENTER),
	SURFACE_INTERPOLATOR_TYPE("Surface interpolator",
			SurfaceInterpolatorType.INVERSE_DISTANCE_WEIGHTING);
	
	private final IPreference m_Preference;
	
	private Preferences(String p_Description, Object p_Default) {
		
		// The ID is the constant's name in lower case, such as intersection_type, because this
		// enum does not override toString.
		m_Preference = new Preference(this.toString().toLowerCase(), p_Description, p_Default);
	}
	
	/**
	 * Listeners attach to the underlying preference, and the same listener object is what
	 * removePropertyChangeListener takes to detach it.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener p_Listener) {
		m_Preference.addPropertyChangeListener(p_Listener);
	}
	
	public Boolean getBoolean() {
		return m_Preference.getBoolean();
	}
	public Boolean getDefaultBoolean() {
		return m_Preference.getDefaultBoolean();
	}
	
	public Double getDefaultDouble() {
		return m_Preference.getDefaultDouble();
	}
	
	/**
	 * The enum class argument fixes the return type, so for GEOMETRY_MODE a call such as
	 * getDefaultEnum(GeometryMode.class) yields a GeometryMode constant.
	 */
	public <T extends Enum<T>> T getDefaultEnum(Class<T> p_EnumType) {
		return m_Preference.getDefaultEnum(p_EnumType);
	}
	
	/**
	 * The Enums variants carry several constants of one enum class as an ImmutableSet.
	 */
	public <T extends Enum<T>> ImmutableSet<T> getDefaultEnums(Class<T> p_EnumType) {
		return m_Preference.getDefaultEnums(p_EnumType);
	}
	
	public Float getDefaultFloat() {
		return m_Preference.getDefaultFloat();
	}
	
	public Integer getDefaultInteger() {
		return m_Preference.getDefaultInteger();
	}
	
	public Long getDefaultLong() {
		return m_Preference.getDefaultLong();
	}
	
	public String getDefaultString() {
		return m_Preference.getDefaultString();
	}
	
	public Object getDefaultValue() {
		return m_Preference.getDefaultValue();
	}
	
	/**
	 * The function receives a string and builds the typed value from it, for types with no
	 * dedicated accessor.
	 */
	public <T> T getDefaultValue(Function<String, T> p_FromString) {
		return m_Preference.getDefaultValue(p_FromString);
	}
	
	public String getDescription() {
		return m_Preference.getDescription();
	}
	
	public Double getDouble() {
		return m_Preference.getDouble();
	}
	
	public <T extends Enum<T>> T getEnum(Class<T> p_EnumType) {
		return m_Preference.getEnum(p_EnumType);
	}
	
	public <T extends Enum<T>> ImmutableSet<T> getEnums(Class<T> p_EnumType) {
		return m_Preference.getEnums(p_EnumType);
	}
	
	public Float getFloat() {
		return m_Preference.getFloat();
	}
	
	public String getID() {
		return m_Preference.getID();
	}
	
	public Integer getInteger() {
		return m_Preference.getInteger();
	}
	
	public Long getLong() {
		return m_Preference.getLong();
	}
	
	public String getString() {
		return m_Preference.getString();
	}
	
	public <T> T getValue(Function<String, T> p_FromString) {
		return m_Preference.getValue(p_FromString);
	}
	
	public void removePropertyChangeListener(IPropertyChangeListener p_Listener) {
		m_Preference.removePropertyChangeListener(p_Listener);
	}
	
	/**
	 * Setters return the underlying IPreference rather than this constant, so a chained call
	 * continues on that object.
	 */
	public IPreference setBoolean(Boolean p_Value) {
		return m_Preference.setBoolean(p_Value);
	}
	
	public IPreference setDefaultBoolean(Boolean p_Value) {
		return m_Preference.setDefaultBoolean(p_Value);
	}
	
	public IPreference setDefaultDouble(Double p_Value) {
		return m_Preference.setDefaultDouble(p_Value);
	}
	
	public <T extends Enum<T>> IPreference setDefaultEnum(T p_Value) {
		return m_Preference.setDefaultEnum(p_Value);
	}
	
	public <T extends Enum<T>> IPreference setDefaultEnums(ImmutableSet<T> p_Value) {
		return m_Preference.setDefaultEnums(p_Value);
	}
	
	public IPreference setDefaultFloat(Float p_Value) {
		return m_Preference.setDefaultFloat(p_Value);
	}
	
	public IPreference setDefaultInteger(Integer p_Value) {
		return m_Preference.setDefaultInteger(p_Value);
	}
	
	public IPreference setDefaultLong(Long p_Value) {
		return m_Preference.setDefaultLong(p_Value);
	}
	
	public IPreference setDefaultString(String p_Value) {
		return m_Preference.setDefaultString(p_Value);
	}
	
	public <T> IPreference setDefaultValue(T p_Value) {
		return m_Preference.setDefaultValue(p_Value);
	}
	
	public IPreference setDouble(Double p_Value) {
		return m_Preference.setDouble(p_Value);
	}
	
	/**
	 * setEnum and setEnums need T to be an enum type, matching getEnum and getEnums.
	 */
	public <T extends Enum<T>> IPreference setEnum(T p_Value) {
		return m_Preference.setEnum(p_Value);
	}
	
	public <T extends Enum<T>> IPreference setEnums(ImmutableSet<T> p_Value) {
		return m_Preference.setEnums(p_Value);
	}
	
	public IPreference setFloat(Float p_Value) {
		return m_Preference.setFloat(p_Value);
	}
	
	public IPreference setInteger(Integer p_Value) {
		return m_Preference.setInteger(p_Value);
	}
	
	public IPreference setLong(Long p_Value) {
		return m_Preference.setLong(p_Value);
	}
	
	public IPreference setString(String p_Value) {
		return m_Preference.setString(p_Value);
	}
	
	/**
	 * setValue and setDefaultValue accept any type, so nothing at compile time ties the value to
	 * the type of the default.
	 */
	public <T> IPreference setValue(T p_Value) {
		return m_Preference.setValue(p_Value);
	}
}
