// Stands in for GeoTools' org.geotools.referencing.operation.projection.Orthographic (GeoTools is not
// served): its Provider, the operation method "Orthographic" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class Orthographic {

	private Orthographic() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Orthographic");
		}
	}
}
