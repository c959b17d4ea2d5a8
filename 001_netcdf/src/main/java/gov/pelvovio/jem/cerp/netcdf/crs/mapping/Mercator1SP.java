/*
 * Converts a projected CRS with one-standard-parallel Mercator parameters into a UCAR Mercator
 * projection, and fills the inherited name tables. createProjection reads the central meridian,
 * the scale_factor parameter and the false offsets, passes the scale_factor value as the
 * constructor's second argument, and appends both semi-axes as parameters. defineMappings relates
 * the origin latitude, scale factor and false offsets in both directions, and the semi-axes only
 * from GeoTools to NetCDF; neither table has a central_meridian entry.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.Mercator;
import ucar.unidata.util.Parameter;

public final class Mercator1SP extends NetCDFGeoToolsCRSAdapter {
    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // Needs a ProjectedCRS whose group has central_meridian and scale_factor; if either is
        // absent, parameter() throws.
        ParameterValueGroup params = ((ProjectedCRS)p_Crs).getConversionFromBase().getParameterValues();
        Double semiMajor = params.parameter("semi_major").doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter("semi_minor").doubleValue(CerpNcConstants.METER);
        Double lonOfCenter = params.parameter("central_meridian").doubleValue();
        Double falseEasting = params.parameter("false_easting").doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter("false_northing").doubleValue(CerpNcConstants.KILOMETER);
        Double standardParallel1 = params.parameter("scale_factor").doubleValue();
        
        // The arguments are the central meridian, the scale_factor value, and then the false
        // easting and northing in the KILOMETER unit.
        Projection projection = new Mercator(
                lonOfCenter, 
                standardParallel1, 
                falseEasting, 
                falseNorthing);
        
        projection.getProjectionParameters().add(new Parameter("semi_major_axis", semiMajor));
        projection.getProjectionParameters().add(new Parameter("semi_minor_axis", semiMinor));
        
        return projection;
    }

    @Override
    protected void defineMappings() {
        m_NetCDFToGeoToolsMap.put("latitude_of_projection_origin", new String[] {"latitude_of_origin"});
        m_NetCDFToGeoToolsMap.put("scale_factor_at_projection_origin", new String[] {"scale_factor"});
        m_NetCDFToGeoToolsMap.put("false_easting", new String[] {"false_easting"});
        m_NetCDFToGeoToolsMap.put("false_northing", new String[] {"false_northing"});
        
        m_GeoToolsToNetCDFMap.put("semi_major", "semi_major_axis");
        m_GeoToolsToNetCDFMap.put("semi_minor", "semi_minor_axis");
        m_GeoToolsToNetCDFMap.put("latitude_of_origin", "latitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("scale_factor", "scale_factor_at_projection_origin");
        m_GeoToolsToNetCDFMap.put("false_easting", "false_easting");
        m_GeoToolsToNetCDFMap.put("false_northing", "false_northing");
    }
}
