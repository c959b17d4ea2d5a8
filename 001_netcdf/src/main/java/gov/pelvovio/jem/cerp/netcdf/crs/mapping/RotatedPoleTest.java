/*
 * Tests the RotatedPole adapter through the shared UtilTest checks, but only when
 * CRSType.ROTATED_POLE reports an operation method; otherwise both tests return without asserting.
 * The source CRS is a WKT string held in m_EPSG, and the type check expects a ucar RotatedPole.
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

public class RotatedPoleTest {
    private String m_EPSG;
    private Predicate<Projection> m_InstanceCheck;
    private Supplier<NetCDFGeoToolsCRSAdapter> m_Mapping;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = RotatedPole.class;
        Class<?> testingClass = RotatedPoleTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        // The WKT describes an Oblique_Mercator projection with millimetre linear units and
        // center, azimuth and rectified-grid-angle parameters; it is used only when the guard
        // below lets the creation test run.
        m_EPSG = "PROJCS[\"Pantura La Palma Projection\","
                + "GEOGCS[\"Pantura La Palma CRS\","
                + "DATUM[\"European_Terrestrial_Reference_System_1989\","
                + "SPHEROID[\"GRS 1980\",6378137,298.257222101,"
                + "AUTHORITY[\"EPSG\",\"7019\"]],"
                + "AUTHORITY[\"EPSG\",\"6258\"]],"
                + "PRIMEM[\"Greenwich\",0,"
                + "AUTHORITY[\"EPSG\",\"8901\"]],"
                + "UNIT[\"degree\",0.01745329251994328,"
                + "AUTHORITY[\"EPSG\",\"9122\"]]],"
                + "UNIT[\"Millimeter\",0.001,"
                + "AUTHORITY[\"EPSG\",\"9001\"]],"
                + "PROJECTION[\"Oblique_Mercator\"],"
                + "PARAMETER[\"longitude_of_center\",-17.773615],"
                + "PARAMETER[\"latitude_of_center\",28.803601],"
                + "PARAMETER[\"azimuth\",-6.1],"
                + "PARAMETER[\"rectified_grid_angle\",-17.773615],"
                + "PARAMETER[\"scale_factor\",1.0],"
                + "PARAMETER[\"false_easting\",0],"
                + "PARAMETER[\"false_northing\",0],"
                + "AXIS[\"X\",EAST],"
                + "AXIS[\"Y\",NORTH]]";
        m_Mapping = () -> new RotatedPole();
        m_InstanceCheck = x -> (x instanceof ucar.unidata.geoloc.projection.RotatedPole);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.RotatedPole#createProjection(org.opengis.referencing.crs.SingleCRS)}.
     */
    @Test
    public final void testCreateProjection() {
        // When hasOperationMethod() is false the body is skipped entirely, and JUnit reports the
        // test as passed rather than ignored.
        if (CRSType.ROTATED_POLE.hasOperationMethod()) {
            UtilTest.testCreateProjection(m_EPSG, m_Mapping, m_InstanceCheck);
        }
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.RotatedPole#defineMappings()}.
     */
    @Test
    public final void testDefineMappings() {
        // The same guard applies to the mapping check, although RotatedPole's defineMappings adds
        // nothing to either map.
        if (CRSType.ROTATED_POLE.hasOperationMethod()) {
            UtilTest.testDefineMappings(m_Mapping);
        }
    }

}
