// Stands in for GeoTools' org.opengis.feature.type.AttributeDescriptor (not served).
package org.opengis.feature.type;

public interface AttributeDescriptor {
	Name getName();

	String getLocalName();

	AttributeType getType();
}
