package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;

/**
 * Implementations pick one projection family and convert parameter names and units.
 */
public interface INetCDFGeoToolsCRSAdapter {
    /**
     * Takes a GeoTools CRS and returns a UCAR GeoLoc Projection
     */
    Projection createProjection(SingleCRS p_Crs);
}
