// Stands in for GeoTools' org.geotools.coverageio.gdal.erdasimg.ErdasImgFormatFactory, the ERDAS Imagine format through native GDAL: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.coverageio.gdal.erdasimg;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class ErdasImgFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("ERDAS Imagine (needs native GDAL): not available");
	}
}
