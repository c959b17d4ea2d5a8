/*
 * Tests both isAccessible overloads without network access by replacing URLs' static connection
 * provider with a lambda that checks the URL it receives and returns one shared Mockito
 * HttpURLConnection. setUp builds two URL strings and stubs the mock to give a one-byte body and a
 * 200 code. Each test then counts calls on the mock against the list size.
 */
package gov.pelvovio.jem.internal.net;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.AllTests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * @see org.junit.runners.Suite
 * @see AllTests
 */
public class URLsTest {
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		AllTests.assertHasRequiredMethods(URLs.class, URLsTest.class);
		BasicConfigurator.configure();
	}
	
	private static URL toURL(final String p_String) {
		try {
			return new URL(p_String);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			final String message = String.format("Malformed URL for %s", p_String);
			Assert.fail(message);
			// Assert.fail throws AssertionError, so this return is never reached and only gives
			// the compiler a value on every path.
			return null;
		}
	}

	private List<String> m_URLStrings;
	private HttpURLConnection m_Connection;

	@Before
	public void setUp() throws Exception {
		m_URLStrings = Lists.newArrayList("http://www.google.com", "https://www.google.com");
		m_Connection = Mockito.mock(HttpURLConnection.class);
		// The same stream instance is returned on every call, so it is empty after the first read,
		// which is enough because isAccessible only reads to the end.
		Mockito.when(m_Connection.getInputStream()).thenReturn(new ByteArrayInputStream(" ".getBytes()));
		Mockito.when(m_Connection.getResponseCode()).thenReturn(HttpURLConnection.HTTP_OK);
	}

	@Test
	public void testIsAccessibleString() throws IOException {
		m_URLStrings.forEach(url -> {
			try {
				// The provider is set again for each URL so the lambda holds the current string
				// and checks that isAccessible passes on the URL parsed from it.
				URLs.s_ConnectionProvider = (u) -> {
					Assert.assertEquals(new URL(url), u);
					return m_Connection;
				};

				Assert.assertTrue(String.format("Test for %s", url), URLs.isAccessible(url));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				final String message = String.format("Malformed URL for %s", url);
				Assert.fail(message);
			}
		});
		final int size = m_URLStrings.size();
		// Each isAccessible call uses the mock once, so with the two URLs from setUp each method
		// is expected exactly twice.
		Mockito.verify(m_Connection, Mockito.times(size)).setReadTimeout(ArgumentMatchers.anyInt());
		Mockito.verify(m_Connection, Mockito.times(size)).getInputStream();
		Mockito.verify(m_Connection, Mockito.times(size)).getResponseCode();
	}

	@Test
	public void testIsAccessibleURL() throws IOException {
		m_URLStrings.stream().map(URLsTest::toURL).forEach(url -> {
			try {
				URLs.s_ConnectionProvider = (u) -> {
					Assert.assertEquals(url, u);
					return m_Connection;
				};

				Assert.assertTrue(String.format("Test for %s", url), URLs.isAccessible(url));
			} catch (MalformedURLException e) {
				e.printStackTrace();
				final String message = String.format("Malformed URL for %s", url);
				Assert.fail(message);
			}
		});
		final int size = m_URLStrings.size();
		Mockito.verify(m_Connection, Mockito.times(size)).setReadTimeout(ArgumentMatchers.anyInt());
		Mockito.verify(m_Connection, Mockito.times(size)).getInputStream();
		Mockito.verify(m_Connection, Mockito.times(size)).getResponseCode();
	}
}
