// Stands in for GeoTools' org.geotools.feature.FeatureCollection (not served): a re-readable set
// of features; each features() call starts a new pass in file order.
package org.geotools.feature;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.filter.Filter;

public interface FeatureCollection<T, F> {
	FeatureIterator<F> features();

	int size();

	/** The envelope of the geometries, in the CRS of the schema. */
	ReferencedEnvelope getBounds();

	/** The features that pass the filter, in the same order. */
	FeatureCollection<T, F> subCollection(Filter p_Filter);

	Object[] toArray();
}
