// Stands in for GeoTools' org.geotools.referencing.operation.projection.Stereographic (GeoTools is not
// served): its Provider, the operation method "Oblique_Stereographic" of Apache SIS, which turns
// polar when the latitude of origin is a pole.
package org.geotools.referencing.operation.projection;

public final class Stereographic {

	private Stereographic() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Oblique_Stereographic");
		}
	}
}
