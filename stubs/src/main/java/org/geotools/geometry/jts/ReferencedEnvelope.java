// Stands in for GeoTools' org.geotools.geometry.jts.ReferencedEnvelope (GeoTools is not served): a
// JTS envelope in a coordinate reference system.
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope {

	private static final long serialVersionUID = 1L;

	private final CoordinateReferenceSystem m_Crs;

	/** From x1 to x2 and y1 to y2, in either order. */
	public ReferencedEnvelope(final double p_X1, final double p_X2, final double p_Y1, final double p_Y2,
			final CoordinateReferenceSystem p_Crs) {
		super(p_X1, p_X2, p_Y1, p_Y2);
		m_Crs = p_Crs;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return m_Crs;
	}
}
