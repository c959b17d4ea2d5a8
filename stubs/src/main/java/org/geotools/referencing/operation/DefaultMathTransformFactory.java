// Stands in for GeoTools' org.geotools.referencing.operation.DefaultMathTransformFactory (GeoTools
// is not served): concatenation of transforms, done by Apache SIS.
package org.geotools.referencing.operation;

import org.apache.sis.referencing.operation.transform.MathTransforms;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public class DefaultMathTransformFactory {

	/** The transform applying the first, then the second. */
	public MathTransform createConcatenatedTransform(final MathTransform p_First, final MathTransform p_Second)
			throws FactoryException {
		return MathTransforms.concatenate(p_First, p_Second);
	}
}
