/*
 * Turns a GeoTools projected CRS into a ucar Stereographic projection and declares the
 * NetCDF/GeoTools parameter-name pairs for it. createProjection reads seven conversion parameters
 * by GT_ names and passes the origin, scale factor and offsets to the ucar constructor. It then
 * appends the semi-major and semi-minor axes under NetCDF names. defineMappings is called by the
 * base-class constructor, so both inherited maps are filled before any lookup.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

public final class Stereographic extends NetCDFGeoToolsCRSAdapter {

    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // A CRS that is not projected fails this cast with ClassCastException.
        ProjectedCRS projectedCRS = (ProjectedCRS) p_Crs;
        ParameterValueGroup params = projectedCRS.getConversionFromBase().getParameterValues();
        // Unlike Orthographic, every parameter here is required: a missing semi_minor or
        // scale_factor makes parameter() throw ParameterNotFoundException out of this method.
        Double semiMajor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SEMI_MAJOR)
                .doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SEMI_MINOR)
                .doubleValue(CerpNcConstants.METER);
        Double latOfOrigin = params.parameter(NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN).doubleValue();
        Double centralMeridian = params.parameter(NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN).doubleValue();
        // False easting and northing are converted to kilometres before they reach the ucar
        // constructor, so 500000 m becomes 500.0. The axes stay in metres, for example 6378137.0.
        Double falseEasting = params.parameter(NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING)
                .doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter(NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING)
                .doubleValue(CerpNcConstants.KILOMETER);
        Double scaleFactor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SCALE_FACTOR).doubleValue();
        // Create a stereographic projection instance.
        Projection projection = new ucar.unidata.geoloc.projection.Stereographic(latOfOrigin, centralMeridian,
                scaleFactor, falseEasting, falseNorthing);
        // The constructor used here takes no axis values, so the ellipsoid is kept only as these
        // two named parameters, in metres.
        projection.getProjectionParameters().add(
                new Parameter(NetCDFGeoToolsCRSConstants.NC_SEMI_MAJOR_AXIS, semiMajor.doubleValue()));
        projection.getProjectionParameters().add(
                new Parameter(NetCDFGeoToolsCRSConstants.NC_SEMI_MINOR_AXIS, semiMinor.doubleValue()));
        return projection;
    }

    @Override
    protected void defineMappings() {
        // Define NetCDF to GeoTools parameter mappings
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_LATITUDE_OF_PROJECTION_ORIGIN, new String[] { NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN });
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_LONGITUDE_OF_PROJECTION_ORIGIN, new String[] { NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN });
        // The scale factor maps to scale_factor_at_projection_origin here, whereas
        // TransverseMercator uses the central-meridian form.
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_SCALE_FACTOR_AT_PROJECTION_ORIGIN, new String[] { NetCDFGeoToolsCRSConstants.GT_SCALE_FACTOR });
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING, new String[] { NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING });
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING, new String[] { NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING });

        // Define GeoTools to NetCDF Parameter Mappings
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SEMI_MAJOR, NetCDFGeoToolsCRSConstants.NC_SEMI_MAJOR_AXIS);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SEMI_MINOR, NetCDFGeoToolsCRSConstants.NC_SEMI_MINOR_AXIS);
        // inverse_flattening is translated by name only; createProjection neither reads nor adds
        // it.
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_INVERSE_FLATTENING, NetCDFGeoToolsCRSConstants.NC_INVERSE_FLATTENING);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN, NetCDFGeoToolsCRSConstants.NC_LATITUDE_OF_PROJECTION_ORIGIN);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN, NetCDFGeoToolsCRSConstants.NC_LONGITUDE_OF_PROJECTION_ORIGIN);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SCALE_FACTOR, NetCDFGeoToolsCRSConstants.NC_SCALE_FACTOR_AT_PROJECTION_ORIGIN);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING, NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING, NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING);
    }

}
