/*
 * Estimates a cell's value as the average of all surface point values, each weighted by the
 * inverse square of its ellipsoidal distance from the cell centre, with points given either in
 * degrees or in the transformer's native system.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.interpolation;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;

import java.util.Iterator;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

/**
 * Inverse distance weighting interpolation implementation.
 *
 */
class InverseDistanceWeighting extends AbstractInterpolator {

	@Override
	protected Number getValueForCoordinate(
			Set<ISurfacePoint> p_SurfacePoints,
			CRSTransformer p_CRSTransformer,
			Number p_FillValue,
			Coordinate p_CurrentCoordinate) {
		
		LatLon currentLatLon =
				WorldWindGeometry.nativeToLatLon(p_CRSTransformer, p_CurrentCoordinate);
		
		final Iterator<ISurfacePoint> surfacePoints = p_SurfacePoints.iterator();
		
		Double idwNumerator = 0.0;
		Double idwDenominator = 0.0;
		
		while (surfacePoints.hasNext()) {
			
			final ISurfacePoint surfacePoint = surfacePoints.next();
					LatLon pointLatLon = null;
					// Latitude/longitude points hold longitude in x and latitude in y, so they are
					// swapped into fromDegrees; the others go through the CRS transformer.
					if (surfacePoint.isLatLon()) {
						pointLatLon = LatLon.fromDegrees(
								surfacePoint.getCoordinate().y,
								surfacePoint.getCoordinate().x);
					}
					else {
						pointLatLon = WorldWindGeometry.nativeToLatLon(
								p_CRSTransformer, surfacePoint.getCoordinate());
					}

					double distance = LatLon.ellipsoidalDistance(
							currentLatLon, pointLatLon, 6378137.000, 6356752.3);
					
					// A point on the cell centre would get an infinite (or, as the distance of a
					// position to itself comes out NaN, a NaN) weight: its value is the answer.
					if (pointLatLon.equals(currentLatLon)) {
						return surfacePoint.getValue();
					}
					// Points at distances 1 and 2 with values 10 and 20 weigh 1 and 0.25, giving
					// (10 + 5) / 1.25 = 12.
					double weight = 1 / (distance * distance);
					idwNumerator += surfacePoint.getValue().doubleValue() * weight;
					idwDenominator += weight;
		}
		
		// An empty point set leaves the denominator at zero and yields the fill value.
		if (idwDenominator.equals(0.0)) {
			return p_FillValue;
		}
		else {
			return idwNumerator / idwDenominator;
		}
	}

	@Override
	public void validateModel() throws Exception {
	}
}
