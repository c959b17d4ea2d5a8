// Stands in for GeoTools' org.geotools.feature.FeatureIterator (not served): one pass over a
// feature collection; close() may be called more than once and throws nothing checked.
package org.geotools.feature;

import java.io.Closeable;

public interface FeatureIterator<F> extends Closeable {
	boolean hasNext();

	F next();

	@Override
	void close();
}
