// Stands in for GeoTools' org.geotools.gce.geotiff.GeoTiffFormatFactorySpi: makes the GeoTIFF format,
// which reads through the JDK's TIFF ImageIO plug-in.
package org.geotools.gce.geotiff;

import javax.imageio.ImageIO;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class GeoTiffFormatFactorySpi implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return ImageIO.getImageReadersByFormatName("tiff").hasNext();
	}

	@Override
	public AbstractGridFormat createFormat() {
		return new GeoTiffFormat();
	}
}
