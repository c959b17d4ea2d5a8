// Stands in for GeoTools' org.geotools.geometry.DirectPosition2D (GeoTools is not served): a 2D
// position (java.awt.geom.Point2D.Double, equal by value) that transforms read and write.
package org.geotools.geometry;

import java.awt.geom.Point2D;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DirectPosition2D extends Point2D.Double implements DirectPosition {

	private static final long serialVersionUID = 1L;

	public DirectPosition2D() {
	}

	public DirectPosition2D(final double p_X, final double p_Y) {
		super(p_X, p_Y);
	}

	@Override
	public DirectPosition getDirectPosition() {
		return this;
	}

	/** No CRS is attached. */
	@Override
	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return null;
	}

	@Override
	public int getDimension() {
		return 2;
	}

	@Override
	public double[] getCoordinate() {
		return new double[] { x, y };
	}

	@Override
	public double getOrdinate(final int p_Dimension) {
		return p_Dimension == 0 ? x : y;
	}

	@Override
	public void setOrdinate(final int p_Dimension, final double p_Value) {
		if (p_Dimension == 0) {
			x = p_Value;
		}
		else {
			y = p_Value;
		}
	}
}
