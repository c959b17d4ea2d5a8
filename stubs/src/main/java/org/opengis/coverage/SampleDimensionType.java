// Stands in for GeoAPI's org.opengis.coverage.SampleDimensionType (GeoTools' fork; absent from
// geoapi 3.0.2): the kind of number one band of a raster holds. The callers only pass it on to TypeMap.
package org.opengis.coverage;

public enum SampleDimensionType {
	UNSIGNED_8BITS, SIGNED_8BITS, UNSIGNED_16BITS, SIGNED_16BITS, UNSIGNED_32BITS, SIGNED_32BITS, REAL_32BITS, REAL_64BITS
}
