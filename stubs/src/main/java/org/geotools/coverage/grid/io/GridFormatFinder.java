// Stands in for GeoTools' org.geotools.coverage.grid.io.GridFormatFinder. Its callers create the format
// factories they want themselves, so there is no plug-in registry to scan.
package org.geotools.coverage.grid.io;

public final class GridFormatFinder {
	public static void scanForPlugins() {
		// nothing registered here to scan for
	}

	private GridFormatFinder() {
	}
}
