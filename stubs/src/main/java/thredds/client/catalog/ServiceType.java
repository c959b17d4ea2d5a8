// Stands in for thredds.client.catalog.ServiceType of netCDF-Java 5.x, which is not served: the
// kinds of service a catalog entry can name.
package thredds.client.catalog;

public enum ServiceType {
	/** OPeNDAP (DAP2) access. */
	OPENDAP,
	/** The older name of OPeNDAP access. */
	DODS
}
