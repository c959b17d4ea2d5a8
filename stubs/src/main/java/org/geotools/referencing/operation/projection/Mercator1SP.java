// Stands in for GeoTools' org.geotools.referencing.operation.projection.Mercator1SP (GeoTools is not
// served): its Provider, the operation method "Mercator_1SP" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class Mercator1SP {

	private Mercator1SP() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Mercator_1SP");
		}
	}
}
