/*
 * Checks the geographic adapter against EPSG:4326 through the shared helpers: one asks that the
 * built projection be a LatLonProjection, and the other tests the name tables.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.LatLonProjection;

public class GeographicTest {
    private String                                   m_EPSG;
    private Predicate<Projection>                    m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>       m_Mapping;
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = Geographic.class;
        Class<?> testingClass = GeographicTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "4326";
        // Geographic ignores the CRS it receives, so for this adapter the outcome turns on the
        // LatLonProjection check below rather than on the EPSG code.
        m_Mapping = () -> new Geographic();
        m_InstanceCheck = (x) -> x instanceof LatLonProjection;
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
