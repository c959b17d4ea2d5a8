/*
 * Checks Properties, which keys each entry by the key's text. TimeUnit constants serve as keys,
 * and their text equals their name, so a constant and its name reach the same entry. Null values
 * are kept, and the required getter treats a null value like an absent key.
 */
package gov.pelvovio.jem.internal.util;

import gov.pelvovio.jem.internal.AllTests;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertiesTest
{
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		AllTests.assertHasRequiredMethods(Properties.class, PropertiesTest.class);
	}

	@Test
	public void testGet()
	{
		// An enum constant and its name are the same key.
		Properties properties = new Properties(TimeUnit.SECONDS, "s");
		Assert.assertEquals("s", properties.get("SECONDS"));
	}

	@Test
	public void testGetOptionalCast()
	{
		Properties properties = new Properties(TimeUnit.SECONDS, 1, TimeUnit.DAYS, null);
		Integer value = properties.getOptionalCast(TimeUnit.SECONDS);
		Assert.assertEquals(Integer.valueOf(1), value);
		// DAYS holds null and HOURS is absent. getOptionalCast gives null for both, so the two
		// cases look the same.
		Assert.assertNull(properties.getOptionalCast(TimeUnit.DAYS));
		Assert.assertNull(properties.getOptionalCast(TimeUnit.HOURS));
	}

	@Test
	public void testGetRequiredCast()
	{
		Properties properties = new Properties(TimeUnit.SECONDS, "s", TimeUnit.DAYS, null);
		String value = properties.getRequiredCast(TimeUnit.SECONDS);
		Assert.assertEquals("s", value);
		for(TimeUnit missing : new TimeUnit[] { TimeUnit.DAYS, TimeUnit.HOURS })
		{
			try
			{
				properties.getRequiredCast(missing);
				Assert.fail("A missing required property must fail: " + missing);
			}
			catch(IllegalArgumentException e)
			{
				// The message must name the key. name() matches the key's text because TimeUnit
				// keeps Enum's toString.
				Assert.assertTrue(e.getMessage().contains(missing.name()));
			}
		}
	}

	@Test
	public void testPut()
	{
		// Null values are kept, unlike in java.util.Properties.
		Properties properties = new Properties();
		Assert.assertNull(properties.put("key", null));
		// The first put stored null under the key, so replacing it also returns null.
		Assert.assertNull(properties.put("key", "value"));
		Assert.assertEquals("value", properties.put("key", "other"));
		Assert.assertEquals("other", properties.get("key"));
	}
}
