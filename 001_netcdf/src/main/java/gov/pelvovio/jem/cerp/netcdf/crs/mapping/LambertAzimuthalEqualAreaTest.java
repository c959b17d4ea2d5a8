/*
 * Checks the Lambert azimuthal adapter against EPSG:2163 through the shared helpers, one for
 * projection creation with a type check and one for the name tables.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class LambertAzimuthalEqualAreaTest {
    private String                                   m_EPSG;
    private Predicate<Projection>                    m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>       m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = LambertAzimuthalEqualArea.class;
        Class<?> testingClass = LambertAzimuthalEqualAreaTest.class;
        // Runs once before any test, passing both classes to the required-method check in
        // AllTests.
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "2163";
        m_Mapping = () -> new LambertAzimuthalEqualArea();
        // Uses the fully qualified UCAR name because the adapter under test has the same simple
        // class name.
        m_InstanceCheck = (x) -> x instanceof ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;
    }

    @Test
    public final void testCreateProjection() {
        UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }
    
    @Test
    public final void testDefineMappings() {
        UtilTest.testDefineMappings(m_Mapping);
    }

}
