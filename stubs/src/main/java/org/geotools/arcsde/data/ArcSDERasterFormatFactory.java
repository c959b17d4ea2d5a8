// Stands in for GeoTools' org.geotools.arcsde.data.ArcSDERasterFormatFactory, the raster format of an ArcSDE server: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.arcsde.data;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class ArcSDERasterFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("ArcSDE raster (needs an ArcSDE server): not available");
	}
}
