package gov.pelvovio.jem.cerp.netcdf.ug.varWriter;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUG;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Variable;

/**
 * @see NetcdfVarWriterUGIosp
 */
public final class NetcdfVarWriterUG {
	/** Error message when a NetCDF file writer is {@code null}. */
	private static final String NULL_NETCDF_ERROR = "NetCDF file writer cannot be null.";

	/**
	 * Writes data into the UG sections without asserting that IOSP infrastructure is in place.
	 * @param p_NetcdfFile NetCDF file.
	 * @param p_CellUGs Cell UGs.
	 * @param p_DataVariableName data variable name
	 * @throws Exception any exception
	 */
	public static void writeCellData(final NetcdfWriter p_NetcdfFile, final Iterable<CellUG> p_CellUGs, final String p_DataVariableName) throws Exception {
		// The writer must be non-null; the variable name and the connectivity, positions, mapping
		// and coordinates attributes are dereferenced without checks, so a missing one fails with
		// an exception.
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Variable dataVariable = p_NetcdfFile.findVariable(p_DataVariableName);

//		The UG variables are named by attributes of the data variable:
		Variable connectionsVariable = p_NetcdfFile.findVariable(dataVariable.findAttribute("connectivity").getStringValue());
		Variable locationsVariable = p_NetcdfFile.findVariable(dataVariable.findAttribute("positions").getStringValue());
		Variable cellMapVariable = p_NetcdfFile.findVariable(dataVariable.findAttribute("mapping").getStringValue());

//		Number of edges in each cell (assumed to be constant for the entire data set):
		int E = connectionsVariable.getShape()[1];
//		Determine dimension order:
		boolean xDimIsFirst = true;
		// The first coordinate name that resolves to an X or Y variable decides the column order
		// of the positions array; if none matches, X stays first.
		String coordinatesAttribute = dataVariable.findAttribute("coordinates").getStringValue();
		String coordinates[] = coordinatesAttribute.trim().split(" ");
		for (String t_coordinate : coordinates) {
			final Variable coordinateVariable = p_NetcdfFile.findVariable(t_coordinate);
			if(NetcdfVarReader.isXVariable(coordinateVariable)) {
				xDimIsFirst = true;
				break;
			} else if(NetcdfVarReader.isYVariable(coordinateVariable)) {
				xDimIsFirst = false;
				break;
			}
		}

//		Values to write out:
		NetcdfVarCreator.NcDataType dataType = NetcdfVarCreator.NcDataType.INT;
		final int fillValue = dataType.fillValueDefault().intValue();
		// All three arrays take the full shape of their file variables, so every cell row and node
		// row is filled in memory before anything is written.
		final Array connectionsArray = Array.factory(dataType.getDataType(), connectionsVariable.getShape());
		final Array locationsArray = Array.factory(dataType.getDataType(), locationsVariable.getShape());
		final Array cellmapArray = Array.factory(dataType.getDataType(), cellMapVariable.getShape());

		// Node IDs are never shared between cells: each cell takes exactly E node slots, so with
		// 10 cells and E = 4 the positions array must have 40 rows.
		int nodeCounter = 0, cellCounter = 0, connectionsCounter = 0;

		for (CellUG cellUG : p_CellUGs) {
//			Cell map:
			Index mapIndex = cellmapArray.getIndex();
			mapIndex.setDim(0, cellCounter);
			Index connectionIndex = connectionsArray.getIndex();
			connectionIndex.setDim(0, cellCounter);
			int eCounter = 0;

			// A cell with more vertices than E makes the edge index run past the second dimension
			// of the connections array and fails.
			for (Coordinate vertex : cellUG.getVertices()) {
				int xi = cellUG.getXIndex(vertex);
				int yi = cellUG.getYIndex(vertex);
				// Negative grid indices mean the vertex was not found on the X or Y axis, so
				// writing stops before bad positions are stored.
				Preconditions.checkState(xi >= 0, "x index %s is out of bounds.", xi);
				Preconditions.checkState(yi >= 0, "y index %s is out of bounds.", yi);
				Index locationIndex = locationsArray.getIndex();

//				Locations - (nodes, dimensions) = (node ID, X or Y), value = x or y index:
				locationIndex.setDim(0, nodeCounter);
				locationIndex.setDim(1, xDimIsFirst ? 0 : 1);
				locationsArray.setInt(locationIndex, xi);
				locationIndex.setDim(1, xDimIsFirst ? 1 : 0);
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
				// Padding sets both columns to the fill value, so X or Y order does not matter
				// here.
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
			// The first map column holds the one-based cell number, e.g. 1 for the first cell.
			cellmapArray.setInt(mapIndex, cellCounter + 1);
			mapIndex.setDim(1, 1);
			// The second map column equals the zero-based cell position because the counter
			// advances once per cell, like cellCounter.
			cellmapArray.setInt(mapIndex, connectionsCounter++);
			cellCounter++;
		}

		// The variables are looked up again by the same attributes, so they match the ones whose
		// shapes sized the arrays.
		p_NetcdfFile.write(p_NetcdfFile.findVariable(dataVariable.findAttribute("positions").getStringValue()), locationsArray);
		p_NetcdfFile.write(p_NetcdfFile.findVariable(dataVariable.findAttribute("connectivity").getStringValue()), connectionsArray);
		p_NetcdfFile.write(p_NetcdfFile.findVariable(dataVariable.findAttribute("mapping").getStringValue()), cellmapArray);

	}
}
