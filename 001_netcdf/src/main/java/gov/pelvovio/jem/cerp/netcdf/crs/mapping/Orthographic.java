/*
 * Turns a GeoTools projected CRS into a ucar Orthographic projection and supplies the
 * NetCDF/GeoTools parameter-name pairs for it. createProjection reads the conversion parameters by
 * GT_ names and builds the projection from latitude of origin, central meridian and an earth
 * radius derived from the semi-major axis. It then appends false easting, false northing,
 * semi-major axis and, when present, inverse flattening as extra NetCDF-named parameters.
 * defineMappings runs from the base-class constructor and fills the two maps inherited from
 * ProjectionParameterMapping.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterNotFoundException;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

public final class Orthographic extends NetCDFGeoToolsCRSAdapter {

	@Override
	public Projection createProjection(SingleCRS p_Crs) {
		// The cast throws ClassCastException for a CRS that is not projected, so callers must pass
		// a ProjectedCRS.
		ProjectedCRS projectedCRS = (ProjectedCRS) p_Crs;
		ParameterValueGroup params = projectedCRS.getConversionFromBase().getParameterValues();
		// doubleValue(Unit) converts the semi-major axis to metres and false easting/northing to
		// kilometres; a false easting of 500000 m, for example, arrives here as 500.0. Angles are
		// read in their declared unit. A missing name makes parameter() throw
		// ParameterNotFoundException, which is not caught here.
		Double semiMajor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SEMI_MAJOR)
				.doubleValue(CerpNcConstants.METER);
		Double latOfOrigin = params.parameter(NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN).doubleValue();
		Double centralMeridian = params.parameter(NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN).doubleValue();
		Double falseEasting = params.parameter(NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING)
				.doubleValue(CerpNcConstants.KILOMETER);
		Double falseNorthing = params.parameter(NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING)
				.doubleValue(CerpNcConstants.KILOMETER);
		// Create a Orthographic projection; its earth radius is in kilometres
		Projection projection = new ucar.unidata.geoloc.projection.Orthographic(latOfOrigin, centralMeridian,
				semiMajor / 1000);
		// These added parameters carry NetCDF names, so the axis value appears in metres while the
		// offsets appear in kilometres.
		projection.getProjectionParameters().add(new Parameter(NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING, falseEasting
				.doubleValue()));
		projection.getProjectionParameters().add(
				new Parameter(NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING, falseNorthing.doubleValue()));
		projection.getProjectionParameters().add(
				new Parameter(NetCDFGeoToolsCRSConstants.NC_SEMI_MAJOR_AXIS, semiMajor.doubleValue()));
		// Only inverse_flattening is optional: when absent, the projection is returned without it
		// and the parameters added above stay in place.
		try {
			Double inverseFlattening = params.parameter(NetCDFGeoToolsCRSConstants.GT_INVERSE_FLATTENING)
					.doubleValue();
			projection.getProjectionParameters().add(
					new Parameter(NetCDFGeoToolsCRSConstants.NC_INVERSE_FLATTENING, inverseFlattening.doubleValue()));
		} catch (ParameterNotFoundException e) {
			// inverse_flattening parameter is optional, so it is okay that this parameter does not exist for this
			// projection.
			Preconditions.checkNotNull(e);
		}
		return projection;
	}

	@Override
	protected void defineMappings() {
		// Define NetCDF to GeoTools parameter mappings
		m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_LATITUDE_OF_PROJECTION_ORIGIN, new String[] { NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN });
		m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_LONGITUDE_OF_PROJECTION_ORIGIN, new String[] { NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN });
		m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING,
				new String[] { NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING });
		m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING,
				new String[] { NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING });

		// Define GeoTools to NetCDF Parameter Mappings
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SEMI_MAJOR, NetCDFGeoToolsCRSConstants.NC_SEMI_MAJOR_AXIS);
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SEMI_MINOR, NetCDFGeoToolsCRSConstants.NC_SEMI_MINOR_AXIS);
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN, NetCDFGeoToolsCRSConstants.NC_LATITUDE_OF_PROJECTION_ORIGIN);
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN, NetCDFGeoToolsCRSConstants.NC_LONGITUDE_OF_PROJECTION_ORIGIN);
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING, NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING);
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING, NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING);
		m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_INVERSE_FLATTENING, NetCDFGeoToolsCRSConstants.NC_INVERSE_FLATTENING);
	}

}
