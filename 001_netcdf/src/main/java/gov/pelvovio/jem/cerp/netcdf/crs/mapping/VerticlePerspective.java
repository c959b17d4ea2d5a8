/*
 * Vertical perspective adapter whose defineMappings adds nothing and whose createProjection
 * returns null for any CRS.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;

public class VerticlePerspective extends NetCDFGeoToolsCRSAdapter
{
    @Override
    protected void defineMappings()
    {
        // Nothing to do for now.
    }

    @Override
    public Projection createProjection(SingleCRS p_Crs)
    {
        return null;
    }
}
