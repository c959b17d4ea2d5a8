package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * This class defines the interface that the mapping classes implement. 
 * These classes are used to convert projection parameters 
 * (defined by NetCDF metadata attributes) to and from projection 
 * parameters used by the GeoTools coordinate reference system objects.
 * 
 */
public abstract class ProjectionParameterMapping {
    /**
     * Each GeoTools name maps to exactly one NetCDF name, while a NetCDF name may map to several
     * GeoTools names.
     */
    protected Map<String, String> m_GeoToolsToNetCDFMap;
    protected Map<String, String[]> m_NetCDFToGeoToolsMap;

    /**
     * Maps are created before defineMappings runs, so subclasses can fill them in it. Subclass
     * field initializers have not run yet at that point.
     */
    public ProjectionParameterMapping() {
        m_NetCDFToGeoToolsMap = Maps.newHashMap();
        m_GeoToolsToNetCDFMap = Maps.newHashMap();
        // This is an overridable call in a constructor; subclass fields it reads are still at
        // their defaults.
        defineMappings();
    }

    /**
     * Each class that implements this abstract class has it's own 
     * mapping between NetCDF and GeoTools projection parameter names.  
     * This method defines those mappings.  The mappings from 
     * NetCDF projection parameter names are stored in the 
     * map m_NetCDFToGeoToolsMap, the mappings from GeoTools 
     * projection parameter names in the map m_GeoToolsToNetCDFMap.
     */
    protected abstract void defineMappings();

    /**
     * Pass the NetCDF projection parameter name and this method 
     * will return the corresponding GeoTools projection parameter name(s).
     * 
     * @param p_NetcdfParameter
     *            The NetCDF projection parameter name.
     * @return The GeoTools projection parameter name(s) that are equivalent
     *         to the NetCDF projection parameter name.
     */
    public String[] getGeotoolsParameter(String p_NetcdfParameter) {
        // Returns null for a name with no mapping. The array is the stored one, so a change made
        // by a caller alters the mapping.
        return m_NetCDFToGeoToolsMap.get(p_NetcdfParameter);
    }

    /**
     * Pass the geotools projection parameter name 
     * and this method will return the netcdf projection 
     * parameter name equivalent.
     * 
     * @param p_GeotoolsParameter
     *            The geotools projection parameter name.
     * @return The netcdf projection parameter name that is equivalent to the
     *         geotools projection parameter name.
     */
    public String getNetcdfParameter(String p_GeotoolsParameter) {
        // Returns null when the GeoTools name has no NetCDF equivalent.
        return m_GeoToolsToNetCDFMap.get(p_GeotoolsParameter);
    }
}
