// Stands in for GeoTools' org.geotools.data.DataAccess (not served): the store a feature source
// came from, as far as the callers use it (they only release it).
package org.geotools.data;

public interface DataAccess<T, F> {
	/** Releases what the store holds; may be called more than once. */
	void dispose();
}
