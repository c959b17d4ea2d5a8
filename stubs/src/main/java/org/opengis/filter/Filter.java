// Stands in for GeoTools' org.opengis.filter.Filter (not served; geoapi 3.0.2 lacks it).
package org.opengis.filter;

public interface Filter {
	/** Whether the object passes this filter. */
	boolean evaluate(Object p_Object);
}
