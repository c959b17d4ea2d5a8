// Stands in for thredds.client.catalog.tools.DataFactory of netCDF-Java 5.x, which is not served:
// opens a catalog dataset through the URL of its chosen access, with NetcdfDatasets.
package thredds.client.catalog.tools;

import java.io.IOException;
import java.util.Formatter;
import java.util.List;

import thredds.client.catalog.Access;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.ServiceType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.util.CancelTask;

public class DataFactory {

	/**
	 * Opens the dataset through the access that {@link #chooseDatasetAccess(List)} picks.
	 *
	 * @param acquire true to go through the netCDF-Java file cache (no cache is kept here: each call opens)
	 * @param log receives a message on failure, may be null
	 */
	public NetcdfDataset openDataset(Dataset dataset, boolean acquire, CancelTask task, Formatter log)
			throws IOException {
		Access access = chooseDatasetAccess(dataset.getAccess());
		if (access == null) {
			if (log != null) {
				log.format("No access that can be opened for %s%n", dataset);
			}
			throw new IOException("No access that can be opened for " + dataset);
		}
		String url = access.getStandardUrlName();
		return NetcdfDatasets.openDataset("dods:" + url.substring(url.indexOf(':') + 1));
	}

	/** The first OPeNDAP/DODS access, else null. */
	public Access chooseDatasetAccess(List<Access> accesses) {
		for (Access access : accesses) {
			ServiceType type = access.getService().getType();
			if (type == ServiceType.OPENDAP || type == ServiceType.DODS) {
				return access;
			}
		}
		return null;
	}
}
