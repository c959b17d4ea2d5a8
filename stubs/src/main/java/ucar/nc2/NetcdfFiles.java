// Stands in for ucar.nc2.NetcdfFiles of netCDF-Java 5.x, which is not served: hands on to
// NetcdfFile of netCDF-Java 4.5.5. 5.x found IOSPs through ServiceLoader; 4.5.5 only through
// NetcdfFile.registerIOProvider, so every IOSP named in a META-INF/services/ucar.nc2.iosp.IOServiceProvider
// file is registered here, once, before the first open.
package ucar.nc2;

import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ucar.nc2.iosp.IOServiceProvider;

public final class NetcdfFiles {

	private static final Logger log = LoggerFactory.getLogger(NetcdfFiles.class);

	private static boolean servicesRegistered;

	private NetcdfFiles() {
	}

	/**
	 * Registers, once, the IOSPs listed in the META-INF/services files that the class loader of this
	 * class sees (on a plain class path: all of them; under OSGi: those of the bundle holding it).
	 */
	public static synchronized void registerServiceProviders() {
		if (servicesRegistered) {
			return;
		}
		servicesRegistered = true;
		Iterator<ServiceLoader.Provider<IOServiceProvider>> providers = ServiceLoader
				.load(IOServiceProvider.class, NetcdfFiles.class.getClassLoader()).stream().iterator();
		while (true) {
			try {
				if (!providers.hasNext()) {
					break;
				}
				registerIOProvider(providers.next().type());
			} catch (ReflectiveOperationException | ServiceConfigurationError | LinkageError e) {
				// a listed class that is missing or fails to load: the others are still registered
				log.warn("IOSP not registered: {}", e.toString());
			}
		}
	}

	public static NetcdfFile open(String location) throws IOException {
		registerServiceProviders();
		return NetcdfFile.open(location);
	}

	/** Registers an IOSP class; registering one again does nothing. */
	public static synchronized void registerIOProvider(Class<?> iospClass)
			throws IllegalAccessException, InstantiationException {
		if (!NetcdfFile.iospRegistered(iospClass)) {
			NetcdfFile.registerIOProvider(iospClass);
		}
	}

	public static String makeValidCdmObjectName(String name) {
		return NetcdfFile.makeValidCdmObjectName(name);
	}
}
