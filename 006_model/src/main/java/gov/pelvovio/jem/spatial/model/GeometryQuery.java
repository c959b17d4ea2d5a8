package gov.pelvovio.jem.spatial.model;

import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Defines contract for data access query.
 *
 */
public interface GeometryQuery {
	/**
	 * Executes query over data access
	 * @return data access geometry stream
	 */
	Stream<DataAccessGeometry> execute();

	/**
	 * Defines the index of data-access result to be matched. If called multiple times for the same
	 * data access dimension, indices are combined under an "or" condition.
	 * @param p_Index
	 * @return this
	 */
	GeometryQuery forIndex( DimSpec p_Index );

	/**
	 * Defines the query coordinate to be matched, in native coordinate system. If called multiple
	 * times, geometries are combined under an "or" condition.
	 * @param p_Coordinate
	 * @return this
	 */
	GeometryQuery forNativeCoordinate( Coordinate p_Coordinate );

	/**
	 * Defines the query geometry to be matched, in native coordinate system. If called multiple
	 * times, geometries are combined under an "or" condition.
	 * @param p_Geometry
	 * @return this
	 */
	GeometryQuery forNativeGeometry( Geometry p_Geometry );
	
	/**
	 * If exists, allows progress updates and cancellation during geometry building.
	 * @param p_ProgressMonitor
	 * @return this
	 */
	GeometryQuery withProgress( IProgressMonitor p_ProgressMonitor );
}
