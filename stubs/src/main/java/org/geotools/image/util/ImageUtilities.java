// Stands in for GeoTools' org.geotools.image.util.ImageUtilities: releases the memory an image holds.
package org.geotools.image.util;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public final class ImageUtilities {
	public static void disposeImage(RenderedImage image) {
		if (image instanceof BufferedImage) {
			((BufferedImage) image).flush();
		}
	}

	private ImageUtilities() {
	}
}
