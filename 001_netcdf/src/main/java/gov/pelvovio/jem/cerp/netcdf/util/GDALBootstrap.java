/*
 * Loads native libraries whose file names start with "libeay" from the Java library path, then
 * lets GDALUtilities load GDAL itself. loadGDAL splits java.library.path into ordered,
 * de-duplicated absolute directories, scans each directory in turn and stops at the first one
 * holding exactly one match.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Sets;

import it.geosolutions.imageio.gdalframework.GDALUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Loads supporting native libraries for GDAL from the Java library path.
 */
public final class GDALBootstrap
{
	private static final Logger log = Logger.getLogger(GDALBootstrap.class);

	public static void loadGDAL ()
	{
		// Set as a system property before GDAL is loaded, so GeoTools referencing uses x/y
		// (longitude-first) axis order.
		System.setProperty("org.geotools.referencing.forceXY", "true");
		Set<String> paths = Sets.newLinkedHashSet();
		
		// ';' is always a separator, e.g. "C:\a;C:\b" becomes two entries on Windows.
		Stream<String> stream = Stream.of(StandardSystemProperty.JAVA_LIBRARY_PATH.value()).map(x ->
		{
			return x.split(";");
		}).
				flatMap(Arrays::stream);
		
		// Outside Windows ':' is split as well, so "/a:/b" becomes "/a" and "/b". On Windows it is
		// not, since ':' follows drive letters.
		if (!System.getProperty("os.name").toLowerCase().contains("win"))
			stream = stream.map(x ->
			{
				return x.split(":");
			}).
					flatMap(Arrays::stream);
		
		stream.map(File::new).map(File::getAbsolutePath).forEach(paths::add);
		
		for (String path : paths)
		{
			@SuppressWarnings ("resource") File[] listFiles = new File(path).listFiles(file ->
			{
				// The filter loads each matching file as a side effect while listing, so in a
				// directory with two matches both are loaded, yet the scan goes on.
				boolean matched = file.getName().startsWith("libeay");
				
				if (matched)
					try
					{
						System.load(file.getAbsolutePath());
					}
					catch (UnsatisfiedLinkError e)
					{
						// All search paths are logged to help trace a failed load. The file still
						// counts as matched.
						paths.forEach(log::info);
						log.error("Unable to load native library: " + file.getAbsolutePath(), e);
					}
				return matched;
			});
			
			// listFiles returns null for a path that is missing or is not a directory, and that
			// path is skipped.
			boolean wasMatched = (listFiles != null) && (listFiles.length == 1);
			
			if (wasMatched) break;
		}

		GDALUtilities.loadGDAL();
	}

	/** Not instantiable. */
	private GDALBootstrap ()
	{
	}
}
