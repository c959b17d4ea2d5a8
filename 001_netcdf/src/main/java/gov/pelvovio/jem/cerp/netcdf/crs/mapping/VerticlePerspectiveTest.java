/*
 * Checks the VerticlePerspective adapter in the same way as the other mapping tests, but with a
 * WKT definition instead of an EPSG code. Each test first asks CRSType.VERTICAL_PERSPECTIVE
 * whether it has an operation method. If it does not, the test returns and passes without calling
 * UtilTest. The class-level setup still checks the adapter against
 * AllTests.assertHasRequiredMethods.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.VerticalPerspectiveView;

public class VerticlePerspectiveTest
{
    private String                                m_EPSG;
    private Predicate<Projection>                 m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter>    m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        Class<?> classToTest    = VerticlePerspective.class;
        Class<?> testingClass   = VerticlePerspectiveTest.class;

        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception
    {
        // Despite the field name, this holds WKT text. UtilTest parses it as WKT if the EPSG
        // lookup throws FactoryException.
        m_EPSG          = "PROJCS[\"Sphere_Vertical_Perspective\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Vertical_Near_Side_Perspective\"],PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Longitude_Of_Center\",0.0],PARAMETER[\"Latitude_Of_Center\",0.0],PARAMETER[\"Height\",35800000.0],UNIT[\"Meter\",1.0]]";
        m_Mapping       = () -> { return new VerticlePerspective(); };
        // The expected type is netCDF-Java's VerticalPerspectiveView, imported directly rather
        // than fully qualified.
        m_InstanceCheck = x -> { return x instanceof VerticalPerspectiveView; };
    }

    /**
     * Class under test: {@link VerticlePerspective}.
     */
    @Test
    public final void testCreateProjection()
    {
        // When the guard is false, the test runs no assertions and reports success.
        if (CRSType.VERTICAL_PERSPECTIVE.hasOperationMethod())
            UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
    }

    /**
     * Class under test: {@link VerticlePerspective}.
     */
    @Test
    public final void testDefineMappings()
    {
        // Uses the same guard, so mapping checks are also skipped when there is no operation
        // method.
        if (CRSType.VERTICAL_PERSPECTIVE.hasOperationMethod())
            UtilTest.testDefineMappings(m_Mapping);
    }
}
