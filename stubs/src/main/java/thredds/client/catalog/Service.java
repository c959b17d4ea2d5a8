// Stands in for thredds.client.catalog.Service of netCDF-Java 5.x, which is not served: holds what
// a catalog's service element says.
package thredds.client.catalog;

public class Service {

	private final String base;
	private final ServiceType type;

	/**
	 * @param base URL that the access paths of the service are appended to
	 * @param type kind of service
	 */
	public Service(String base, ServiceType type) {
		this.base = base;
		this.type = type;
	}

	public String getBase() {
		return base;
	}

	public ServiceType getType() {
		return type;
	}
}
