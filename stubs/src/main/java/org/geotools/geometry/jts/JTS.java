// Stands in for GeoTools' org.geotools.geometry.jts.JTS (GeoTools is not served): JTS coordinates
// and geometries put through a 2D math transform.
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class JTS {

	private JTS() {
	}

	/** Writes the transformed x and y of the source into the destination, and returns it. */
	public static Coordinate transform(final Coordinate p_Source, final Coordinate p_Destination, final MathTransform p_Transform)
			throws TransformException {
		final double[] point = { p_Source.x, p_Source.y };
		p_Transform.transform(point, 0, point, 0, 1);
		p_Destination.x = point[0];
		p_Destination.y = point[1];
		return p_Destination;
	}

	/** A transformed copy of the geometry; the geometry itself is left as it is. */
	public static Geometry transform(final Geometry p_Geometry, final MathTransform p_Transform) throws TransformException {
		final Geometry copy = p_Geometry.copy();
		final TransformException[] failure = new TransformException[1];
		copy.apply(new CoordinateSequenceFilter() {
			@Override
			public void filter(final CoordinateSequence p_Sequence, final int p_Index) {
				final double[] point = { p_Sequence.getX(p_Index), p_Sequence.getY(p_Index) };
				try {
					p_Transform.transform(point, 0, point, 0, 1);
				}
				catch (final TransformException e) {
					failure[0] = e;
				}
				p_Sequence.setOrdinate(p_Index, 0, point[0]);
				p_Sequence.setOrdinate(p_Index, 1, point[1]);
			}

			@Override
			public boolean isDone() {
				return failure[0] != null;
			}

			@Override
			public boolean isGeometryChanged() {
				return true;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return copy;
	}
}
