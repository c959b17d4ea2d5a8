/*
 * Checks the Albers adapter against EPSG:3083. Shared helpers test projection creation and the
 * name tables, and one more test reads both standard parallels back from the built UCAR
 * projection.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class AlbersEqualAreaTest {
    private String                                   m_EPSG;
    private Predicate<Projection>                    m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>       m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = AlbersEqualArea.class;
        Class<?> testingClass = AlbersEqualAreaTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSG = "3083";
        // Each get() builds a new adapter, and setUp reruns before every test, so no test sees
        // state that another left behind.
        m_Mapping = () -> new AlbersEqualArea();
        m_InstanceCheck = (x) -> x instanceof ucar.unidata.geoloc.projection.AlbersEqualArea;
    }

    @Test
    final public void testCreateProjection() {
        UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }
    
    /**
     * Both standard parallels of EPSG:3083 (27.5 and 35) reach the UCAR projection.
     * @throws Exception exception
     */
    @Test
    final public void testCreateProjectionStandardParallels() throws Exception {
        // The cast throws ClassCastException, failing the test, if createProjection returns any
        // other projection type.
        final ucar.unidata.geoloc.projection.AlbersEqualArea projection = (ucar.unidata.geoloc.projection.AlbersEqualArea)
                new AlbersEqualArea().createProjection(CerpCRSFactory.getCerpCRS(m_EPSG).getGeotoolsCRS());

        // Order matters here: standard_parallel_1 must land in parallel one and
        // standard_parallel_2 in parallel two.
        Assert.assertEquals(27.5, projection.getParallelOne(), 1e-9);
        Assert.assertEquals(35.0, projection.getParallelTwo(), 1e-9);
    }

    @Test
    final public void testDefineMappings() {
        UtilTest.testDefineMappings(m_Mapping);
    }

}
