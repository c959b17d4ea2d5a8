// Stands in for GeoTools' org.geotools.referencing.operation.projection.TransverseMercator (GeoTools is not
// served): its Provider, the operation method "Transverse_Mercator" of Apache SIS.
package org.geotools.referencing.operation.projection;

public final class TransverseMercator {

	private TransverseMercator() {
	}

	public static class Provider extends MapProjection.AbstractProvider {
		private static final long serialVersionUID = 1L;

		public Provider() {
			super("Transverse_Mercator");
		}
	}
}
