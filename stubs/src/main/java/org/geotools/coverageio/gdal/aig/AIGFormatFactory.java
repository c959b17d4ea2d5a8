// Stands in for GeoTools' org.geotools.coverageio.gdal.aig.AIGFormatFactory, the Arc/Info binary grid format through native GDAL: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.coverageio.gdal.aig;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class AIGFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("Arc/Info binary grid (needs native GDAL): not available");
	}
}
