/*
 * Holds preference key constants, each formed by appending a fixed suffix to the plugin ID.
 */
package gov.pelvovio.jem.dataconverter.preferences;

import gov.pelvovio.jem.dataconverter.Activator;

public interface IPrefs {
	public final static String DATACONVERTER_LAST_FILTERPATH = Activator.PLUGIN_ID + ".DataConverterLastFilterPath";

	public final static String RASTER_OUTPUT_FILE_ID = Activator.PLUGIN_ID + ".RasterOutputFile";

}
