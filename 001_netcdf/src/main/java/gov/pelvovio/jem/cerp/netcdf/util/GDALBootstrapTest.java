/*
 * Runs GDALBootstrap.loadGDAL and logs whether GDAL is available. Availability is asserted only
 * when the REQUIRE_GDAL system property is exactly "true", so the test passes on machines without
 * GDAL unless that is requested.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import it.geosolutions.imageio.gdalframework.GDALUtilities;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.gdal.gdal.gdal;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Test for {@link GDALBootstrap}.
 */
@FixMethodOrder (value = MethodSorters.NAME_ASCENDING)
public class GDALBootstrapTest
{
	private static final Logger log = Logger.getLogger(GDALBootstrapTest.class);
	
	/** Enables detecting whether GDAL is loaded and should be tested. */
	public static boolean REQUIRE_GDAL;
	
	static
	{
		// Objects.equals treats a missing property as false and is case-sensitive, so "TRUE" does
		// not enable the checks.
		REQUIRE_GDAL = Objects.equals(System.getProperty("REQUIRE_GDAL"), "true");
	}

	@BeforeClass
	public static void setUpBeforeClass () throws Exception
	{
		// Runs once before the test, against GDALBootstrap and this test class.
		AllTests.assertHasRequiredMethods(GDALBootstrap.class, GDALBootstrapTest.class);
	}
	
	/**
	 * Test method for {@link GDALBootstrap#loadGDAL()}.
	 */
	@Test
	public final void testLoadGDAL ()
	{
		// Always called, so a failure inside loading surfaces even when GDAL is not required.
		GDALBootstrap.loadGDAL();
		boolean gdalAvailable = GDALUtilities.isGDALAvailable();
		log.info(String.format("GDAL available: %s", gdalAvailable));
		
		if (REQUIRE_GDAL)
		{
			Assert.assertTrue(String.format("GDAL is NOT loaded."), gdalAvailable);
			
			// A loaded library with no registered drivers still fails the test.
			int driverCount = gdal.GetDriverCount();
			log.info(String.format("# GDAL Drivers: %s", driverCount));
			Assert.assertTrue(String.format("Number of drivers (%s) is not > 0", driverCount), (driverCount > 0));
			
			try
			{
				// Looking up one specific driver turns a missing native dependency, seen as
				// UnsatisfiedLinkError, into a plain test failure with the library's message.
				gdal.GetDriverByName("AIG");
			}
			catch (UnsatisfiedLinkError e)
			{
				String message = String.format("A required native library could not be loaded: %s", e.getMessage());
				log.error(message, e);
				Assert.fail(message);
			}
		}
	}
}
