// Stands in for thredds.client.catalog.Access of netCDF-Java 5.x, which is not served: one way
// (a service and a path) to reach a catalog dataset.
package thredds.client.catalog;

public class Access {

	private final Service service;
	private final String urlPath;

	public Access(Service service, String urlPath) {
		this.service = service;
		this.urlPath = urlPath;
	}

	public Service getService() {
		return service;
	}

	public String getUrlPath() {
		return urlPath;
	}

	/** The service base followed by the access path. */
	public String getStandardUrlName() {
		return service.getBase() + urlPath;
	}
}
