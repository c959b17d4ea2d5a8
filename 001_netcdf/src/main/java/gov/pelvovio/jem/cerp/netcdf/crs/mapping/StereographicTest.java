/*
 * Runs the shared UtilTest creation and mapping checks against the Stereographic adapter, with
 * EPSG code 2171 as the source CRS and a ucar Stereographic as the required projection type. setUp
 * rebuilds the code, supplier and type check before every test.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class StereographicTest {

    private String m_EPSG;
    private Predicate<Projection> m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter> m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = Stereographic.class;
        Class<?> testingClass = StereographicTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "2171";
        // The supplier returns a new adapter on each call, so each check starts from maps filled
        // once by the base constructor.
        m_Mapping = () -> new Stereographic();
        m_InstanceCheck = x -> (x instanceof ucar.unidata.geoloc.projection.Stereographic);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.Stereographic#createProjection(org.opengis.referencing.crs.SingleCRS)}.
     */
    @Test
    public final void testCreateProjection() {
        UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.Stereographic#defineMappings()}.
     */
    @Test
    public final void testDefineMappings() {
        UtilTest.testDefineMappings(m_Mapping);
    }
}
