package gov.pelvovio.jem.everview.dataviewer.util.classes;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.jem.spatial.model.CRSTransformer;

import org.locationtech.jts.geom.Coordinate;

/**
 * Conversions between native-CRS coordinates and WorldWind positions.
 */
public final class WorldWindGeometry {

	/**
	 * @param p_CRSTransformer transformer of the native CRS
	 * @param p_Coordinate coordinate in the native CRS
	 * @return the coordinate as WorldWind latitude/longitude (the transformer answers longitude in
	 *         x, latitude in y)
	 */
	public static LatLon nativeToLatLon(CRSTransformer p_CRSTransformer, Coordinate p_Coordinate) {
		Coordinate lonLat = p_CRSTransformer.nativeToLatLonCoordinate(p_Coordinate);
		return LatLon.fromDegrees(lonLat.y, lonLat.x);
	}

	private WorldWindGeometry() {}
}
