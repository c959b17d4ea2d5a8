// Stands in for imageio-ext's it.geosolutions.imageio.gdalframework.GDALUtilities: loads GDAL through its
// Java binding (org.gdal), which works only where the native GDAL library is installed.
package it.geosolutions.imageio.gdalframework;

import org.gdal.gdal.gdal;
import org.gdal.gdal.gdalJNI;

public final class GDALUtilities {
	/** True when the native GDAL library was found and loaded. */
	public static boolean isGDALAvailable() {
		try {
			return gdalJNI.isAvailable();
		} catch (Throwable t) {
			return false;
		}
	}

	/** Registers GDAL's drivers if GDAL is available; never throws. */
	public static void loadGDAL() {
		if (isGDALAvailable()) {
			try {
				gdal.AllRegister();
			} catch (Throwable t) {
				// GDAL stays unusable
			}
		}
	}

	private GDALUtilities() {
	}
}
