/*
 * Tests Projections.createProjection over a mix of EPSG codes and one WKT string. It tests
 * Projections.isLatLon over CRSType values sorted into a lat-lon list and a non-lat-lon list.
 * setUp rebuilds the fixtures before each test, and AllTests checks the tested method set once
 * before the class runs.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opengis.util.FactoryException;

import ucar.unidata.geoloc.Projection;

public class ProjectionsTest {

    /**
     * Mixes EPSG codes with one WKT definition; testCreateProjection tells them apart by which
     * lookup succeeds.
     */
    private List<String> m_EPSGs;
    /**
     * The two type lists also serve as the expected answer for isLatLon: membership in this first
     * list means true.
     */
    private List<CRSType> m_LatLonCRSTypes;
    private List<CRSType> m_NonLatLonCRSTypes;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = Projections.class;
        Class<?> testingClass = ProjectionsTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        // The WKT entry declares an Orthographic projection, so it exercises the Orthographic name
        // match in createProjection; 2225 and 3083 appear twice and are simply run twice.
        m_EPSGs = Lists.newArrayList("2171", "3994", "2029", "2225", "2163", "3083",
                                     "PROJCS[\"Earth_Orthographic_AUTO\",GEOGCS[\"Earth 2000\",DATUM[\"D_Earth_2000\",SPHEROID[\"Earth_2000_IAU_IAG\",6378140.0,298.18326320710611]],PRIMEM[\"Greenwich\",0],UNIT[\"Decimal_Degree\",0.0174532925199433]],PROJECTION[\"Orthographic\"],PARAMETER[\"False_Easting\",0],PARAMETER[\"False_Northing\",0],PARAMETER[\"Longitude_Of_Center\",0.0],PARAMETER[\"Latitude_Of_Center\",90.0],UNIT[\"Meter\",1]]",
                                     "3309", "2225", "4326", "3832", "3083", "26717", "26917", "32617");
        m_LatLonCRSTypes = Lists.newArrayList(CRSType.GEOGRAPHIC);
        m_NonLatLonCRSTypes = Lists.newArrayList(CRSType.TRANSVERSE_MERCATOR);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.Projections#createProjection(gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS)}.
     */
    @Test
    public final void testCreateProjection() {

        m_EPSGs.forEach(x -> {

            CerpCRS crs = null;
            // Each entry is first tried as an EPSG code. When that throws FactoryException it is
            // retried as WKT, and if both fail the message reports both causes.
            try {
                crs = CerpCRSFactory.getCerpCRS(x);
            } catch (FactoryException e1) {
                try {
                    crs = CerpCRSFactory.getCerpCRSFromWKT(x);
                } catch (Exception e2) {
                    Assert.fail(String.format("Unable to create CRS for %s: %s, %s", x, e2.getMessage(), e1.getMessage()));
                }
            }

            Projection projection = null;
            try {

                projection = Projections.createProjection(crs);
            } catch (Exception e) {
                Assert.fail(String.format("Couldn't create projection impl for %s, %s: %s", crs, x, e.getMessage()));
            }
            // Each entry must yield a Projection, and the first entry that fails stops the loop.
            Assert.assertNotNull(projection);
        });
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.Projections#isLatLon(ucar.unidata.geoloc.Projection)}.
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    @Test
    public final void testIsLatLon() throws InstantiationException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // Every type in both lists is checked, and expected is true only for the lat-lon list.
        // Comparing as Boolean objects uses assertEquals(Object, Object).
        for (CRSType crsType : Iterables.concat(m_LatLonCRSTypes, m_NonLatLonCRSTypes)) {
            Projection projection = crsType.createProjection();
            boolean expected = m_LatLonCRSTypes.contains(crsType);
            Assert.assertEquals(Boolean.valueOf(expected), Boolean.valueOf(Projections.isLatLon(projection)));
        }
    }
}
