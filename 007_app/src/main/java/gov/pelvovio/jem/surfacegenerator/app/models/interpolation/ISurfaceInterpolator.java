package gov.pelvovio.jem.surfacegenerator.app.models.interpolation;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;

import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.locationtech.jts.geom.Geometry;

/**
 * The ISurfaceInterpolator interface represents an arbitrary
 * interface for getting an iterator of interpolated
 * surface values.
 *
 */
public interface ISurfaceInterpolator extends IModel {
	
	/**
	 * Returns an iterator over interpolated surface values for the grid
	 * given by the x and y coordinates, row by row.  Cells that do not
	 * intersect the bounding geometry yield the fill value.
	 */
	Iterator<Number> getInterpolatedSurfaceValues(
			Set<ISurfacePoint> SurfacePoints,
	    TreeSet<Double> XCoords, TreeSet<Double> m_YCoords,
	    Geometry p_BoundingGeometry,
	    CRSTransformer p_CRSTransformer,
	    Double p_CellSize, Number p_FillValue);
	
	/**
	 * Empty when no intersection type has been set.
	 */
	Optional<IntersectionType> getIntersectionType();
	/**
	 * Passing null clears the type.
	 */
	void setIntersectionType(IntersectionType p_Option);
}
