/*
 * Holds the match conditions that a GeometryQuery collects, leaving execute to subclasses, which
 * read the state back through the protected getters. Indices gather in a set, geometries are
 * merged into one union, and an optional progress monitor supports cancellation checks. Two
 * queries are equal when their index sets and merged geometries match exactly; the monitor plays
 * no part in equals or hashCode.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Defines implementation skeleton for geometry query.
 *
 */
abstract class GeometryQueryImpl implements GeometryQuery {
	
	private static final String NULL_ARGUMENT_ERROR = "argument cannot be null.";
	
	private final Set<DimSpec> m_Indices;
	private IProgressMonitor		m_ProgressMonitor;
	private Geometry				m_QueryGeometry;
	
	public GeometryQueryImpl() {
		m_QueryGeometry = null;
		m_ProgressMonitor = null;
		m_Indices = Sets.newHashSet();
	}

	/**
	 * The first call stores its argument as is, even null; later non-null geometries are unioned
	 * into it, and a null is ignored once a geometry is set.
	 */
	private final void addGeometry( Geometry p_Geometry ) {
		if ( m_QueryGeometry == null ) {
			m_QueryGeometry = p_Geometry;
		} else if ( p_Geometry != null ) {
			m_QueryGeometry = m_QueryGeometry.union( p_Geometry );
		}
	}

	@Override
	public boolean equals( Object p_Obj ) {	
		if ( this == p_Obj ) return true;
		if ( !( p_Obj instanceof GeometryQueryImpl ) ) {
			return false;
		}
		
		GeometryQueryImpl q = ( GeometryQueryImpl ) p_Obj;
		
		if ( !Objects.deepEquals( m_Indices, q.m_Indices ) ) return false;
		// Geometries match when both are null, or when both are set and equalsExact holds.
		if ( !( m_QueryGeometry == null && q.m_QueryGeometry == null
				|| m_QueryGeometry != null && q.m_QueryGeometry != null
				&& m_QueryGeometry.equalsExact( q.m_QueryGeometry ) ) ) return false;
		
		return true;
	}

	@Override
	public final GeometryQuery forIndex( DimSpec p_Index ) {
		// Guava's checkNotNull throws NullPointerException with the message above; an index equal
		// to one already in the set is kept once.
		Preconditions.checkNotNull( p_Index, NULL_ARGUMENT_ERROR );
		m_Indices.add( p_Index );
		return this;
	}

	@Override
	public final GeometryQuery forNativeCoordinate( Coordinate p_Coordinate ) {
		Geometry pointGeometry = Geometries.createPoint( p_Coordinate );
		addGeometry( pointGeometry );
		return this;
	}

	@Override
	public final GeometryQuery forNativeGeometry( Geometry p_Geometry ) {
		Preconditions.checkNotNull( p_Geometry, NULL_ARGUMENT_ERROR );
		addGeometry( p_Geometry );
		return this;
	}

	/**
	 * Returns the live set itself, so a caller's changes alter this query and its equality.
	 */
	protected Set<DimSpec> getIndices() {
		return m_Indices;
	}
	
	protected final Optional<IProgressMonitor> getProgressMonitor() {
		return Optional.ofNullable( m_ProgressMonitor );
	}

	protected Optional<Geometry> getQueryGeometry() {
		return Optional.ofNullable( m_QueryGeometry );
	}
	
	@Override
	public int hashCode() {
		return Objects.hash( m_QueryGeometry, m_Indices );
	}

	protected boolean isCancelled() {
		if ( m_ProgressMonitor != null && m_ProgressMonitor.isCanceled() ) {
			return true;
		}
		return false;
	}

	/**
	 * True only when no index and no geometry were ever added, so nothing narrows what execute may
	 * return.
	 */
	protected boolean isUnbounded() {
		if ( m_Indices.isEmpty() && m_QueryGeometry == null ) {
			return true;
		}
		return false;
	}

	@Override
	public final GeometryQuery withProgress( IProgressMonitor p_ProgressMonitor ) {
		m_ProgressMonitor = p_ProgressMonitor;
		return this;
	}

}
