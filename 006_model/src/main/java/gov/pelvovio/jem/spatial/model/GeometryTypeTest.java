/*
 * Unit tests of GeometryType, run against JTS geometries rebuilt before each test from three
 * nearby coordinates. The class-level setup runs the required-methods check against GeometryType
 * and lowers root logging to WARN. Only testGetType uses the prepared geometries; the other tests
 * check descriptions, orders, area classification and sorted values through GeometryType's own
 * static and instance methods.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * GeometryTypeTest.java - Provides black box unit tests of the GeometryType enum.
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class GeometryTypeTest {

	/**
	 * Reassigned by setUp before every test, so no test sees geometry left by another.
	 */
	private LineString m_LineString;
	private MultiPoint m_MultiPoint;
	private MultiPolygon m_MultiPolygon;
	private Point m_Point;
	private Polygon m_Polygon;

	@BeforeClass
	public static void setUpBeforeClass() {
		final Class<?> classToTest = GeometryType.class;
		final Class<?> testingClass = GeometryTypeTest.class;
		// Runs once before any test, so a failure here fails the whole class before its tests
		// start.
		AllTests.assertHasRequiredMethods(classToTest, testingClass);

		// The root logger is static, so this level also holds for any later test in the same JVM.
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	@Before
	public void setUp() throws Exception {
		// Set up some realistic UTM-like coordinates.
		final Coordinate p1 = new Coordinate(600900, 2765319);
		// p2 lies one unit north of p1.
		final Coordinate p2 = new Coordinate(600900, 2765320);
		// p3 lies one unit east of p1, so p1, p2 and p3 form a right triangle with unit legs and
		// area 0.5, a non-degenerate polygon.
		final Coordinate p3 = new Coordinate(600901, 2765319);

		m_Point = new GeometryFactory().createPoint(p1);
		m_LineString = new GeometryFactory().createLineString(new Coordinate[] { p1, p2, p3 });
		m_MultiPoint = new GeometryFactory().createMultiPointFromCoords(new Coordinate[] { p1, p2, p3 });
		// The ring repeats p1 at the end because JTS requires a closed ring of at least four
		// coordinates; otherwise createPolygon throws IllegalArgumentException.
		m_Polygon = new GeometryFactory().createPolygon(new Coordinate[] { p1, p2, p3, p1 });
		m_MultiPolygon =
			new GeometryFactory().createMultiPolygon(new Polygon[] { //
				new GeometryFactory().createPolygon(new Coordinate[] { p1, p2, p3, p1 }) //
			});
	}

	@Test
	public final void testGetAreaTypes() {
		Assert.assertTrue(!GeometryType.getAreaTypes().isEmpty());
	}

	@Test
	public final void testGetDescription() {
		// Verify that each type has a description and that it's unique.
		final Set<String> descriptions = Sets.newHashSet();
		for (final GeometryType type : GeometryType.values()) {
			final String description = type.getDescription();
			Assert.assertNotNull(description);
			Assert.assertNotSame("", description);
			// The set holds every description seen so far, so the second type with the same text
			// fails here.
			Assert.assertEquals(Boolean.FALSE, descriptions.contains(description));
			descriptions.add(description);
		}
	}

	@Test
	public final void testGetOrder() {
		// Verify that each type has a unique order.
		final Set<Integer> orders = GeometryType.valuesSorted().stream() //
			.map(GeometryType::getOrder) //
			.collect(Collectors.toSet());
		// Equal orders collapse in the set: for example, two types sharing order 3 leave the size
		// one below values().length.
		Assert.assertEquals("Unique order is recommended.", GeometryType.values().length, orders.size());
	}

	@Test
	public final void testGetType() {
		// ImmutableMap.of throws on duplicate keys, so each type appears at most once. The plain
		// LineString is expected to classify as MULTILINE.
		final Map<GeometryType, Geometry> geometries = ImmutableMap.of( //
			GeometryType.POINT, m_Point, //
			GeometryType.MULTIPOINT, m_MultiPoint, //
			GeometryType.MULTILINE, m_LineString, //
			GeometryType.POLYGON, m_Polygon, //
			GeometryType.MULTIPOLYGON, m_MultiPolygon //
		);
		for (final Map.Entry<GeometryType, Geometry> entry : geometries.entrySet()) {
			Assert.assertEquals(entry.getKey(), GeometryType.getType(entry.getValue()));
		}
	}

	@Test
	public final void testIsAreaType() {
		for (final GeometryType areaType : GeometryType.getAreaTypes()) {
			Assert.assertTrue(areaType.isAreaType());
		}
		// The set becomes the complement of the area types, so every type is checked one way or
		// the other.
		final Set<GeometryType> nonArea = Sets.newHashSet(GeometryType.values());
		nonArea.removeAll(GeometryType.getAreaTypes());
		for (final GeometryType nonAreaType : nonArea) {
			Assert.assertTrue(! nonAreaType.isAreaType());
		}
	}

	@Test
	public final void testValuesSorted() {
		// Verify that sorted values has the same length as values.
		Assert.assertEquals(GeometryType.values().length, GeometryType.valuesSorted().size());
	}
}
