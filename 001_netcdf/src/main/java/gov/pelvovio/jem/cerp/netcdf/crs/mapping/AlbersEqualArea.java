/*
 * Converts a projected CRS whose conversion carries Albers parameters into a UCAR Albers
 * equal-area projection, and fills the two inherited name tables that relate NetCDF attribute
 * names to GeoTools parameter names. createProjection reads each parameter by its GeoTools name
 * and builds the UCAR projection from the angles and false offsets. It then appends both semi-axes
 * as extra projection parameters. defineMappings only puts entries into m_NetCDFToGeoToolsMap and
 * m_GeoToolsToNetCDFMap, and its NetCDF-side names, such as semi_major_axis, match the parameter
 * names createProjection appends.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

public final class AlbersEqualArea extends NetCDFGeoToolsCRSAdapter {
    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // The cast needs a ProjectedCRS, so a geographic CRS throws ClassCastException here, and
        // any parameter name below that the group lacks makes parameter() throw.
        ParameterValueGroup params = ((ProjectedCRS)p_Crs).getConversionFromBase().getParameterValues();
        Double semiMajor = params.parameter("semi_major").doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter("semi_minor").doubleValue(CerpNcConstants.METER);
        Double latOfOrigin = params.parameter("latitude_of_origin").doubleValue();
        Double centralMeridian = params.parameter("central_meridian").doubleValue();
        // Offsets are read in the KILOMETER unit while the axes use METER; for example, a false
        // easting stored as 500000 metres comes back as 500 if that unit is kilometres.
        Double falseEasting = params.parameter("false_easting").doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter("false_northing").doubleValue(CerpNcConstants.KILOMETER);
        Double standardParallel1 = params.parameter("standard_parallel_1").doubleValue();
        Double standardParallel2 = params.parameter("standard_parallel_2").doubleValue();
        
        Projection projection = new ucar.unidata.geoloc.projection.AlbersEqualArea(
                latOfOrigin, 
                centralMeridian, 
                standardParallel1, 
                standardParallel2, 
                falseEasting, 
                falseNorthing);
        
        // The constructor takes no ellipsoid, so the axes are appended afterwards under their
        // NetCDF names.
        projection.getProjectionParameters().add(new Parameter("semi_major_axis", semiMajor));
        projection.getProjectionParameters().add(new Parameter("semi_minor_axis", semiMinor));
        
        return projection;
    }

    @Override
    protected void defineMappings() {
        m_NetCDFToGeoToolsMap.put("longitude_of_central_meridian", new String[] {"central_meridian"});
        m_NetCDFToGeoToolsMap.put("latitude_of_projection_origin", new String[] {"latitude_of_origin"});
        // One NetCDF attribute fans out to both GeoTools parallels, while the reverse table maps
        // only standard_parallel_1 back.
        m_NetCDFToGeoToolsMap.put("standard_parallel", new String[] {"standard_parallel_1", "standard_parallel_2"});
        m_NetCDFToGeoToolsMap.put("false_easting", new String[] {"false_easting"});
        m_NetCDFToGeoToolsMap.put("false_northing", new String[] {"false_northing"});
        
        m_GeoToolsToNetCDFMap.put("central_meridian", "longitude_of_central_meridian");
        m_GeoToolsToNetCDFMap.put("latitude_of_origin", "latitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("standard_parallel_1", "standard_parallel");
        m_GeoToolsToNetCDFMap.put("false_easting", "false_easting");
        m_GeoToolsToNetCDFMap.put("false_northing", "false_northing");
        
        m_GeoToolsToNetCDFMap.put("semi_major", "semi_major_axis");
        m_GeoToolsToNetCDFMap.put("semi_minor", "semi_minor_axis");
        m_GeoToolsToNetCDFMap.put("inverse_flattening", "inverse_flattening");
    }
}
