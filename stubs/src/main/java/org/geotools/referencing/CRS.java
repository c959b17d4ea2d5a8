// Stands in for GeoTools' org.geotools.referencing.CRS (GeoTools is not served): the one member the
// code calls, finding the transform between two CRSs through Apache SIS.
package org.geotools.referencing;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.util.FactoryException;

public final class CRS {

	private CRS() {
	}

	/**
	 * The transform from one CRS to the other. Lenient or not, SIS gives a transform without the
	 * datum shift when it knows none (the lenient GeoTools behaviour).
	 */
	public static MathTransform findMathTransform(final CoordinateReferenceSystem p_Source,
			final CoordinateReferenceSystem p_Target, final boolean p_Lenient) throws FactoryException {
		return SisFacade.findOperation(p_Source, p_Target).getMathTransform();
	}
}
