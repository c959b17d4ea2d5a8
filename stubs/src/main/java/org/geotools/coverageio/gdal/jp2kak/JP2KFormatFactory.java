// Stands in for GeoTools' org.geotools.coverageio.gdal.jp2kak.JP2KFormatFactory, the JPEG 2000 format through native GDAL and Kakadu: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.coverageio.gdal.jp2kak;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class JP2KFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("JPEG 2000 (needs native GDAL and Kakadu): not available");
	}
}
