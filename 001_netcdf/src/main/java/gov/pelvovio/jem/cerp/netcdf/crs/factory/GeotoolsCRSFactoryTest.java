/*
 * Tests the static GeotoolsCRSFactory builders with JUnit: a geographic CRS built from ellipsoid
 * numbers, a projected or single CRS built from a NetCDF Projection plus a ucar Unit, a CRS parsed
 * back from WKT, and the conversion of a ucar unit to javax.measure. Inputs come from
 * CRSType.createProjection, UnitFormatManager parsing and CerpCRSFactory lookups, so a failure can
 * start in those collaborators as well as in the factory. Each step that can throw a checked
 * exception is wrapped so that it becomes Assert.fail with the cause message. The tests only
 * assert that results are non-null.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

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
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.units.PrefixDBException;
import ucar.units.SpecificationException;
import ucar.units.Unit;
import ucar.units.UnitDBException;
import ucar.units.UnitFormatManager;
import ucar.units.UnitSystemException;

public class GeotoolsCRSFactoryTest {

    /**
     * EPSG codes as strings, rebuilt before every test by setUp and read only by
     * testCreateGeotoolsCRSString.
     */
    private List<String> m_EPSGs;

    /**
     * Runs once before any test in the class and hands AllTests both the class under test and this
     * test class.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = GeotoolsCRSFactory.class;
        Class<?> testingClass = GeotoolsCRSFactoryTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_EPSGs = Lists.newArrayList("3309", "2225", "4326", "3832", "3083", "26717", "26917", "32617");
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory#createGeographicCRS(double, double, double)}.
     */
    @Test
    public final void testCreateGeographicCRS() {
        
        // Ellipsoid inputs passed unchanged to createGeographicCRS; testCreateProjectedCRS reuses
        // the same three values.
        double semiMajor = 6378206.4;
        double inverseFlattening = 294.9786982138982;
        double primeMeridian = 0.0;
        GeographicCRS geographicCRS = null;
        
        try {
            geographicCRS = GeotoolsCRSFactory.createGeographicCRS(semiMajor, inverseFlattening, primeMeridian);
        } catch (FactoryException e) {
            // Assert.fail throws, so the assertNotNull below runs only when the factory returned a
            // value.
            Assert.fail("Unable to create geographic CRS: " + e.getMessage());
        }
        
        Assert.assertNotNull(geographicCRS);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory#createGeotoolsCRS(ucar.unidata.geoloc.Projection, ucar.units.Unit)}.
     */
    @Test
    public final void testCreateGeotoolsCRSProjectionUnit() {
        
        Projection projection = null;
        try {
            // The caught exception types are those of reflective construction, which is how
            // CRSType builds its projection instance.
            projection = CRSType.TRANSVERSE_MERCATOR.createProjection();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            Assert.fail("Unable to create projection impl: " + e.getMessage());
        }
        
        Unit unit = null;
        try {
            unit = UnitFormatManager.instance().parse("m");
        } catch (SpecificationException | UnitDBException | PrefixDBException | UnitSystemException e) {
            Assert.fail("Unable to create Unit instance: " + e.getMessage());
        }

        // The AssertionError from assertNotNull is an Error, not an Exception, so it escapes this
        // catch unchanged; only exceptions from the factory get the wrapped message.
        try {
            SingleCRS singleCRS = GeotoolsCRSFactory.createGeotoolsCRS(projection, unit);
            Assert.assertNotNull(singleCRS);
        } catch (Exception e) {
            Assert.fail("Unable to create geotools CRS: " + e.getMessage());
        }
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory#createGeotoolsCRS(java.lang.String)}.
     */
    @Test
    public final void testCreateGeotoolsCRSString() {
        
        // Each code makes a round trip: an EPSG lookup through CerpCRSFactory, then its Geotools
        // CRS serialized to WKT, then that WKT parsed back through createGeotoolsCRS. Exceptions
        // are caught inside the lambda because forEach cannot throw them. The failure message
        // names the failing code, and the first failure stops the remaining codes.
        m_EPSGs.forEach(x -> {
            try {
                CerpCRS crs = CerpCRSFactory.getCerpCRS(x);
                String wkt = crs.getGeotoolsCRS().toWKT();  
                SingleCRS geotoolsCRS = GeotoolsCRSFactory.createGeotoolsCRS(wkt);        
                Assert.assertNotNull(geotoolsCRS);
            } catch (Exception e) {
                Assert.fail(String.format("Unable to test element %s: %s", x, e.getMessage()));
            }
            
        });
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory#createProjectedCRS(org.opengis.referencing.crs.GeographicCRS, ucar.unidata.geoloc.Projection, ucar.units.Unit)}.
     */
    @Test
    public final void testCreateProjectedCRS() {
        
        double semiMajor = 6378206.4;
        double inverseFlattening = 294.9786982138982;
        double primeMeridian = 0.0;
        GeographicCRS geographicCRS = null;
        
        try {
            geographicCRS = GeotoolsCRSFactory.createGeographicCRS(semiMajor, inverseFlattening, primeMeridian);
        } catch (FactoryException e) {
            Assert.fail("Unable to create geographic CRS: " + e.getMessage());
        }
        
        // The three inputs are built in separate try blocks, so a failure message shows whether
        // the geographic base, the projection or the unit broke before createProjectedCRS is
        // reached.
        Projection projection = null;
        try {
            projection = CRSType.TRANSVERSE_MERCATOR.createProjection();
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            Assert.fail("Unable to create projection impl: " + e.getMessage());
        }
        
        Unit unit = null;
        try {
            unit = UnitFormatManager.instance().parse("m");
        } catch (SpecificationException | UnitDBException | PrefixDBException | UnitSystemException e) {
            Assert.fail("Unable to create Unit instance: " + e.getMessage());
        }
        
        try {
            ProjectedCRS projectedCRS = GeotoolsCRSFactory.createProjectedCRS(geographicCRS, projection, unit);
            Assert.assertNotNull(projectedCRS);
        } catch (Exception e) {
            Assert.fail("Unable to create projected CRS: " + e.getMessage());
        }
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory#parseUnitJavax(ucar.units.Unit)}.
     */
    @Test
    public final void testParseUnitJavax() {

        Unit unit = null;
        try {
            // Parses the full name "meter" where the other tests use "m"; the converted javax unit
            // is checked only for non-null, not for equality with a metre unit.
            unit = UnitFormatManager.instance().parse("meter");
        } catch (SpecificationException | UnitDBException | PrefixDBException | UnitSystemException e) {
            Assert.fail("Unable to create Unit instance: " + e.getMessage());
        }
        
        javax.measure.Unit<?> unitJavaX = GeotoolsCRSFactory.parseUnitJavax(unit);
        Assert.assertNotNull(unitJavaX);
    }
}
