/*
 * Converts a projected CRS with two-standard-parallel Lambert conformal parameters into the UCAR
 * LambertConformal projection, and fills the inherited name tables. createProjection reads the
 * origin, the central meridian, both parallels and the false offsets, builds the projection, and
 * then appends the semi-axes as parameters. Unlike in the Albers adapter, the reverse table maps
 * both standard_parallel_1 and standard_parallel_2 to the single NetCDF standard_parallel
 * attribute, and it has no inverse_flattening entry.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

public final class LambertConformal extends NetCDFGeoToolsCRSAdapter {
    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // A CRS that is not projected fails the cast, and a group that lacks standard_parallel_2
        // makes parameter() throw.
        ParameterValueGroup params = ((ProjectedCRS)p_Crs).getConversionFromBase().getParameterValues();
        Double semiMajor = params.parameter("semi_major").doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter("semi_minor").doubleValue(CerpNcConstants.METER);
        Double latOfOrigin = params.parameter("latitude_of_origin").doubleValue();
        Double centralMerdidian = params.parameter("central_meridian").doubleValue();
        Double standardParallel1 = params.parameter("standard_parallel_1").doubleValue();
        Double standardParallel2 = params.parameter("standard_parallel_2").doubleValue();
        Double falseEasting = params.parameter("false_easting").doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter("false_northing").doubleValue(CerpNcConstants.KILOMETER);
        
        // The arguments go in the order origin latitude, central meridian, parallel 1, parallel 2,
        // false easting, false northing; swapping the origin and meridian, or the two offsets,
        // still compiles but builds a different projection.
        Projection projection = new ucar.unidata.geoloc.projection.LambertConformal(
            latOfOrigin,
            centralMerdidian,
            standardParallel1,
            standardParallel2,
            falseEasting,
            falseNorthing);
        
        projection.getProjectionParameters().add(new Parameter("semi_major_axis", semiMajor));
        projection.getProjectionParameters().add(new Parameter("semi_minor_axis", semiMinor));
        
        return projection;
    }

    @Override
    protected void defineMappings() {
        m_NetCDFToGeoToolsMap.put("longitude_of_central_meridian", new String[] {"central_meridian"});
        m_NetCDFToGeoToolsMap.put("latitude_of_projection_origin", new String[] {"latitude_of_origin"});
        // standard_parallel fans out to both GeoTools parallels, parallel 1 first and then
        // parallel 2.
        m_NetCDFToGeoToolsMap.put("standard_parallel", new String[] {"standard_parallel_1", "standard_parallel_2"});
        m_NetCDFToGeoToolsMap.put("standard_parallel", new String[] {"standard_parallel_1", "standard_parallel_2"});
        m_NetCDFToGeoToolsMap.put("false_easting", new String[] {"false_easting"});
        m_NetCDFToGeoToolsMap.put("false_northing", new String[] {"false_northing"});
        
        m_GeoToolsToNetCDFMap.put("central_meridian", "longitude_of_central_meridian");
        m_GeoToolsToNetCDFMap.put("latitude_of_origin", "latitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("standard_parallel_1", "standard_parallel");
        // Two GeoTools names share one NetCDF name here, so the reverse table is many-to-one.
        m_GeoToolsToNetCDFMap.put("standard_parallel_2", "standard_parallel");
        m_GeoToolsToNetCDFMap.put("false_easting", "false_easting");
        m_GeoToolsToNetCDFMap.put("false_northing", "false_northing");
        
        m_GeoToolsToNetCDFMap.put("semi_major", "semi_major_axis");
        m_GeoToolsToNetCDFMap.put("semi_minor", "semi_minor_axis");
    }
}
