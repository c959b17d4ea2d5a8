/*
 * Checks Dates against the Unix epoch, Date(0): parsing the long ISO string, formatting in both
 * the long and short forms, and the time zone of the standard calendar. Every expected string is
 * the epoch written in UTC, so the tests pass only if both formats use UTC.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings ("static-method")
public class DatesTest
{
	private static final Logger log = Logger.getLogger(DatesTest.class);
	
	@BeforeClass
	public static void setUpBeforeClass () throws Exception
	{
		// Runs once before the tests, against Dates and this test class.
		AllTests.assertHasRequiredMethods(Dates.class, DatesTest.class);
	}
	
	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Dates#fromDateTimeStringISO(java.lang.String)}.
	 */
	@Test
	public final void testFromDateTimeStringISO ()
	{
		Date date = new Date(0);
		try
		{
			// Exercises the long format; the short-format fallback is not reached with this input.
			Assert.assertEquals(date, Dates.fromDateTimeStringISO("1970-01-01T00:00:00.000Z"));
		}
		catch (ParseException e)
		{
			String message = "Unable to parse date.";
			log.error(message, e);
			Assert.fail("Unable to parse date.");
		}
	}
	
	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Dates#getStandardCalendar()}.
	 */
	@Test
	public final void testGetStandardCalendar ()
	{
		Calendar cal = Dates.getStandardCalendar();
		// Compares the zone ID, not the offset, so an equivalent zone under another ID would fail.
		Assert.assertEquals("UTC", cal.getTimeZone().getID());
	}
	
	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Dates#toDateTimeStringISO(java.util.Date)}.
	 */
	@Test
	public final void testToDateTimeStringISO ()
	{
		Date date = new Date(0);
		Assert.assertEquals("1970-01-01T00:00:00.000Z", Dates.toDateTimeStringISO(date));
	}
	
	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Dates#toDateTimeStringShort(java.util.Date)}.
	 */
	@Test
	public final void testToDateTimeStringShort ()
	{
		Date date = new Date(0);
		// Same instant as the long form but without milliseconds: "1970-01-01T00:00:00Z".
		Assert.assertEquals("1970-01-01T00:00:00Z", Dates.toDateTimeStringShort(date));
	}
}
