/*
 * Checks the one-parallel Mercator adapter against EPSG:2029 through the shared helpers, one
 * asking for a UCAR Mercator projection and one testing the name tables.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.Mercator;

public class Mercator1SPTest {
    private String                                   m_EPSG;
    private Predicate<Projection>                    m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>       m_Mapping;
    
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = Mercator1SP.class;
        Class<?> testingClass = Mercator1SPTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "2029";
        m_Mapping = () -> new Mercator1SP();
        // Mercator1SP and Mercator2SP both build this same UCAR Mercator class, so this check
        // confirms only the projection type, not which parameter set was read.
        m_InstanceCheck = (x) -> x instanceof Mercator;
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
