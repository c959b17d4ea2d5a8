// Stands in for GeoTools' org.geotools.data.DataStore (not served): a store of simple features
// with one feature type per name.
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface DataStore extends DataAccess<SimpleFeatureType, SimpleFeature> {
	String[] getTypeNames() throws IOException;

	SimpleFeatureType getSchema(String p_TypeName) throws IOException;

	SimpleFeatureSource getFeatureSource(String p_TypeName) throws IOException;
}
