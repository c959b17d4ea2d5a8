/*
 * Unit tests of KdNode, each run against a fresh node built from a random coordinate and fixed
 * data. The package-private child accessors can be called because the test shares KdNode's
 * package.
 */
package gov.pelvovio.jem.spatial.model;

import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;

/**
 * KdNodeTest.java - Provides black box unit tests of the KdNode class.
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KdNodeTest {

	private Coordinate m_Coordinate;
	private String m_Data;
	private KdNode<String> m_KdNode;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Require testing class has all public methods for KdNode.
		final Class<?> classToTest = KdNode.class;
		final Class<?> testingClass = KdNodeTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);

		Logger.getRootLogger().setLevel(Level.WARN);
	}

	@Before
	public void setUp() throws Exception {
		// The time-based seed gives different coordinates in [0, 1) on each run.
		final Random r = new Random(System.currentTimeMillis());
		m_Coordinate = new Coordinate(r.nextDouble(), r.nextDouble());
		m_Data = "Data";
		// A new node is built for every test, so both children start null.
		m_KdNode = new KdNode<>(m_Coordinate, m_Data);
	}

	@Test
	public final void testGetCoordinate() {
		// The constructor copies the coordinate, so this relies on Coordinate value equality, not
		// on identity.
		Assert.assertEquals(m_Coordinate, m_KdNode.getCoordinate());
	}

	@Test
	public final void testGetData() {
		Assert.assertEquals(m_Data, m_KdNode.getData());
	}

	@Test
	public final void testGetLeft() {
		Assert.assertNull(m_KdNode.getLeft());
	}

	@Test
	public final void testGetRight() {
		Assert.assertNull(m_KdNode.getRight());
	}

	@Test
	public final void testGetX() {
		// A delta of Double.MIN_NORMAL makes the comparison effectively exact.
		Assert.assertEquals(m_Coordinate.x, m_KdNode.getCoordinate().x, Double.MIN_NORMAL);
	}

	@Test
	public final void testGetY() {
		Assert.assertEquals(m_Coordinate.y, m_KdNode.getCoordinate().y, Double.MIN_NORMAL);
	}

	@Test
	public final void testSetLeft() {
		// A self-link is enough to exercise the setter; no tree structure is involved.
		m_KdNode.setLeft(m_KdNode);
		Assert.assertEquals(m_KdNode, m_KdNode.getLeft());
		m_KdNode.setLeft(null);
		Assert.assertNull(m_KdNode.getLeft());
	}

	@Test
	public final void testSetRight() {
		m_KdNode.setRight(m_KdNode);
		Assert.assertEquals(m_KdNode, m_KdNode.getRight());
		m_KdNode.setRight(null);
		Assert.assertNull(m_KdNode.getRight());
	}
}
