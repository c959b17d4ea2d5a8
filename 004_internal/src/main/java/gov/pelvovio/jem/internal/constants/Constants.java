/*
 * Holds shared string constants: property key names, default date and time patterns, the plugin
 * id, the default time zone id, and the user directory taken from Activator.
 */
package gov.pelvovio.jem.internal.constants;

import gov.pelvovio.jem.internal.Activator;

public final class Constants
{
	public static final String APPLICATION_NAME    = "Application.Name";
	
	public static final String APPLICATION_VERSION = "Application.Version";
	
	public static final String DATE_FORMAT_DEFAULT          = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT_DEFAULT     = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_TIME_ZONE_FORMAT_DEFAULT = "yyyy-MM-dd kk:mm:ss'Z'";
	
	public static final String PLUGIN_ID = "gov.pelvovio.jem.internal";
	
	public static final String PROPERTY_KEY = "PROPERTY_NAME";
	
	public static final String TIMEZONE_DEFAULT = "UTC";
	
	/**
	 * Read from Activator.USER_DIR once, when this class initialises.
	 */
	public static final String USER_DIR = Activator.USER_DIR;

	private Constants()
	{
		// private constructor
	}
}
