// Stands in for GeoTools' org.geotools.referencing.wkt.UnformattableObjectException (GeoTools is not
// served): unchecked, as callers catch it around toWKT(). The replacement's toWKT() never throws it.
package org.geotools.referencing.wkt;

public class UnformattableObjectException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;
}
