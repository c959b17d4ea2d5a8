// Stands in for GeoTools' org.geotools.coverageio.gdal.ehdr.EsriHdrFormatFactory, the ESRI .hdr/.bil format through native GDAL: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.coverageio.gdal.ehdr;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class EsriHdrFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("ESRI hdr (needs native GDAL): not available");
	}
}
