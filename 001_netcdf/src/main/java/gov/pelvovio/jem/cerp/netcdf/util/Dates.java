package gov.pelvovio.jem.cerp.netcdf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility functions for working with dates and times.
 */
public final class Dates
{
	/** Time zone to use by default when parsing/formatting dates and times as strings. */
	private static final String TIMEZONE_DEFAULT;
	
	private static final SimpleDateFormat s_ISODateFormatLong;
	
	private static final SimpleDateFormat s_ISODateFormatShort;
	
	static
	{
		TIMEZONE_DEFAULT = "UTC";
		
		// SimpleDateFormat is not thread-safe, and these single static instances are shared by
		// every caller.
		s_ISODateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		s_ISODateFormatShort = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Both formats write a literal 'Z' suffix, so they must be set to UTC for that suffix to
		// be true.
		TimeZone timeZone = TimeZone.getTimeZone(TIMEZONE_DEFAULT);
		getsISODateFormatLong().setTimeZone(timeZone);
		getsISODateFormatShort().setTimeZone(timeZone);
	}
	/**
	 * Returns a {@link Date} from the given ISO date string (yyyy-MM-dd'T'HH:mm:ss.S).
	 * 
	 * @param p_Text The ISO date string to parse.
	 * @return The Date as parsed from the string.
	 * @throws ParseException If the value given could not be parsed.
	 * @see #toDateTimeStringISO(Date)
	 */
	public static Date fromDateTimeStringISO (String p_Text) throws ParseException
	{
		// Try to parse the long format date string
		try
		{
			// The long format with milliseconds is tried first; a string without milliseconds
			// fails it and falls through to the short format.
			return getsISODateFormatLong().parse(p_Text);
		}
		catch (ParseException e)
		{
			// If parsing fails try the short format date string
			com.google.common.base.Preconditions.checkNotNull(e);
		}
		// A failure here is thrown to the caller; the exception from the long format is dropped.
		return getsISODateFormatShort().parse(p_Text);
	}
	
	/** Long ISO date format used to parse and format dates. */
	private static SimpleDateFormat getsISODateFormatLong ()
	{
		return s_ISODateFormatLong;
	}
	
	/** Short ISO date format used to parse and format dates. */
	private static SimpleDateFormat getsISODateFormatShort ()
	{
		return s_ISODateFormatShort;
	}
	
	/**
	 * Returns a calendar in UTC timezone.
	 * 
	 * @return The calendar with the UTC time zone.
	 */
	public static Calendar getStandardCalendar ()
	{
		// The calendar starts at the current time in the default zone; only its zone is changed to
		// UTC.
		Calendar c = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("UTC");
		c.setTimeZone(tz);
		return c;
	}
	
	/**
	 * Returns the given date, p_Date, in a string, using the ISO standard format.
	 * 
	 * @param p_Date The date to convert to text.
	 * @return The given date as a string in ISO format (yyyy-MM-dd'T'HH:mm:ss.S).
	 * @see #fromDateTimeStringISO(String)
	 */
	public static String toDateTimeStringISO (Date p_Date)
	{
		return getsISODateFormatLong().format(p_Date);
	}
	
	/**
	 * Returns the given date, p_Date, in a string, using the ISO standard format.
	 * 
	 * @param p_Date The date to convert to text.
	 * @return The given date as a string in ISO format (yyyy-MM-dd'T'HH:mm:ssZ).
	 * @see #fromDateTimeStringISO(String)
	 */
	public static String toDateTimeStringShort (Date p_Date)
	{
		return getsISODateFormatShort().format(p_Date);
	}

	/** Not instantiable. */
	private Dates ()
	{
	}

}
