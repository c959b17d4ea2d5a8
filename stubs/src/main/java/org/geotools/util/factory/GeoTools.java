// Stands in for GeoTools' org.geotools.util.factory.GeoTools: the process-wide default hints, of which
// none are set here.
package org.geotools.util.factory;

public final class GeoTools {
	public static Hints getDefaultHints() {
		return new Hints();
	}

	private GeoTools() {
	}
}
