// Stands in for imageio-ext's it.geosolutions.imageio.gdalframework.GDALCommonIIOImageMetadata, the image
// metadata of GDAL-read rasters. GDAL's image readers are not available here, so nothing makes one.
package it.geosolutions.imageio.gdalframework;

import javax.imageio.metadata.IIOMetadata;

public abstract class GDALCommonIIOImageMetadata extends IIOMetadata {
	/** The raster's coordinate reference system as WKT. */
	public abstract String getProjection();
}
