// Stands in for GeoTools' org.geotools.referencing.crs.DefaultEngineeringCRS (GeoTools is not
// served): an Apache SIS engineering CRS printing WKT1; GENERIC_2D is the "wildcard" CRS of a
// raster that carries no georeferencing.
package org.geotools.referencing.crs;

import java.util.Map;

import org.apache.sis.referencing.CommonCRS;
import org.geotools.referencing.SisFacade;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.crs.EngineeringCRS;

public class DefaultEngineeringCRS extends org.apache.sis.referencing.crs.DefaultEngineeringCRS {

	private static final long serialVersionUID = 1L;

	/** A Cartesian 2D CRS of unknown place and unit. */
	public static final DefaultEngineeringCRS GENERIC_2D = new DefaultEngineeringCRS(CommonCRS.Engineering.GRID.crs());

	private DefaultEngineeringCRS(final EngineeringCRS p_Crs) {
		super(Map.of(IdentifiedObject.NAME_KEY, "Generic cartesian 2D"), p_Crs.getDatum(), p_Crs.getCoordinateSystem());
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
