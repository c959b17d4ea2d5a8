// Stands in for GeoTools' org.geotools.referencing.operation.transform.AffineTransform2D (GeoTools
// is not served): a java.awt.geom.AffineTransform that is also a MathTransform2D; the members that
// AffineTransform lacks are handed to Apache SIS's linear transform of the same matrix.
package org.geotools.referencing.operation.transform;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.apache.sis.referencing.operation.matrix.AffineTransforms2D;
import org.apache.sis.referencing.operation.transform.MathTransforms;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.operation.MathTransform2D;
import org.opengis.referencing.operation.Matrix;
import org.opengis.referencing.operation.NoninvertibleTransformException;
import org.opengis.referencing.operation.TransformException;

public class AffineTransform2D extends AffineTransform implements MathTransform2D {

	private static final long serialVersionUID = 1L;

	/** Arguments in the order of java.awt.geom.AffineTransform: scale/shear terms, then translation. */
	public AffineTransform2D(final double p_M00, final double p_M10, final double p_M01, final double p_M11,
			final double p_M02, final double p_M12) {
		super(p_M00, p_M10, p_M01, p_M11, p_M02, p_M12);
	}

	private MathTransform2D sis() {
		return (MathTransform2D) MathTransforms.linear(AffineTransforms2D.toMatrix(this));
	}

	@Override
	public int getSourceDimensions() {
		return 2;
	}

	@Override
	public int getTargetDimensions() {
		return 2;
	}

	@Override
	public DirectPosition transform(final DirectPosition p_Source, final DirectPosition p_Target) throws TransformException {
		return sis().transform(p_Source, p_Target);
	}

	@Override
	public Matrix derivative(final DirectPosition p_Point) throws TransformException {
		return sis().derivative(p_Point);
	}

	@Override
	public Matrix derivative(final Point2D p_Point) throws TransformException {
		return sis().derivative(p_Point);
	}

	@Override
	public MathTransform2D inverse() throws NoninvertibleTransformException {
		return sis().inverse();
	}

	@Override
	public String toWKT() {
		return sis().toWKT();
	}
}
