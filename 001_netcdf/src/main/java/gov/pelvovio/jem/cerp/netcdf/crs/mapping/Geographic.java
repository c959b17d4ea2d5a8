/*
 * Adapter for geographic CRSs. createProjection ignores its argument and returns a new
 * LatLonProjection on every call, so it reads no parameters or units from the CRS. defineMappings
 * still fills both inherited name tables with the same projection, false-offset and ellipsoid
 * names that the Albers adapter uses.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.LatLonProjection;

public final class Geographic extends NetCDFGeoToolsCRSAdapter {

    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // No cast is made, so any SingleCRS, including null, is accepted here.
        return new LatLonProjection();
    }

    @Override
    protected void defineMappings() {
        m_NetCDFToGeoToolsMap.put("longitude_of_central_meridian", new String[] {"central_meridian"});
        m_NetCDFToGeoToolsMap.put("latitude_of_projection_origin", new String[] {"latitude_of_origin"});
        m_NetCDFToGeoToolsMap.put("standard_parallel", new String[] {"standard_parallel_1", "standard_parallel_2"});
        m_NetCDFToGeoToolsMap.put("false_easting", new String[] {"false_easting"});
        m_NetCDFToGeoToolsMap.put("false_northing", new String[] {"false_northing"});
        
        m_GeoToolsToNetCDFMap.put("central_meridian", "longitude_of_central_meridian");
        m_GeoToolsToNetCDFMap.put("latitude_of_origin", "latitude_of_projection_origin");
        m_GeoToolsToNetCDFMap.put("standard_parallel_1", "standard_parallel");
        m_GeoToolsToNetCDFMap.put("false_easting", "false_easting");
        m_GeoToolsToNetCDFMap.put("false_northing", "false_northing");
        
        // Ellipsoid names map only from GeoTools to NetCDF; the NetCDF-to-GeoTools table gets no
        // axis or flattening entries.
        m_GeoToolsToNetCDFMap.put("semi_major", "semi_major_axis");
        m_GeoToolsToNetCDFMap.put("semi_minor", "semi_minor_axis");
        m_GeoToolsToNetCDFMap.put("inverse_flattening", "inverse_flattening");
    }

}
