/*
 * Converts a projected CRS with Lambert azimuthal equal-area parameters into the UCAR projection
 * of that kind, and fills the inherited name tables. createProjection reads the centre latitude
 * and longitude, the false offsets and both semi-axes. It passes the semi-major axis to the
 * constructor as the last argument and also appends both axes to the projection's parameter list.
 * defineMappings relates the NetCDF projection-origin names to the GeoTools centre names, and it
 * has no standard-parallel entries.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

public final class LambertAzimuthalEqualArea extends NetCDFGeoToolsCRSAdapter {
    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // Needs a ProjectedCRS whose group holds latitude_of_center and longitude_of_center; a
        // group that names these latitude_of_origin and central_meridian makes parameter() throw.
        ParameterValueGroup params = ((ProjectedCRS)p_Crs).getConversionFromBase().getParameterValues();
        Double semiMajor = params.parameter("semi_major").doubleValue(CerpNcConstants.METER);
        Double semiMinor = params.parameter("semi_minor").doubleValue(CerpNcConstants.METER);
        Double latOfCenter = params.parameter("latitude_of_center").doubleValue();
        Double lonOfCenter = params.parameter("longitude_of_center").doubleValue();
        Double falseEasting = params.parameter("false_easting").doubleValue(CerpNcConstants.KILOMETER);
        Double falseNorthing = params.parameter("false_northing").doubleValue(CerpNcConstants.KILOMETER);
        
        // semiMajor is passed in the METER unit, the same value that is appended as
        // semi_major_axis below.
        Projection projection = new ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea(latOfCenter, 
                                        lonOfCenter, 
                                        falseEasting, 
                                        falseNorthing, 
                                        semiMajor);
        
        projection.getProjectionParameters().add(new Parameter("semi_major_axis", semiMajor));
        projection.getProjectionParameters().add(new Parameter("semi_minor_axis", semiMinor));
        
        return projection;
    }

    @Override
    protected void defineMappings() {
        m_NetCDFToGeoToolsMap.put("longitude_of_projection_origin", new String[] {"longitude_of_center"});
        m_NetCDFToGeoToolsMap.put("latitude_of_projection_origin", new String[] {"latitude_of_center"});
        m_NetCDFToGeoToolsMap.put("false_easting", new String[] {"false_easting"});
        m_NetCDFToGeoToolsMap.put("false_northing", new String[] {"false_northing"});
        
        // Each reverse entry here is the inverse of one forward entry above, one NetCDF name per
        // GeoTools name.
        m_GeoToolsToNetCDFMap.put("longitude_of_center", "longitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("latitude_of_center", "latitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("false_easting", "false_easting");
        m_GeoToolsToNetCDFMap.put("false_northing", "false_northing");
        
        m_GeoToolsToNetCDFMap.put("semi_major", "semi_major_axis");
        m_GeoToolsToNetCDFMap.put("semi_minor", "semi_minor_axis");
    }
}
