// Stands in for GeoTools' org.geotools.referencing.operation.projection.LambertAzimuthalEqualArea (GeoTools is not
// served): its Provider, the operation method "Lambert_Azimuthal_Equal_Area" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class LambertAzimuthalEqualArea {

	private LambertAzimuthalEqualArea() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Lambert_Azimuthal_Equal_Area");
		}
	}
}
