/*
 * Builds two parallel lists for raster file dialogs, one of labels and one of glob patterns, and
 * caches them after the first call. GeoTIFF is always listed, while the IMAGINE and Arc/Info grid
 * patterns are added only when GDAL is available. A combined "All Supported" entry goes at index 0
 * of both lists, so labels and patterns stay matched by position.
 */
package gov.pelvovio.jem.dataconverter.util;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import it.geosolutions.imageio.gdalframework.GDALUtilities;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RasterFilters {
	public static enum Filter {
		EXTENSIONS, NAMES
	}

	private static ImmutableMap<Filter, ImmutableList<String>> FILTERS = null;

	public static ImmutableMap<Filter, ImmutableList<String>> create() {
		List<String> names = Lists.newArrayList();
		List<String> extensions = Lists.newArrayList();

		names.add("GeoTiff (*.tif)");
		extensions.add("*.tif");

		if (GDALUtilities.isGDALAvailable()) {
			names.add("ERDAS IMAGINE (*.img)");
			extensions.add("*.img");

			names.add("Arc/Info Binary Grid (*.adf)");
			extensions.add("*.adf");
		}

		// The label shows the joined patterns cut to at most 30 characters; "*.tif;*.img;*.adf" is
		// 17 characters, so it appears unshortened.
		names.add(0,
			"All Supported (" + StringUtils.abbreviate(Joiner.on(";").join(extensions), 30) + ")");
		// The join runs before the insert, so the combined pattern covers only the real extensions
		// and not itself.
		extensions.add(0, Joiner.on(";").join(extensions));

		return ImmutableMap.of(
			Filter.NAMES, ImmutableList.copyOf(names),
			Filter.EXTENSIONS, ImmutableList.copyOf(extensions));
	}

	public static ImmutableMap<Filter, ImmutableList<String>> get() {
		// Built on the first call and reused after that, so GDAL availability is checked only
		// once.
		if (FILTERS == null) {
			FILTERS = create();
		}
		return FILTERS;
	}

}
