// Stands in for GeoTools' org.opengis.feature.type.AttributeType (not served). geoapi 3.0.2 holds
// an empty interface of the same name: this one must come first on the class path.
package org.opengis.feature.type;

public interface AttributeType {
	/** The Java class of the attribute's values. */
	Class<?> getBinding();
}
