// Stands in for GeoTools' org.geotools.referencing.crs.DefaultEngineeringCRS (GeoTools is not
// served): an Apache SIS engineering CRS printing WKT1; GENERIC_2D is the "wildcard" CRS of a
// raster that carries no georeferencing.
package org.geotools.referencing.crs;

import java.util.Map;

import org.apache.sis.measure.Units;
import org.apache.sis.referencing.cs.DefaultCartesianCS;
import org.apache.sis.referencing.cs.DefaultCoordinateSystemAxis;
import org.apache.sis.referencing.datum.DefaultEngineeringDatum;
import org.geotools.referencing.SisFacade;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.datum.EngineeringDatum;

public class DefaultEngineeringCRS extends org.apache.sis.referencing.crs.DefaultEngineeringCRS {

	private static final long serialVersionUID = 1L;

	/** A Cartesian x/y CRS in metres, of unknown place. */
	public static final DefaultEngineeringCRS GENERIC_2D = new DefaultEngineeringCRS("Generic cartesian 2D",
			new DefaultEngineeringDatum(Map.of(IdentifiedObject.NAME_KEY, "Unknown")),
			new DefaultCartesianCS(Map.of(IdentifiedObject.NAME_KEY, "Cartesian 2D"), axis("x", AxisDirection.EAST),
					axis("y", AxisDirection.NORTH)));

	private DefaultEngineeringCRS(final String p_Name, final EngineeringDatum p_Datum, final CoordinateSystem p_CS) {
		super(Map.of(IdentifiedObject.NAME_KEY, p_Name), p_Datum, p_CS);
	}

	private static DefaultCoordinateSystemAxis axis(final String p_Name, final AxisDirection p_Direction) {
		return new DefaultCoordinateSystemAxis(Map.of(IdentifiedObject.NAME_KEY, p_Name), p_Name, p_Direction, Units.METRE);
	}

	@Override
	public String toWKT() {
		return SisFacade.toWKT(this);
	}

	@Override
	public String toString() {
		return toWKT();
	}
}
