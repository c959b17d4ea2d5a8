/*
 * Checks the TransverseMercator adapter against EPSG code 2029. Once per class,
 * AllTests.assertHasRequiredMethods compares the adapter class with this test class. Before each
 * test, setUp stores the code, a supplier of fresh adapters and a type check for the expected
 * netCDF-Java projection class. Both tests pass these values to UtilTest, which runs the
 * assertions.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class TransverseMercatorTest
{
    private String                                m_EPSG;
    private Predicate<Projection>                 m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>    m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        Class<?> classToTest    = TransverseMercator.class;
        Class<?> testingClass   = TransverseMercatorTest.class;

        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception
    {
        // The code is bare, with no "EPSG:" prefix; UtilTest tries it as an EPSG code first.
        m_EPSG          = "2029";
        // Each call builds a new adapter, so the two tests share no mapping state.
        m_Mapping       = () -> { return new TransverseMercator(); };
        // The name is fully qualified because the simple name TransverseMercator refers to the
        // adapter in this package.
        m_InstanceCheck = x -> { return x instanceof ucar.unidata.geoloc.projection.TransverseMercator; };
    }

    /**
     * Class under test: {@link TransverseMercator}.
     */
    @Test
    public final void testCreateProjection()
    {
        UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }

    /**
     * Class under test: {@link TransverseMercator}.
     */
    @Test
    public final void testDefineMappings()
    {
        UtilTest.testDefineMappings(m_Mapping);
    }
}
