/*
 * Classifies JTS geometries into five display types, each with a label and a sort order, and marks
 * the two polygon types as having area. getType maps a geometry to its type, valuesSorted lists
 * the types by order rather than by declaration, and isAreaType checks membership in the set from
 * getAreaTypes.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Enumeration defining geometry types supported by explorer.
 *
 */
public enum GeometryType {

	MULTILINE( 2, "Lines" ),
	MULTIPOINT( 1, "Point Group" ),
	MULTIPOLYGON( 4, "Multi-Polygon" ),
	POINT( 0, "Point" ),
	POLYGON( 3, "Polygon" );

	/**
	 * @return all GeometryType values with area interpretation
	 */
	public static ImmutableSet<GeometryType> getAreaTypes() {
		return ImmutableSet.of( POLYGON, MULTIPOLYGON );
	}

	public static GeometryType getType( Geometry p_Geometry ) {
		// MultiPoint and MultiLineString are tested before GeometryCollection because JTS
		// multi-geometries extend GeometryCollection; any other collection, including a
		// MultiPolygon, falls to MULTIPOLYGON. A null matches no instanceof and throws.
		if (p_Geometry instanceof Point) {
			return POINT;
		} else if ( p_Geometry instanceof MultiPoint ) {
			return MULTIPOINT;
		} else if ( p_Geometry instanceof LineString		||
			p_Geometry instanceof MultiLineString) {
			return MULTILINE;
		} else if ( p_Geometry instanceof Polygon ) {
			return POLYGON;
		} else if ( p_Geometry instanceof GeometryCollection ) {
			return MULTIPOLYGON;
		}

		throw new IllegalArgumentException( "Unknown type for geometry: " + p_Geometry );
	}

	public static SortedSet<GeometryType> valuesSorted() {
		// Orders by priority: POINT 0, MULTIPOINT 1, MULTILINE 2, POLYGON 3, MULTIPOLYGON 4. The
		// TreeSet treats equal priorities as duplicates, so each type needs a distinct one to
		// appear.
		SortedSet<GeometryType> values = new TreeSet<>( ( x, y ) -> {
			return Integer.compare(x.getOrder(), y.getOrder());
		});
		values.addAll( Arrays.asList( GeometryType.values() ) );
		return values;
	}

	private final String	m_Description;
	private final int		m_Priority;

	private GeometryType( int p_Priority, String p_Description ) {
		// A null or empty description fails enum initialisation, so every constant must supply
		// one.
		Preconditions.checkArgument( !Strings.isNullOrEmpty( p_Description ), 
				"Description must be provided." );
		m_Description = p_Description;
		m_Priority = p_Priority;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return m_Description;
	}

	/**
	 * @return the priority
	 */
	public int getOrder() {
		return m_Priority;
	}

	/**
	 * @return whether or not this is a geometry type with area interpretation
	 */
	public boolean isAreaType() {
		return getAreaTypes().contains( this );
	}
}
