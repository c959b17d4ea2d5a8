// Stands in for GeoTools' org.geotools.referencing.datum.DefaultEllipsoid (GeoTools is not served):
// the WGS84 ellipsoid, from Apache SIS.
package org.geotools.referencing.datum;

import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.datum.Ellipsoid;

public class DefaultEllipsoid extends org.apache.sis.referencing.datum.DefaultEllipsoid {

	private static final long serialVersionUID = 1L;

	public static final DefaultEllipsoid WGS84 = new DefaultEllipsoid(CommonCRS.WGS84.ellipsoid());

	private DefaultEllipsoid(final Ellipsoid p_Ellipsoid) {
		super(p_Ellipsoid);
	}
}
