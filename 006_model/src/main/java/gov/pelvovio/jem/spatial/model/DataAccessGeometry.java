/*
 * Describes one grid cell: its integer ID, its index both as a DimSpec and as a native int array,
 * and its JTS envelope and geometry.
 */
package gov.pelvovio.jem.spatial.model;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public interface DataAccessGeometry {
	public int getCellID();

	public DimSpec getCellIndex();

	public int[] getCellIndexNative();

	public Envelope getEnvelope();

	public Geometry getGeometry();
}
