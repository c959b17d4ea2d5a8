// Stands in for GeoTools' org.opengis.feature.simple.SimpleFeature (not served): one record with
// its geometry and attribute values in schema order.
package org.opengis.feature.simple;

import org.opengis.feature.type.Name;
import org.opengis.filter.identity.FeatureId;

public interface SimpleFeature {
	/** "typeName.n", n counting records from 1. */
	String getID();

	FeatureId getIdentifier();

	/** The name of the feature's type. */
	Name getName();

	Object getAttribute(int p_Index);

	Object getAttribute(String p_Name);

	Object getAttribute(Name p_Name);

	Object getDefaultGeometry();
}
