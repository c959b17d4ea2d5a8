// Stands in for GeoTools' org.geotools.geometry.Envelope2D (GeoTools is not served): a rectangle
// (java.awt.geom.Rectangle2D.Double, public x, y, width, height). The CRS it is made with is not
// kept, since no caller reads it back.
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class Envelope2D extends Rectangle2D.Double {

	private static final long serialVersionUID = 1L;

	public Envelope2D() {
	}

	public Envelope2D(final CoordinateReferenceSystem p_Crs, final double p_X, final double p_Y, final double p_Width,
			final double p_Height) {
		super(p_X, p_Y, p_Width, p_Height);
	}

	/** Lowest x (dimension 0) or y (dimension 1). */
	public double getMinimum(final int p_Dimension) {
		return p_Dimension == 0 ? getMinX() : getMinY();
	}

	/** Highest x (dimension 0) or y (dimension 1). */
	public double getMaximum(final int p_Dimension) {
		return p_Dimension == 0 ? getMaxX() : getMaxY();
	}

	/** Width (dimension 0) or height (dimension 1). */
	public double getSpan(final int p_Dimension) {
		return p_Dimension == 0 ? getWidth() : getHeight();
	}
}
