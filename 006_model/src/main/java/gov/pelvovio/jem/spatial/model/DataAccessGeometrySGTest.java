/*
 * Checks DataAccessGeometryImpl against a structured-grid depth file. Before each test it opens
 * the file through DataAccessFactory and wraps each reference cell from AllTests.getTestGeometry
 * in a geometry object. It keeps the cell ID, expected grid index and expected polygon in parallel
 * lists at the same position. Each test walks those lists and compares one accessor of the object
 * under test with the stored expectation.
 */
package gov.pelvovio.jem.spatial.model;

import static gov.pelvovio.jem.spatial.model.AllTests.assertHasRequiredMethods;
import static gov.pelvovio.jem.spatial.model.DataAccessInit.FILE_PATH;
import static gov.pelvovio.jem.spatial.model.DataAccessInit.VARIABLE_NAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.AllTests.GeomInfo;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Tests run in ascending name order, so the run order does not depend on how the JVM lists
 * methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataAccessGeometrySGTest {

    /** Cell IDs that are used for the tests. **/
    private List<Integer> m_CellIDs;

    /** Data access instance that is being tested. **/
    private StructuredGridDataAccess m_DataAccess;

    /** Geometry instances that are used for the tests. **/
    private List<DataAccessGeometryImpl> m_Geoms;

    /** Expected cell indices that are used for the tests. **/
    private List<DimSpec> m_Indices;

    /** Geometry polygons that are used for the tests. **/
    private List<Polygon> m_Polys;

    /** Data file. **/
    private File m_SGFile;

    /**
     * Runs before any tests start. Performs any necessary setup tasks.
     */
    @BeforeClass
    public static void setUpBeforeClass() {
        // Runs once for the whole class and passes both the class under test and this test class
        // to AllTests.assertHasRequiredMethods.
        assertHasRequiredMethods(DataAccessGeometryImpl.class, DataAccessGeometrySGTest.class);
        // Raising the root logger to WARN hides INFO and DEBUG output from the data access code
        // during the run.
        Logger.getRootLogger().setLevel(Level.WARN);
    }

    /**
     * Runs before every test, so each test gets a newly opened data access and refilled lists
     * rather than state left by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        // The file is resolved under the JVM working directory (user.dir), so it is found only
        // when the tests run from a directory that contains test/dataFiles.
        m_SGFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "depth_test.nc")
                .toFile();

        final DataAccess da = DataAccessFactory
                .create(new Properties(FILE_PATH, m_SGFile.getAbsolutePath(), VARIABLE_NAME, "depth"));
        // Checking the type first makes a file that the factory reads as another grid kind fail as
        // an assertion instead of as a ClassCastException on the cast below.
        assertTrue(da instanceof StructuredGridDataAccess);
        m_DataAccess = (StructuredGridDataAccess) da;
        m_Geoms = Lists.newArrayList();
        m_Polys = Lists.newArrayList();
        m_CellIDs = Lists.newArrayList();
        m_Indices = Lists.newArrayList();

        // Reference cells are chosen by the access type the factory reported, so this list holds
        // the structured-grid cases.
        final List<GeomInfo> geomInfos = AllTests.getTestGeometry(da.getDataAccessType());

        for (final GeomInfo geomInfo : geomInfos) {
            m_CellIDs.add(geomInfo.getCellID());
            m_Geoms.add(new DataAccessGeometryImpl(m_DataAccess, geomInfo.getCellID()));
            m_Indices.add(geomInfo.getIndex());
            // Expected polygons are built from the reference coordinates without the data access,
            // so the geometry tests compare two separately built shapes.
            m_Polys.add(Geometries.createPolygon(geomInfo.getCoordinates()));
        }
    }

    @Test
    public final void testEquals() {
        // A fresh instance from the same data access and cell ID must be equal, since equals
        // compares only those two values.
        for (int i = 0; i < m_Geoms.size(); i++) {
            assertEquals(m_Geoms.get(i), new DataAccessGeometryImpl(m_DataAccess, m_CellIDs.get(i)));
            if (i > 0) {
                assertNotSame(m_Geoms.get(i), new DataAccessGeometryImpl(m_DataAccess, m_CellIDs.get(i - 1)));
            }
        }
    }

    @Test
    public final void testGetCellID() {
        for (int i = 0; i < m_Geoms.size(); i++) {
            assertEquals(m_CellIDs.get(i).intValue(), m_Geoms.get(i).getCellID());
        }
    }

    @Test
    public final void testGetCellIndex() {
        for (int i = 0; i < m_Geoms.size(); i++) {
            assertEquals(m_Indices.get(i), m_Geoms.get(i).getCellIndex());
        }
    }

    @Test
    public final void testGetCellIndexNative() {
        for (int i = 0; i < m_Geoms.size(); i++) {
            // The expected native index is (y, x), the reverse of DimSpec order, which is what
            // getCellIndexNative returns when the data access reports a reversed native index; a
            // DimSpec with x=3 and y=7 should give {7, 3}.
            final int[] expected = new int[] { m_Indices.get(i).y(), m_Indices.get(i).x() };
            final int[] actual = m_Geoms.get(i).getCellIndexNative();

            assertEquals(expected.length, actual.length);
            for (int elem = 0; elem < expected.length; elem++) {
                assertEquals(expected[elem], actual[elem]);
            }
        }
    }

    @Test
    public final void testGetEnvelope() {
        for (int i = 0; i < m_Geoms.size(); i++) {
            // getEnvelope takes the bounding box of the cell polygon, so it must match the box of
            // the reference polygon.
            assertEquals(m_Polys.get(i).getEnvelopeInternal(), m_Geoms.get(i).getEnvelope());
        }
    }

    @Test
    public final void testGetGeometry() {
        for (int i = 0; i < m_Geoms.size(); i++) {
            final Geometry actual = m_Geoms.get(i).getGeometry();
            final Polygon expected = m_Polys.get(i);

            // Vertices are compared one at a time within 1e-6, then equalsExact checks the same
            // vertex order and structure with no tolerance.
            for (int j = 0; j < expected.getCoordinates().length; j++) {
                assertEquals(expected.getCoordinates()[j].x, actual.getCoordinates()[j].x, 1e-6);
                assertEquals(expected.getCoordinates()[j].y, actual.getCoordinates()[j].y, 1e-6);
            }
            assertTrue(expected.equalsExact(actual));
        }
    }

    @Test
    public final void testHashCode() {
        for (int i = 0; i < m_Geoms.size(); i++) {
            // Equal objects need equal hash codes, and hashCode mixes the same data access and
            // cell ID that equals compares.
            assertEquals(m_Geoms.get(i).hashCode(), new DataAccessGeometryImpl(m_DataAccess, m_CellIDs.get(i)).hashCode());
            if (i > 0) {
                assertNotSame(m_Geoms.get(i).hashCode(), new DataAccessGeometryImpl(m_DataAccess, m_CellIDs.get(i - 1)).hashCode());
            }
        }
    }
}
