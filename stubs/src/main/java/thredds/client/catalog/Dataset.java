// Stands in for thredds.client.catalog.Dataset of netCDF-Java 5.x, which is not served (nor is a
// THREDDS server here): holds what a catalog's dataset entry says.
package thredds.client.catalog;

import java.util.List;

import ucar.nc2.units.DateType;

public class Dataset {

	private final String name;
	private final String urlPath;
	private final List<DateType> dates;
	private final long dataSize;
	private final List<Access> access;

	/**
	 * @param name name shown for the dataset
	 * @param urlPath path of the dataset below the services' bases
	 * @param dates dates the catalog gives for the dataset (e.g. its modification)
	 * @param dataSize size of the dataset in bytes, or -1 when unknown
	 * @param access the ways to reach the dataset
	 */
	public Dataset(String name, String urlPath, List<DateType> dates, long dataSize, List<Access> access) {
		this.name = name;
		this.urlPath = urlPath;
		this.dates = dates;
		this.dataSize = dataSize;
		this.access = access;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public List<DateType> getDates() {
		return dates;
	}

	public long getDataSize() {
		return dataSize;
	}

	public List<Access> getAccess() {
		return access;
	}

	@Override
	public String toString() {
		return name + " (" + urlPath + ")";
	}
}
