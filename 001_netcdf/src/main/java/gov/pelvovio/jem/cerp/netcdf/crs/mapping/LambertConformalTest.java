/*
 * Checks the Lambert conformal adapter against EPSG:2225 through the shared helpers for projection
 * creation and the name tables.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class LambertConformalTest {
    private String                                   m_EPSG;
    private Predicate<Projection>                    m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>       m_Mapping;
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = LambertConformal.class;
        Class<?> testingClass = LambertConformalTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "2225";
        // Each get() returns a fresh adapter, and setUp reruns before every test, so both tests
        // start from new state.
        m_Mapping = () -> new LambertConformal();
        // The check names the UCAR class in full because the adapter under test has the same
        // simple name.
        m_InstanceCheck = (x) -> x instanceof ucar.unidata.geoloc.projection.LambertConformal;
    }

    @Test
    final public void testCreateProjection() {
        UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }
    
    @Test
    final public void testDefineMappings() {
        UtilTest.testDefineMappings(m_Mapping);
    }

}
