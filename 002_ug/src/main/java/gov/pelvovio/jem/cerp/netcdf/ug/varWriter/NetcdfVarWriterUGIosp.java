package gov.pelvovio.jem.cerp.netcdf.ug.varWriter;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * UG data set writing.
 */
public final class NetcdfVarWriterUGIosp {
	/** Error message when a NetCDF file is {@code null}. */
	private static final String NULL_NETCDF_ERROR = "NetCDF file cannot be null.";

	/**
	 * Writes data into the UG sections without asserting that IOSP infrastructure is in place.
	 * @param p_NetcdfFile NetCDF file.
	 * @param p_CellUGs Cell UGs.
	 * @param p_XDimIsFirst {@code true} if the X dimension comes first in the dimension order
	 * @throws Exception any exception
	 */
	public static void writeCellData(final NetcdfFile p_NetcdfFile, final Iterable<CellUG> p_CellUGs, final boolean p_XDimIsFirst) throws Exception {
		// The file must be non-null; the three UG variables are looked up by their fixed names and
		// must already exist.
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Variable connectionsVariable = p_NetcdfFile.findVariable(VariableNameUG.CONNECTIONS.getName());
		Variable locationsVariable = p_NetcdfFile.findVariable(VariableNameUG.LOCATIONS.getName());
		Variable cellMapVariable = p_NetcdfFile.findVariable(VariableNameUG.CELL_MAP.getName());

//		Number of edges in each cell (assumed to be constant for the entire data set):
		int E = connectionsVariable.getShape()[1];

//		Values to write out:
		NetcdfVarCreator.NcDataType dataType = NetcdfVarCreator.NcDataType.INT;
		final int fillValue = dataType.fillValueDefault().intValue();
		final Array connectionsArray = Array.factory(dataType.getDataType(), connectionsVariable.getShape());
		final Array locationsArray = Array.factory(dataType.getDataType(), locationsVariable.getShape());
		final Array cellmapArray = Array.factory(dataType.getDataType(), cellMapVariable.getShape());

		int nodeCounter = 0, cellCounter = 0, connectionsCounter = 0;

		for (CellUG cellUG : p_CellUGs) {
//			Cell map:
			Index mapIndex = cellmapArray.getIndex();
			mapIndex.setDim(0, cellCounter);
			Index connectionIndex = connectionsArray.getIndex();
			connectionIndex.setDim(0, cellCounter);
			int eCounter = 0;

			// Each vertex gets a new node ID, so vertices shared between cells are stored once per
			// cell.
			for (Coordinate vertex : cellUG.getVertices()) {
				int xi = cellUG.getXIndex(vertex);
				int yi = cellUG.getYIndex(vertex);
				// A negative index means the vertex is not on the X or Y axis; failing here stops
				// bad positions from being stored.
				Preconditions.checkState(xi >= 0, "x index %s is out of bounds.", xi);
				Preconditions.checkState(yi >= 0, "y index %s is out of bounds.", yi);
				Index locationIndex = locationsArray.getIndex();

//				Locations - (nodes, dimensions) = (node ID, X or Y), value = x or y index:
				locationIndex.setDim(0, nodeCounter);
				// The caller chooses the column order, unlike the attribute-driven writer, which
				// reads it from the data variable's coordinates.
				locationIndex.setDim(1, p_XDimIsFirst ? 0 : 1);
				locationsArray.setInt(locationIndex, xi);
				locationIndex.setDim(1, p_XDimIsFirst ? 1 : 0);
				locationsArray.setInt(locationIndex, yi);

//				Connections - (cells, edges) = node ID:
				connectionIndex.setDim(1, eCounter++);
				connectionsArray.setInt(connectionIndex, nodeCounter);
				nodeCounter++;
			}

//			Number of vertices less than number of edges:
			while(eCounter < E) {
				Index locationIndex = locationsArray.getIndex();

//				Locations - (nodes, dimensions) = (node ID, X or Y), value = all fill value:
				locationIndex.setDim(0, nodeCounter);
				locationIndex.setDim(1, 0);
				locationsArray.setInt(locationIndex, fillValue);
				locationIndex.setDim(1, 1);
				locationsArray.setInt(locationIndex, fillValue);

//				Connections - (cells, edges) = fill value:
				connectionIndex.setDim(1, eCounter++);
				connectionsArray.setInt(connectionIndex, fillValue);
				nodeCounter++;
			}

			mapIndex.setDim(1, 0);
			// One-based cell number in column 0, zero-based cell position in column 1.
			cellmapArray.setInt(mapIndex, cellCounter + 1);
			mapIndex.setDim(1, 1);
			cellmapArray.setInt(mapIndex, connectionsCounter++);
			cellCounter++;
		}

		// The data is attached as cached data rather than written, so it only reaches the file
		// when the file is finished later.
		NetcdfUtil.setCachedData(locationsVariable, locationsArray);
		NetcdfUtil.setCachedData(connectionsVariable, connectionsArray);
		NetcdfUtil.setCachedData(cellMapVariable, cellmapArray);
	}
}
