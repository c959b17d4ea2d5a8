// Stands in for GeoTools' org.geotools.data.FeatureSource (not served): read access to the
// features of one type.
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureSource<T, F> {
	T getSchema();

	FeatureCollection<T, F> getFeatures() throws IOException;

	DataAccess<T, F> getDataStore();
}
