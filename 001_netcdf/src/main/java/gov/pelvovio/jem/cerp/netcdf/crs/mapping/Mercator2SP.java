/*
 * Converts a projected CRS with two-standard-parallel Mercator parameters into a UCAR Mercator
 * projection, and fills the inherited name tables. createProjection reads latitude_of_origin into
 * the variable lonOfCenter and passes it as the constructor's first argument. standard_parallel_1
 * and the false offsets, in the KILOMETER unit, follow, and then both semi-axes are appended.
 * Unlike the other adapters here, defineMappings lists semi_major_axis and semi_minor_axis in the
 * NetCDF-to-GeoTools table and leaves them out of the reverse table.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.Mercator;
import ucar.unidata.util.Parameter;

public final class Mercator2SP extends NetCDFGeoToolsCRSAdapter {

    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        
        // Only standard_parallel_1 is read. The group needs latitude_of_origin and
        // standard_parallel_1 or parameter() throws, and a CRS that is not projected fails the
        // cast.
        ParameterValueGroup params = ((ProjectedCRS)p_Crs).getConversionFromBase().getParameterValues();
        Double semiMajor = params.parameter("semi_major").doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter("semi_minor").doubleValue(CerpNcConstants.METER);
        Double lonOfCenter = params.parameter("latitude_of_origin").doubleValue();
        Double falseEasting = params.parameter("false_easting").doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter("false_northing").doubleValue(CerpNcConstants.KILOMETER);
        Double standardParallel1 = params.parameter("standard_parallel_1").doubleValue();
        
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
        m_GeoToolsToNetCDFMap.put("latitude_of_origin", "latitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("standard_parallel_1", "standard_parallel");
        m_GeoToolsToNetCDFMap.put("false_easting", "false_easting");
        m_GeoToolsToNetCDFMap.put("false_northing", "false_northing");
        
        m_NetCDFToGeoToolsMap.put("semi_major_axis", new String[] {"semi_major"});
        m_NetCDFToGeoToolsMap.put("semi_minor_axis", new String[] {"semi_minor"});
        m_NetCDFToGeoToolsMap.put("latitude_of_projection_origin", new String[] {"latitude_of_origin"});
        // Only the first GeoTools parallel is listed for standard_parallel, unlike the two-element
        // arrays in the Albers and Lambert conformal adapters.
        m_NetCDFToGeoToolsMap.put("standard_parallel", new String[] {"standard_parallel_1"});
        m_NetCDFToGeoToolsMap.put("false_easting", new String[] {"false_easting"});
        m_NetCDFToGeoToolsMap.put("false_northing", new String[] {"false_northing"});
    }

}
