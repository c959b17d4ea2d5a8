// Stands in for GeoTools' org.geotools.referencing.operation.projection.LambertConformal1SP (GeoTools is not
// served): its Provider, the operation method "Lambert_Conformal_Conic_1SP" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class LambertConformal1SP {

	private LambertConformal1SP() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Lambert_Conformal_Conic_1SP");
		}
	}
}
