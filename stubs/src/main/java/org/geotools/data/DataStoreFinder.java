// Stands in for GeoTools' org.geotools.data.DataStoreFinder (not served). The only store kind the
// callers ask for is a shapefile given by its "url"; other parameters (e.g. "create spatial
// index") do not change what is read.
package org.geotools.data;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.geotools.data.shapefile.ShapefileDataStore;

public final class DataStoreFinder {
	/**
	 * Returns a store for the parameters, or null when no store kind accepts them.
	 */
	public static DataStore getDataStore(Map<String, ?> p_Params) throws IOException {
		Object url = p_Params == null ? null : p_Params.get("url");
		File file;
		try {
			if (url instanceof URL) {
				file = new File(((URL) url).toURI());
			} else if (url instanceof File) {
				file = (File) url;
			} else if (url instanceof String) {
				file = new File((String) url);
			} else {
				return null;
			}
		} catch (URISyntaxException | IllegalArgumentException exception) {
			return null;
		}
		if (!file.getName().toLowerCase().endsWith(".shp")) {
			return null;
		}
		return new ShapefileDataStore(file);
	}

	private DataStoreFinder() {}
}
