/*
 * Checks GeometryModel by building it through its builder from fixtures that are reset before
 * every test, then reading each part back or expecting build to fail on bad input. setUp makes a
 * fresh builder holding two attribute names, a CRS, one point at the origin mapped to two values,
 * and selected index 0. Each test replaces at most one setting before calling build. Failure tests
 * pass if the chain throws any Exception, while success tests log and fail on one. Tests run in
 * name order, though none depends on another.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

/**
 * Tests {@link GeometryModel} class
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GeometryModelTest {
    /**
     * Receives the message and stack trace when a build that should succeed throws.
     */
    private static final Logger log = Logger.getLogger(GeometryModelTest.class);
    /**
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Runs once before any test: the class under test and this test class are passed to the
        // shared check in AllTests, and the root log level is raised to WARN so only warnings and
        // errors print.
        Class<?> classToTest = GeometryModel.class;
        Class<?> testingClass = GeometryModelTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /**
     * Fixture values are kept as fields so tests can compare the built model against exactly what
     * was handed to the builder.
     */
    private List<String>					m_AttributeNames;
    private GeometryModel.Builder			m_Builder;
    private CerpCRS							m_CerpCRS;
    private Point							m_Geometry;
    private List<String>					m_GeometryValues;
    private int								m_SelectedAttributeIndex;

    /**
     * @throws java.lang.Exception
     */
    @Before
    public void setUp() throws Exception {
        m_AttributeNames = Lists.newArrayList("Test", "Names");
        // The CRS comes from the factory by code; a failing lookup throws out of setUp and makes
        // every test an error.
        m_CerpCRS = CerpCRSFactory.getCerpCRS("26917");
        m_Geometry = Geometries.createPoint(new Coordinate(0, 0));
        m_GeometryValues = Lists.newArrayList("TestV", "NamesV");
        m_SelectedAttributeIndex = 0;

        // Builder calls chain, so one expression sets all four settings; tests call further
        // with-methods on this same builder to replace one setting before build.
        m_Builder = GeometryModel.builder().withAttributeNames(m_AttributeNames)
                .withCRS(m_CerpCRS).withGeometry(m_Geometry, m_GeometryValues)
                .withSelectedAttribute(m_SelectedAttributeIndex);
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel.Builder#build()}.
     * @throws NoSuchAuthorityCodeException 
     * @throws FactoryException 
     */
    @Test
    public final void testBuilder() throws NoSuchAuthorityCodeException, FactoryException {
        try {
            // Passes when build returns without throwing; the returned model is not examined.
            m_Builder.build();
        } catch (Exception e) {
            String message = String.format("Unable to build model");
            log.error(message, e);
            Assert.fail(message);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel.Builder#build()}.
     * @throws NoSuchAuthorityCodeException 
     * @throws FactoryException 
     */
    @Test
    public final void testBuilderBadGeometry1() throws NoSuchAuthorityCodeException, FactoryException {
        try {
            // Pairs a point with one value while setUp's two attribute names are still set, which
            // build must reject.
            m_Builder.withGeometry(Geometries.createPoint(new Coordinate(0, 0)),
                    Lists.newArrayList("TestV")).build();
            // Reached only if nothing threw; fail throws AssertionError, an Error rather than an
            // Exception, so the catch below does not swallow it and the test fails.
            Assert.fail("Not trapping bad input to builder.");
        } catch (Exception e) {
            Assert.assertNotNull(e);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel.Builder#build()}.
     * @throws NoSuchAuthorityCodeException 
     * @throws FactoryException 
     */
    @Test
    public final void testBuilderBadGeometry2() throws NoSuchAuthorityCodeException, FactoryException {
        try {
            // A null geometry must be rejected, whether by withGeometry itself or later by build.
            m_Builder.withGeometry(null, Lists.newArrayList("TestV")).build();
            Assert.fail("Not trapping bad input to builder.");
        } catch (Exception e) {
            Assert.assertNotNull(e);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel.Builder#build()}.
     * @throws NoSuchAuthorityCodeException 
     * @throws FactoryException 
     */
    @Test
    public final void testBuilderBadNoAttrNames() throws NoSuchAuthorityCodeException, FactoryException {
        try {
            // Replacing the attribute names with null must make the chain throw.
            m_Builder.withAttributeNames(null).build();
            Assert.fail("Not trapping bad input to builder.");
        } catch (Exception e) {
            Assert.assertNotNull(e);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel.Builder#build()}.
     * @throws NoSuchAuthorityCodeException 
     * @throws FactoryException 
     */
    @Test
    public final void testBuilderBadNoCRS() throws NoSuchAuthorityCodeException, FactoryException {
        try {
            // Replacing the CRS with null must make the chain throw.
            m_Builder.withCRS(null).build();
            Assert.fail("Not trapping bad input to builder.");
        } catch (Exception e) {
            Assert.assertNotNull(e);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel#getAttributeNames()}.
     */
    @Test
    public final void testGetAttributeNames() {
        try {
            List<String> expected = Lists.newArrayList("Test", "Names");
            List<String> actual = m_Builder.withAttributeNames(expected).build()
                    .getAttributeNames();
            Assert.assertTrue(Iterables.elementsEqual(expected, actual));
        } catch (Exception e) {
            String message = String.format("Unable to build model");
            log.error(message, e);
            Assert.fail(message);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel#getCRS()}.
     */
    @Test
    public final void testGetCRS() {
        try {
            // Uses a code different from setUp's, so a match proves withCRS replaced the earlier
            // CRS.
            CerpCRS expected = CerpCRSFactory.getCerpCRS("26915");
            CerpCRS actual = m_Builder.withCRS(expected).build().getCRS();
            Assert.assertEquals(expected, actual);
        } catch (Exception e) {
            String message = String.format("Unable to build model");
            log.error(message, e);
            Assert.fail(message);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel#getGeometry()}.
     */
    @Test
    public final void testGetGeometry() {
        try {
            // setUp put exactly one entry in the map: the origin point keyed to its two values,
            // which are compared in order.
            Map<Geometry, List<String>> geometry = m_Builder.build().getGeometry();
            Assert.assertEquals(1, geometry.size());
            Assert.assertTrue(geometry.containsKey(m_Geometry));
            Assert.assertTrue(Iterables.elementsEqual(m_GeometryValues, geometry.get(m_Geometry)));
        } catch (Exception e) {
            String message = String.format("Unable to build model");
            log.error(message, e);
            Assert.fail(message);
        }
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel#getSelectedAttributeIndex()}.
     */
    @Test
    public final void testGetSelectedAttributeIndex() throws Exception {
        // Has no try/catch, so an exception from build propagates and JUnit reports an error
        // rather than an assertion failure.
        Assert.assertEquals(m_SelectedAttributeIndex, m_Builder.build().getSelectedAttributeIndex());
    }

    /**
     * {@link gov.pelvovio.jem.spatial.model.GeometryModel#of(gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS, java.util.List, java.util.Map)}.
     */
    @Test
    public final void testOf() throws Exception {
        GeometryModel expected = m_Builder.build();
        // of takes no selected index, so only CRS, names and geometry are compared; keys and
        // values are compared in iteration order, which works because each map has one entry.
        GeometryModel actual =
                GeometryModel.of(m_CerpCRS, m_AttributeNames, ImmutableMap.of(m_Geometry, m_GeometryValues));

        Assert.assertEquals(expected.getCRS(), actual.getCRS());
        Assert.assertTrue(Iterables.elementsEqual(m_AttributeNames, actual.getAttributeNames()));
        Assert.assertTrue(Iterables.elementsEqual(expected.getGeometry().keySet(), actual
                .getGeometry().keySet()));
        Assert.assertTrue(Iterables.elementsEqual(expected.getGeometry().values(), actual
                .getGeometry().values()));
    }
}
