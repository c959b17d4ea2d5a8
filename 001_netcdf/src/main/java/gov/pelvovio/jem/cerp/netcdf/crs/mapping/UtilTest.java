/*
 * Shared checks for the mapping adapter tests. One check builds a CRS from text and asks a new
 * adapter for a projection. The other fills an adapter's mappings and checks both lookup
 * directions.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Assert;
import org.opengis.util.FactoryException;

import ucar.unidata.geoloc.Projection;

/**
 * 
 * Some convenience test code used by multiple test classes.
 *
 */
final class UtilTest
{
    /**
     * The first argument may be an EPSG code or WKT text. The supplier gives a fresh adapter, and
     * the predicate checks the class of the projection it returns.
     */
    public static final void testCreateProjection(String p_EPSGorWKT, Supplier<NetCDFGeoToolsCRSAdapter> p_Mapping, Predicate<Projection> p_InstanceCheck)
    {
        CerpCRS validCRS = null;

        try
        {
            validCRS = CerpCRSFactory.getCerpCRS(p_EPSGorWKT);
        }
        catch (FactoryException epsgException)
        {
            try
            {
                // The text is parsed as WKT only when the EPSG lookup throws FactoryException. If
                // both attempts fail, the message gives both causes.
                validCRS = CerpCRSFactory.getCerpCRSFromWKT(p_EPSGorWKT);
            }
            catch (Exception wktException)
            {
                Assert.fail(String.format("Unable to create CRS for: %s, (%s) (%s)", p_EPSGorWKT, wktException.getMessage(), epsgException.getMessage()));
                return;
            }
        }

        // Reaching this line means validCRS was set, because Assert.fail throws and the return
        // after it stops the method.
        Projection projection = p_Mapping.get().createProjection(validCRS.getGeotoolsCRS());

        Assert.assertNotNull(projection);
        Assert.assertTrue(p_InstanceCheck.test(projection));
    }

    public static final void testDefineMappings(Supplier<NetCDFGeoToolsCRSAdapter> m_Mapping)
    {
        NetCDFGeoToolsCRSAdapter netCDFGeoToolsCRSAdapter = m_Mapping.get();
        netCDFGeoToolsCRSAdapter.defineMappings();

        // Reads the adapter's two map fields directly. Both must be non-empty, so defining a
        // mapping in one direction only fails the test.
        Assert.assertFalse(netCDFGeoToolsCRSAdapter.m_GeoToolsToNetCDFMap.isEmpty());
        Assert.assertFalse(netCDFGeoToolsCRSAdapter.m_NetCDFToGeoToolsMap.isEmpty());
    }

    private UtilTest() { /* Hidden Constructor */ }
}
