// Stands in for GeoTools' org.geotools.gce.imagemosaic.ImageMosaicFormatFactory, the image mosaic format: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.gce.imagemosaic;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class ImageMosaicFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("Image mosaic: not available");
	}
}
