package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;

/**
 * This class is the adapter for NetCDF rotated pole projections. 
 * It defines no projection parameter mappings and creates no 
 * projection.
 * 
 */
public class RotatedPole extends NetCDFGeoToolsCRSAdapter {

    @Override
    public Projection createProjection(SingleCRS p_Crs) {
        // No rotated pole projection is created
        return null;
    }

    @Override
    protected void defineMappings() {
        // No parameter mappings are defined for rotated pole projections
    }

}
