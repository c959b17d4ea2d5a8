// Stands in for GeoTools' org.geotools.data.simple.SimpleFeatureSource (not served).
package org.geotools.data.simple;

import java.io.IOException;

import org.geotools.data.FeatureSource;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Lacks GeoTools' getFeatures overloads taking filter or query.
 */
public interface SimpleFeatureSource extends FeatureSource<SimpleFeatureType, SimpleFeature> {
	@Override
	SimpleFeatureCollection getFeatures() throws IOException;
}
