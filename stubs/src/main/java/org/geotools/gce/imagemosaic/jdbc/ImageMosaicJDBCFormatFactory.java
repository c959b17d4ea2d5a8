// Stands in for GeoTools' org.geotools.gce.imagemosaic.jdbc.ImageMosaicJDBCFormatFactory, the image mosaic format kept in a database: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.gce.imagemosaic.jdbc;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class ImageMosaicJDBCFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("Image mosaic in a database (JDBC): not available");
	}
}
