// Stands in for ucar.nc2.dataset.NetcdfDatasets of netCDF-Java 5.x, which is not served: hands on
// to NetcdfDataset of netCDF-Java 4.5.5, after the IOSPs of META-INF/services are registered.
package ucar.nc2.dataset;

import java.io.IOException;
import java.util.Set;

import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.util.CancelTask;

public final class NetcdfDatasets {

	private NetcdfDatasets() {
	}

	/** Opens a netCDF file, an NcML file or a file an IOSP claims, with the default enhancements. */
	public static NetcdfDataset openDataset(String location) throws IOException {
		NetcdfFiles.registerServiceProviders();
		return NetcdfDataset.openDataset(location);
	}

	/** Wraps an open file (or enhances a dataset) with the given enhancements. */
	public static NetcdfDataset enhance(NetcdfFile ncfile, Set<NetcdfDataset.Enhance> mode, CancelTask cancelTask)
			throws IOException {
		return NetcdfDataset.wrap(ncfile, mode);
	}
}
