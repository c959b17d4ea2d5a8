// Stands in for GeoTools' org.opengis.feature.simple.SimpleFeatureType (not served): the ordered
// attributes of a feature kind (the geometry first) and its CRS.
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface SimpleFeatureType {
	Name getName();

	List<AttributeDescriptor> getAttributeDescriptors();

	/** The CRS of the geometries, or null when unknown. */
	CoordinateReferenceSystem getCoordinateReferenceSystem();
}
