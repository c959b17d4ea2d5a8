/*
 * Gives a cell the value of the surface point with the smallest ellipsoidal distance to the cell
 * centre, converting each point to latitude/longitude the same way the weighting interpolator
 * does.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.interpolation;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;

import java.util.Iterator;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

class NearestNeighbor extends AbstractInterpolator {

	@Override
	protected Number getValueForCoordinate(
			Set<ISurfacePoint> p_SurfacePoints,
			CRSTransformer p_CRSTransformer,
			Number p_FillValue,
			Coordinate p_CurrentCoordinate) {
		
		ISurfacePoint closestPoint = null;
		// Starting at Double.MAX_VALUE lets the first point with a finite distance become the
		// closest.
		Double closestDistance = Double.MAX_VALUE;
		
		LatLon currentLatLon =
				WorldWindGeometry.nativeToLatLon(p_CRSTransformer, p_CurrentCoordinate);
		Iterator<ISurfacePoint> surfacePoints = p_SurfacePoints.iterator();
		while(surfacePoints.hasNext()){
				final ISurfacePoint surfacePoint = surfacePoints.next();
					LatLon pointLatLon = null;
					if (surfacePoint.isLatLon()) {
						pointLatLon = LatLon.fromDegrees(
								surfacePoint.getCoordinate().y,
								surfacePoint.getCoordinate().x);
					}
					else {
						pointLatLon = WorldWindGeometry.nativeToLatLon(
								p_CRSTransformer, surfacePoint.getCoordinate());
					}

					// The distance of a position to itself comes out NaN, which no comparison takes.
					double distance = pointLatLon.equals(currentLatLon) ? 0 : LatLon.ellipsoidalDistance(
							currentLatLon, pointLatLon, 6378137.000, 6356752.3);
					// Strict less-than keeps the first of several equally close points in the
					// set's iteration order, and a NaN distance never wins.
					if(distance < closestDistance){
						closestDistance = distance;
						closestPoint = surfacePoint;
					}
		}
		
		// This is null when the set is empty or when no distance compared below the starting
		// value.
		if(closestPoint == null){
			return p_FillValue;
		}
		else{
			return closestPoint.getValue();
		}
	}

	@Override
	public void validateModel() throws Exception {
	}
	
}
