// Stands in for GeoTools' org.opengis.feature.type.Name (not served; geoapi 3.0.2 lacks it).
package org.opengis.feature.type;

public interface Name {
	String getLocalPart();
}
