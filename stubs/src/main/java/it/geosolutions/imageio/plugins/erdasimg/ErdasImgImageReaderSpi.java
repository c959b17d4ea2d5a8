// Stands in for imageio-ext's it.geosolutions.imageio.plugins.erdasimg.ErdasImgImageReaderSpi, the
// ImageIO reader of ERDAS Imagine files through native GDAL: not available here.
package it.geosolutions.imageio.plugins.erdasimg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

public class ErdasImgImageReaderSpi extends ImageReaderSpi {
	@Override
	public boolean canDecodeInput(Object source) {
		return false;
	}

	@Override
	public ImageReader createReaderInstance(Object extension) throws IOException {
		throw new IOException(getDescription(Locale.ROOT));
	}

	@Override
	public String getDescription(Locale locale) {
		return "ERDAS Imagine reader (needs native GDAL): not available";
	}
}
