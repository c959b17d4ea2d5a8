// Stands in for GeoTools' org.geotools.gce.imagepyramid.ImagePyramidFormatFactory, the image pyramid format: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.gce.imagepyramid;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class ImagePyramidFormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("Image pyramid: not available");
	}
}
