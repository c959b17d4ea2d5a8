// Stands in for GeoTools' org.geotools.gce.image.WorldImageFormatFactory, the format of images with a world file: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.gce.image;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class WorldImageFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("World image: not available");
	}
}
