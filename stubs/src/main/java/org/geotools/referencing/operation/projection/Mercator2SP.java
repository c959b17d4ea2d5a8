// Stands in for GeoTools' org.geotools.referencing.operation.projection.Mercator2SP (GeoTools is not
// served): its Provider, the operation method "Mercator_2SP" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class Mercator2SP {

	private Mercator2SP() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Mercator_2SP");
		}
	}
}
