// Stands in for GeoTools' org.geotools.gce.geotiff.GeoTiffFormat: TIFF files whose GeoTIFF tags place
// the raster in the world.
package org.geotools.gce.geotiff;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.util.factory.Hints;

public class GeoTiffFormat extends AbstractGridFormat {
	@Override
	public boolean accepts(Object source, Hints hints) {
		try {
			return GeoTiffReader.readDirectory(source) != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public GeoTiffReader getReader(Object source) {
		try {
			return new GeoTiffReader(source);
		} catch (IOException e) {
			Logger.getLogger(GeoTiffFormat.class.getName()).log(Level.WARNING, "Cannot read " + source, e);
			return null;
		}
	}
}
