/*
 * Walks a grid given by sorted x and y coordinate sets as a lazy stream of cell values, covering
 * each row of x values before moving to the next y. For each cell it builds either the centre
 * point or the cell square, as the intersection type set on the instance chooses, and tests it
 * against the parts of the bounding geometry. Cells touching no part yield the fill value, and the
 * rest go to the subclass's getValueForCoordinate.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.interpolation;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

abstract class AbstractInterpolator extends AbstractModel implements
	ISurfaceInterpolator {
	
	@Override
	public Iterator<Number> getInterpolatedSurfaceValues(
			final Set<ISurfacePoint> p_SurfacePoints,
			final TreeSet<Double> p_XCoords,
			final TreeSet<Double> p_YCoords,
			final Geometry p_BoundingGeometry,
			final CRSTransformer p_CRSTransformer,
			final Double p_CellSize,
			final Number p_FillValue) {
		
		// compute half-cell dimensions from the spacing of the first two coordinates
		final double halfX = Math.abs(p_XCoords.first() - Iterables.get(p_XCoords, 1) ) / 2.0;
		// Each set needs at least two values or Iterables.get throws; y values 0 and 5, for
		// example, give halfY = 2.5, and only the first pair sets the spacing.
		final double halfY = Math.abs(p_YCoords.first() - Iterables.get(p_YCoords, 1) ) / 2.0;
		
		return new UnmodifiableIterator<Number>() {
			
			private Iterator<Double> m_XIterator = p_XCoords.iterator();
			// An empty coordinate set makes this first read throw NoSuchElementException; x values
			// 0, 10, 20 with y values 0, 5 are visited as (0,0), (10,0), (20,0), (0,5), (10,5),
			// (20,5).
			private Double m_XValue = m_XIterator.next();
			
			private final Iterator<Double> m_YIterator = p_YCoords.iterator();
			private Double m_YValue = m_YIterator.next();
			
			@Override
			public boolean hasNext() {

				if (m_XValue != null && m_YValue != null) {
					return true;
				}
				
				return false;
			}
			
			@Override
			public Number next() {
				
				if (hasNext()) {
					// there is data left
					final Coordinate current = new Coordinate(m_XValue, m_YValue);
					
					// move to the next coordinate
					updateCurrentCoordinate();
					
					Geometry geometry = null;
					// The type is read on every call, so a setIntersectionType made mid-iteration
					// applies to the remaining cells.
					IntersectionType intersectionType = getIntersectionType().orElse(null);
					if (IntersectionType.CELL_CENTER.equals(intersectionType)) {
						geometry = Geometries.createPoint(current);	
					}
					else if (IntersectionType.CELL.equals(intersectionType)) {
						// The ring runs top-left, top-right, bottom-right, bottom-left and repeats
						// its first corner to close the polygon.
						geometry = Geometries.createPolygon(Lists.newArrayList(
								new Coordinate(current.x-halfX, current.y + halfY),
								new Coordinate(current.x+halfX, current.y + halfY),
								new Coordinate(current.x+halfX, current.y - halfY),
								new Coordinate(current.x-halfX, current.y - halfY),
								new Coordinate(current.x-halfX, current.y + halfY)
								));
					}
					
					/*
					 * Check the current geometry against the geometry of the bounding
					 * box.
					 */
					boolean intersection = false;
					// One part of a multi-part bounding geometry that intersects the cell is
					// enough, and the loop stops at the first such part.
					for (int i = 0; i < p_BoundingGeometry.getNumGeometries(); i++) {
						if (p_BoundingGeometry.getGeometryN(i).intersects(geometry)) {
							intersection = true;
							break;
						}
					}
					if (!intersection) {
						return p_FillValue;
					}
					else {					
						
						return getValueForCoordinate(p_SurfacePoints, p_CRSTransformer, p_FillValue, current);
					}
				}
				else {
					
					throw new NoSuchElementException();
				}
			}
				
			// When a row's x values run out, x restarts at its first value with a fresh iterator
			// on the next y; after the last row both fields become null, which ends hasNext.
			private void updateCurrentCoordinate() {
				
				if (m_XIterator.hasNext()) {
					// move to the next x value on the same row
					m_XValue = m_XIterator.next();
				}
				else if (m_YIterator.hasNext()) {
					// move to the next row at the first x value
					m_YValue = m_YIterator.next();
					
					m_XIterator = p_XCoords.iterator();
					m_XValue = m_XIterator.next();
				}
				else {
					m_XValue = null;
					m_YValue = null;
				}
			}
		};	
	}

	
	private IntersectionType m_IntersectionType;

	protected abstract Number getValueForCoordinate(
			Set<ISurfacePoint> p_SurfacePoints,
			CRSTransformer p_CRSTransformer,
			Number p_FillValue,
			Coordinate p_CurrentCoordinate);
	
	@Override
	public Optional<IntersectionType> getIntersectionType(){
		return Optional.ofNullable(m_IntersectionType);
	}
	
	@Override
	public void setIntersectionType(IntersectionType p_Option){
		m_IntersectionType = p_Option;
	}
}
