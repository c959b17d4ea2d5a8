// Stands in for GeoTools' org.geotools.coverage.grid.io.GridFormatFactorySpi: makes one raster format,
// if what that format needs is present.
package org.geotools.coverage.grid.io;

public interface GridFormatFactorySpi {
	boolean isAvailable();

	AbstractGridFormat createFormat();
}
