package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

/**
 * This class is an adapter between a projection definition 
 * that is specified by NetCDF metadata attributes and GeoTools 
 * coordinate reference system objects. The sub-classes implement 
 * this class to provide the projection specific functionality 
 * while this class provides the generic functionality for 
 * between these class definitions.
 * 
 */
public abstract class NetCDFGeoToolsCRSAdapter extends ProjectionParameterMapping implements INetCDFGeoToolsCRSAdapter {
    
}
