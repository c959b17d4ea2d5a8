package gov.pelvovio.jem.internal.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * A collection of static convenience methods for dealing with Java
 * {@link URL}s.
 */
public final class URLs {
	// For test mocking
	@FunctionalInterface
	interface URLConnectionProvider {
		HttpURLConnection open(URL url) throws IOException;
	}
	/**
	 * The cast sits inside the provider call, so a non-HTTP URL fails in isAccessible, is caught
	 * there and yields false.
	 */
	static final URLConnectionProvider DEFAULT_CONNECTION_PROVIDER = (URL p_URL) -> (HttpURLConnection) p_URL.openConnection();
	/**
	 * Mutable so tests can swap in a mock connection; it is shared by every caller.
	 */
	static URLConnectionProvider s_ConnectionProvider = DEFAULT_CONNECTION_PROVIDER;

	private static final Logger log = Logger.getLogger(URLs.class);


	/**
	 * Determines if a URL is accessible. A {@link URL} is accessible if it
	 * responds with a 200 Http Status code.
	 * @param p_URL String representation of the URL to check.
	 * @return True if the URL is reachable, false otherwise.
	 * @throws MalformedURLException if the string is not a valid URL.
	 */
	public static boolean isAccessible(String p_URL) throws MalformedURLException {
		URL serviceURL = new URL(p_URL);
		return isAccessible(serviceURL);
	}
	
	/**
	 * Determines if a URL is accessible. A {@link URL} is accessible if it
	 * responds with a 200 Http Status code.
	 * @param p_URL URL to check.
	 * @return True if the URL is reachable, false otherwise.
	 */
	public static boolean isAccessible(URL p_URL) throws MalformedURLException {
		boolean accessible = true;
		HttpURLConnection connection = null;

		try {

			try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
				connection = s_ConnectionProvider.open(p_URL);
				// Ten seconds (10000 ms) per read; no connect timeout is set here.
				connection.setReadTimeout(10000);
				// The body is drained before the status is read. HttpURLConnection throws from
				// getInputStream on error statuses, so those reach the catch and give false.
				try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
					int c = 0;
					while ((c = in.read()) != -1) {
						os.write(c);
					}
				}

				int responseCode = 0;
				responseCode = connection.getResponseCode();
				// Any other code, including other 2xx and unfollowed redirects, counts as not
				// accessible.
				if (responseCode != 200) {
					log.warn(String.format("Response code: %s", responseCode));
					accessible = false;
				}
			}

		} catch (Exception ex) {
			// Every failure is logged and reported as false, so this overload never propagates an
			// exception.
			log.error(String.format("Error occurred while connecting to: %s", p_URL.toString()), ex);
			accessible = false;
		} finally {
			// Null when opening failed, leaving nothing to release.
			if(connection != null) {
				connection.disconnect();
			}
		}
		return accessible;
	}

	private URLs() {
		// Purely static utility class
	}

}
