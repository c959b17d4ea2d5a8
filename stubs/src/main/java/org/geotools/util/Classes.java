// Stands in for GeoTools' org.geotools.util.Classes (not served): class-name helpers.
package org.geotools.util;

public final class Classes {
	/**
	 * The class name without its package, nested classes joined with '.', arrays with "[]".
	 */
	public static String getShortName(Class<?> p_Class) {
		if (p_Class == null) {
			return "<*>";
		}
		if (p_Class.isArray()) {
			return getShortName(p_Class.getComponentType()) + "[]";
		}
		String name = p_Class.getName();
		return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
	}

	private Classes() {}
}
