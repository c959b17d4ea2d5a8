/*
 * Exercises the shared behaviour of GeometryQueryImpl through anonymous subclasses whose execute
 * returns null, since only base-class logic is tested. setUp builds four fresh queries before
 * every test: one with nothing set, one with a single cell index, one with a native coordinate at
 * (0, 0), and one with a native point at (0, 1). Most tests loop over these four in that fixed
 * order, so list positions 0 to 3 stand for those cases. Equality and hash tests rebuild a query
 * the same way and expect it to match the fixture.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Tests {@link GeometryQuery} class
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GeometryQueryTest {
	/**
	 * Runs once before all tests: checks this class against GeometryQueryImpl through AllTests and
	 * limits logging to WARN.
	 */
	@BeforeClass
	public static void setUpBeforeClass() {
		Class<?> classToTest = GeometryQueryImpl.class;
		Class<?> testingClass = GeometryQueryTest.class;
		AllTests.assertHasRequiredMethods( classToTest, testingClass );
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	private GeometryQueryImpl m_Empty;
	private GeometryQueryImpl m_WithIndex;
	private GeometryQueryImpl m_WithNativeCoordinate;
	private GeometryQueryImpl m_WithNativeGeometry;

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
		// Queries are rebuilt before every test, so a monitor attached in one test does not carry
		// into the next.
		m_Empty = new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		};
		// The cast is needed because forIndex and the other condition methods return the
		// GeometryQuery interface, not the implementation class.
		m_WithIndex = (GeometryQueryImpl) new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forIndex(  DimSpec.cell( 1 ) );
		m_WithNativeCoordinate = (GeometryQueryImpl) new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forNativeCoordinate( new Coordinate( 0, 0 ) );
		m_WithNativeGeometry = (GeometryQueryImpl) new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forNativeGeometry( Geometries.createPoint( new Coordinate( 0, 1 ) ) );
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#equals(java.lang.Object)}.
	 */
	@Test
	public final void testEquals() {
		// Each query must equal itself; for distinct pairs only object identity is checked, with
		// assertNotSame.
		List<GeometryQueryImpl> qs = 
			Lists.newArrayList( m_Empty, m_WithIndex, m_WithNativeCoordinate, m_WithNativeGeometry );
		for (int i = 0; i < qs.size(); i++) {
			for (int j = 0; j < qs.size(); j++) {
				if ( i == j ) {
					Assert.assertEquals( qs.get( i ), qs.get( j ) );
				} else {
					Assert.assertNotSame( qs.get( i ), qs.get( j ) );
				}
			}
		}
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#forIndex(gov.pelvovio.jem.spatial.model.DimSpec)}.
	 */
	@Test
	public final void testForIndex() {
		// A second query given the same cell index must equal the fixture, because equals compares
		// the index sets and not object identity.
		Assert.assertEquals(m_WithIndex, new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}
			
		}.forIndex( DimSpec.cell(1) ) );
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#forNativeCoordinate(org.locationtech.jts.geom.Coordinate)}.
	 */
	@Test
	public final void testForNativeCoordinate() {
		// Two coordinates with the same values must give equal queries, since equals compares the
		// stored geometries with equalsExact.
		Assert.assertEquals(m_WithNativeCoordinate, new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forNativeCoordinate( new Coordinate( 0, 0 ) ) );
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#forNativeGeometry(org.locationtech.jts.geom.Geometry)}.
	 */
	@Test
	public final void testForNativeGeometry() {
		Assert.assertEquals(m_WithNativeGeometry, new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forNativeGeometry( Geometries.createPoint( new Coordinate( 0, 1 ) ) ) );
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#getIndices()}.
	 */
	@Test
	public final void testGetIndices() {
		// With one index in the set, getLast returns that sole element whatever the set's
		// iteration order.
		Set<DimSpec> indices = m_WithIndex.getIndices();
		Assert.assertEquals( 1, indices.size() );
		Assert.assertEquals( DimSpec.cell( 1 ), Iterables.getLast( indices ) );
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#getProgressMonitor()}.
	 */
	@Test
	public final void testGetProgressMonitor() {
		// Delegates to testWithProgress, which checks getProgressMonitor before and after a
		// monitor is attached.
		testWithProgress();
	}
	
	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#getQueryGeometry()}.
	 */
	@Test
	public final void testGetQueryGeometry() {
		List<GeometryQueryImpl> qs = 
			Lists.newArrayList( m_Empty, m_WithIndex, m_WithNativeCoordinate, m_WithNativeGeometry );
		for (int i = 0; i < qs.size(); i++) {
			Optional<Geometry> queryGeometry = qs.get( i ).getQueryGeometry();
			// Positions 0 and 1 (empty and index-only) set no geometry, so the Optional is empty;
			// positions 2 and 3 each set one.
			if ( i <= 1 ) {
				Assert.assertFalse( queryGeometry.isPresent() );
			} else {
				Assert.assertTrue( queryGeometry.isPresent() );
			}
			if ( i == 2) {
				Point expected = Geometries.createPoint( new Coordinate( 0, 0 ) );
				Geometry actual = queryGeometry.get();
				// Each coordinate is compared with a 1e-6 tolerance, then the whole geometry with
				// equalsExact at the same tolerance.
				for (int j = 0; j < expected.getCoordinates().length; j++) {
					Assert.assertEquals( expected.getCoordinates()[j].x, actual.getCoordinates()[j].x, 1e-6 );
					Assert.assertEquals( expected.getCoordinates()[j].y, actual.getCoordinates()[j].y, 1e-6 );
				}
				Assert.assertTrue( expected.equalsExact( actual, 1e-6 ) );
			}
			if ( i == 3) {
				Point expected = Geometries.createPoint( new Coordinate( 0, 1 ) );
				Geometry actual = queryGeometry.get();
				for (int j = 0; j < expected.getCoordinates().length; j++) {
					Assert.assertEquals( expected.getCoordinates()[j].x, actual.getCoordinates()[j].x, 1e-6 );
					Assert.assertEquals( expected.getCoordinates()[j].y, actual.getCoordinates()[j].y, 1e-6 );
				}
				Assert.assertTrue( expected.equalsExact( actual, 1e-6 ) );
			}
		}
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#hashCode()}.
	 */
	@Test
	public final void testHashCode() {
		List<GeometryQueryImpl> qs = 
			Lists.newArrayList( m_Empty, m_WithIndex, m_WithNativeCoordinate, m_WithNativeGeometry );
		for (int i = 0; i < qs.size(); i++) {
			for (int j = 0; j < qs.size(); j++) {
				if ( i == j ) {
					// A query's hash code must be stable across calls; distinct pairs below are
					// only checked with assertNotSame on boxed values.
					Assert.assertEquals( qs.get( i ).hashCode(), qs.get( j ).hashCode() );
				} else {
					Assert.assertNotSame( qs.get( i ).hashCode(), qs.get( j ).hashCode() );
				}
			}
		}
		// Rebuilding each non-empty case from the same input must give the fixture's hash code, in
		// line with the equals checks.
		Assert.assertEquals(m_WithIndex.hashCode(), new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}
			
		}.forIndex( DimSpec.cell(1) ).hashCode() );
		Assert.assertEquals(m_WithNativeCoordinate.hashCode(), new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forNativeCoordinate( new Coordinate( 0, 0 ) ).hashCode() );
		Assert.assertEquals(m_WithNativeGeometry.hashCode(), new GeometryQueryImpl() {

			@Override
			public Stream<DataAccessGeometry> execute() {
				return null;
			}

		}.forNativeGeometry( Geometries.createPoint( new Coordinate( 0, 1 ) ) ).hashCode() );
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#isCancelled()}.
	 */
	@Test
	public final void testIsCancelled() {
		List<GeometryQueryImpl> qs = 
			Lists.newArrayList( m_Empty, m_WithIndex, m_WithNativeCoordinate, m_WithNativeGeometry );
		for ( GeometryQueryImpl q : qs ) {
			// The flag lives in an AtomicBoolean because the anonymous monitor can capture only
			// effectively final locals; the reference stays fixed while its value changes.
			AtomicBoolean isCancelled = new AtomicBoolean( false );
			IProgressMonitor monitor = new NullProgressMonitor() {
				@Override
				public boolean isCanceled() {
					return isCancelled.get();
				}
			};
			q.withProgress( monitor );
			Assert.assertFalse( q.isCancelled() );
			// Flipping the flag after attaching the monitor shows that isCancelled asks the
			// monitor on every call instead of caching an answer.
			isCancelled.set( true );
			Assert.assertTrue( q.isCancelled() );
		}
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#isUnbounded()}.
	 */
	@Test
	public final void testIsUnbounded() {
		List<GeometryQueryImpl> qs = 
			Lists.newArrayList( m_Empty, m_WithIndex, m_WithNativeCoordinate, m_WithNativeGeometry );
		for (int i = 0; i < qs.size(); i++) {
			GeometryQueryImpl geometryQueryImpl = qs.get( i );
			boolean unbounded = geometryQueryImpl.isUnbounded();
			// Only the empty query has neither indices nor geometry, so only position 0 is
			// unbounded.
			if ( i == 0 ) {
				Assert.assertTrue( unbounded );
			} else {
				Assert.assertFalse( unbounded );
			}
		}
	}

	/**
	 * {@link gov.pelvovio.jem.spatial.model.GeometryQueryImpl#withProgress(org.eclipse.core.runtime.IProgressMonitor)}.
	 */
	@Test
	public final void testWithProgress() {
		List<GeometryQueryImpl> qs = 
			Lists.newArrayList( m_Empty, m_WithIndex, m_WithNativeCoordinate, m_WithNativeGeometry );
		// SubMonitor.convert is given null and still yields a monitor, as the isPresent check
		// after withProgress relies on; one monitor is shared by all four queries.
		IProgressMonitor monitor = SubMonitor.convert(null);
		for ( GeometryQueryImpl q : qs ) {
			// Fresh queries from setUp start without a monitor.
			Assert.assertFalse( q.getProgressMonitor().isPresent() );
			q.withProgress( monitor );
			Assert.assertTrue( q.getProgressMonitor().isPresent() );
		}

	}

}
