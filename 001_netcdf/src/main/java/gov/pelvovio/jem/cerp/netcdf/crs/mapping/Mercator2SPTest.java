/*
 * Runs the shared creation and mapping checks in UtilTest against Mercator2SP, using EPSG code
 * 3994 as the source CRS and requiring the resulting projection to be a ucar Mercator. The fields
 * set in setUp carry the code, a supplier of adapters and the type check into each UtilTest call.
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

public class Mercator2SPTest {
    private String m_EPSG;
    private Predicate<Projection> m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter> m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = Mercator2SP.class;
        Class<?> testingClass = Mercator2SPTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "3994";
        // Each get() builds a new adapter, so its base constructor reruns defineMappings and no
        // map state is shared between calls.
        m_Mapping = () -> new Mercator2SP();
        m_InstanceCheck = x -> (x instanceof Mercator);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator2SP#createProjection(org.opengis.referencing.crs.SingleCRS)}.
     */
    @Test
    public final void testCreateProjection() {
        UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator2SP#defineMappings()}.
     */
    @Test
    public final void testDefineMappings() {
        UtilTest.testDefineMappings(m_Mapping);
    }
}
