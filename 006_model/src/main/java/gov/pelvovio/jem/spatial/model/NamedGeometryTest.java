/*
 * Tests NamedGeometry against a point at the origin that carries the two names "Test" and "Point".
 * setUp rebuilds the instance before each test, and each test reads it through a different
 * accessor.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

/**
 * Unit tests for the {@link NamedGeometry} class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NamedGeometryTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = NamedGeometry.class;
        Class<?> testingClass = NamedGeometryTest.class;
        // Also sets logging to WARN before any test runs.
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /** The geometry. */
    private Point m_Geometry;

    /** The named geometry. */
    private NamedGeometry m_NamedGeometry;

    /** The names. */
    private List<String> m_Names;

    @Before
    public void setUp() throws Exception {
        m_Geometry = Geometries.createPoint(new Coordinate(0, 0));
        m_Names = Lists.newArrayList("Test", "Point");
        m_NamedGeometry = new NamedGeometry(m_Names, m_Geometry);
    }

    @Test
    public final void testGetGeometry() {
        Assert.assertEquals(m_Geometry, m_NamedGeometry.getGeometry());
    }

    @Test
    public final void testGetName() {
        // getName returns the first name, here "Test".
        Assert.assertEquals(m_Names.get(0), m_NamedGeometry.getName());
    }

    @Test
    public final void testGetNames() {
        Assert.assertTrue(Iterables.elementsEqual(m_Names, m_NamedGeometry.getNames()));
    }

    /**
     * The Iterable constructor is already exercised by setUp.
     */
    @Test
    public final void testNamedGeometryIterableOfStringGeometry() {
        // See test setup.
    }

    @Test
    public final void testNamedGeometryStringGeometry() {
        String name = "Test";
        NamedGeometry namedGeometry = new NamedGeometry(name, m_Geometry);
        Assert.assertEquals(name, namedGeometry.getName());
        // The single-name constructor wraps the name in a one-element list.
        Assert.assertTrue(Iterables.elementsEqual(Lists.newArrayList("Test"), namedGeometry.getNames()));
    }

    @Test
    public final void testValidateModel() {
        try {
            // Validation should pass because there is at least one name and the geometry is not
            // null. Any exception is printed and fails the test.
            m_NamedGeometry.validateModel();
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail("Unable to validate.");
        }
    }
}
