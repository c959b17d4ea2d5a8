/*
 * Turns a GeoTools projected CRS into a ucar Transverse Mercator projection and declares the
 * NetCDF/GeoTools parameter-name pairs for it. createProjection reads the origin, scale factor,
 * offsets and both axes by GT_ names. It builds the projection from all of these except the axes,
 * then appends the axes under NetCDF names. defineMappings, run from the base-class constructor,
 * differs from Stereographic by using the central-meridian forms for longitude and scale factor.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

public final class TransverseMercator extends NetCDFGeoToolsCRSAdapter {

    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // The cast requires a ProjectedCRS; other SingleCRS types throw ClassCastException. If any
        // of the seven names below is missing from the group, parameter() throws
        // ParameterNotFoundException, which is not caught.
        ProjectedCRS projectedCRS = (ProjectedCRS) p_Crs;
        ParameterValueGroup params = projectedCRS.getConversionFromBase().getParameterValues();
        Double semiMajor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SEMI_MAJOR)
                .doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SEMI_MINOR)
                .doubleValue(CerpNcConstants.METER);
        Double latOfOrigin = params.parameter(NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN).doubleValue();
        Double centralMeridian = params.parameter(NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN).doubleValue();
        // Offsets are converted to kilometres for the ucar constructor, so a false easting of
        // 500000 m is passed as 500.0. Latitude, meridian and scale factor are passed in their
        // declared units.
        Double falseEasting = params.parameter(NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING)
                .doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter(NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING)
                .doubleValue(CerpNcConstants.KILOMETER);
        Double scaleFactor = params.parameter(NetCDFGeoToolsCRSConstants.GT_SCALE_FACTOR).doubleValue();
        // Create a Transverse Mercator projection instance.
        Projection projection = new ucar.unidata.geoloc.projection.TransverseMercator(latOfOrigin, centralMeridian,
                scaleFactor, falseEasting, falseNorthing);
        // The constructor used here takes no axis values, so the ellipsoid is recorded only as
        // these two NetCDF-named parameters, in metres.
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
        // On the NetCDF side this mapping recognises longitude_of_central_meridian and
        // scale_factor_at_central_meridian, so longitude_of_projection_origin finds no entry here.
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_LONGITUDE_OF_CENTRAL_MERIDIAN, new String[] { NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN });
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_SCALE_FACTOR_AT_CENTRAL_MERIDIAN, new String[] { NetCDFGeoToolsCRSConstants.GT_SCALE_FACTOR });
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING, new String[] { NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING });
        m_NetCDFToGeoToolsMap.put(NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING, new String[] { NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING });

        // Define GeoTools to NetCDF Parameter Mappings
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SEMI_MAJOR, NetCDFGeoToolsCRSConstants.NC_SEMI_MAJOR_AXIS);
        // Unlike Orthographic and Stereographic, this adapter defines no inverse_flattening pair,
        // so getNetcdfParameter returns null for that name.
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SEMI_MINOR, NetCDFGeoToolsCRSConstants.NC_SEMI_MINOR_AXIS);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_LATITUDE_OF_ORIGIN, NetCDFGeoToolsCRSConstants.NC_LATITUDE_OF_PROJECTION_ORIGIN);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_CENTRAL_MERIDIAN, NetCDFGeoToolsCRSConstants.NC_LONGITUDE_OF_CENTRAL_MERIDIAN);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_SCALE_FACTOR, NetCDFGeoToolsCRSConstants.NC_SCALE_FACTOR_AT_CENTRAL_MERIDIAN);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_FALSE_EASTING, NetCDFGeoToolsCRSConstants.NC_FALSE_EASTING);
        m_GeoToolsToNetCDFMap.put(NetCDFGeoToolsCRSConstants.GT_FALSE_NORTHING, NetCDFGeoToolsCRSConstants.NC_FALSE_NORTHING);
    }

}
