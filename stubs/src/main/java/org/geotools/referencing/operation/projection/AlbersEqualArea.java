// Stands in for GeoTools' org.geotools.referencing.operation.projection.AlbersEqualArea (GeoTools is not
// served): its Provider, the operation method "Albers_Conic_Equal_Area" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class AlbersEqualArea {

	private AlbersEqualArea() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Albers_Conic_Equal_Area");
		}
	}
}
