// Stands in for GeoTools' org.geotools.referencing.factory.ReferencingObjectFactory (GeoTools is not
// served): Apache SIS's object factory (CRSs, coordinate systems, datums), whose geographic and
// projected CRSs print WKT1 as GeoTools' did, and which binds an already bound conversion (one of a
// parsed CRS) to a new base CRS as GeoTools allowed.
package org.geotools.referencing.factory;

import java.util.Map;

import org.apache.sis.referencing.factory.GeodeticObjectFactory;
import org.geotools.referencing.SisFacade;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.cs.CartesianCS;
import org.opengis.referencing.cs.EllipsoidalCS;
import org.opengis.referencing.datum.GeodeticDatum;
import org.opengis.referencing.operation.Conversion;
import org.opengis.util.FactoryException;

public class ReferencingObjectFactory extends GeodeticObjectFactory {

	@Override
	public GeographicCRS createGeographicCRS(final Map<String, ?> p_Properties, final GeodeticDatum p_Datum,
			final EllipsoidalCS p_CS) throws FactoryException {
		return (GeographicCRS) SisFacade.wrap(super.createGeographicCRS(p_Properties, p_Datum, p_CS));
	}

	@Override
	public ProjectedCRS createProjectedCRS(final Map<String, ?> p_Properties, final GeographicCRS p_BaseCRS,
			final Conversion p_Conversion, final CartesianCS p_CS) throws FactoryException {
		// SIS refuses a conversion bound to another base; GeoTools re-bound it.
		final Conversion conversion = p_Conversion.getSourceCRS() == null ? p_Conversion : SisFacade.redefine(p_Conversion);
		return (ProjectedCRS) SisFacade.wrap(super.createProjectedCRS(p_Properties, p_BaseCRS, conversion, p_CS));
	}

	@Override
	public CoordinateReferenceSystem createFromWKT(final String p_Text) throws FactoryException {
		return SisFacade.wrap(super.createFromWKT(p_Text));
	}
}
