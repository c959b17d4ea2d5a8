package gov.pelvovio.jem.cerp.netcdf.ug.varReader;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug.cell.AbstractCellUG;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellIdentifierUG;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinateType;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.DimensionNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * I/O methods for reading unstructured grid variables from NetCDF files.
 */
public final class NetcdfVarReaderUG {
	/**
	 * Error message for invalid NetCdfFile.
	 */
	private static final String NULL_NETCDF_ERROR = "NetCDF file writer cannot be null.";
	
	/**
	 * Private implementation of CellIdentifierUG interface.
	 */
	private static class CellIdentifierUGImpl extends AbstractCellUG implements CellIdentifierUG {
		/**
		 * ID attribute of the cell/polygon.
		 */
		private final int m_ID;
		
		/**
		 * Index of the cell/polygon.
		 */
		private final int m_Index;
		
		/**
		 * Vertex coordinates of the cell/polygon.
		 */
		private final List<Coordinate> m_Vertices;
		
		/**
		 * Main constructor for cell.
		 * @param p_Vertices List of vertex coordinates.
		 * @param p_CellID Integer cell ID.
		 * @param p_CellIndex Integer cell index.
		 */
		public CellIdentifierUGImpl(List<Coordinate> p_Vertices, List<Double> p_XCoordinates, List<Double> p_YCoordinates, int p_CellID, int p_CellIndex) {
			super(p_XCoordinates, p_YCoordinates);
			m_Vertices = p_Vertices;
			m_ID = p_CellID;
			m_Index = p_CellIndex;
		}
		
		/**
		 * Get the identifier of the cell/polygon.
		 * @return Integer identifier of cell.
		 */
		@Override
		public int getID() { return m_ID; }
		
		/**
		 * Get the index of the cell/polygon.
		 * @return Integer index of cell.
		 */
		@Override
		public int getIndex() { return m_Index; }
		
		@Override
		public Iterable<Coordinate> getVertices() {
			// A copy is returned on each call, so callers cannot change the stored vertex list
			// through the result.
			return ImmutableList.copyOf(m_Vertices);
		}
	}
	
	/**
	 * Get the number of cells in the NetCDF file.
	 * @param p_NetcdfFile The NetcdFile object to read from.
	 * @return int Number of cells.
	 */
	public static int getCellCount(NetcdfFile p_NetcdfFile) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		
		Dimension dimension = p_NetcdfFile.findDimension(DimensionNameUG.CELLS.getName());
		// If the file has no cells dimension, findDimension returns null and this line throws
		// NullPointerException.
		return dimension.getLength();
	}
	
	/**
	 * Retrieve an array of the cell IDs.
	 * @param p_NetcdfFile The NetCDF file to read the IDs from.
	 * @param p_DataVariable The data variable we're interested in.
	 * @return Array containing the cell identifiers, with one entry for each cell.
	 * @throws Exception Unable to load cell IDs.
	 */
	public static Array getCellIDs(NetcdfFile p_NetcdfFile, Variable p_DataVariable) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_DataVariable);
		
		Variable cellMapVariable = getCellMapVariable(p_NetcdfFile, p_DataVariable);
		// The row count comes from the cell map variable's first dimension, not from the cells
		// dimension of the file.
		int numCells = cellMapVariable.getDimension(0).getLength();
		// Reads only column 0 of the cell map, which is the cell IDs, with one entry per row.
		Array array =  NetcdfVarReader.readData(p_NetcdfFile, NetcdfUtil.getName(cellMapVariable), new int[] {0, 0}, new int[] {numCells, 1});
		return array;
	}
	
	/**
	 * Construct a function that can transform a cell index into a cell object.
	 * @param p_NetcdfFile Non-null NetCDF file.
	 * @param p_DataVariable Non-null data variable from NetCDF file.
	 * @return Optional Function that converts an integer cell index to a CellIdentifierUG object.
	 * @throws Exception Unable to create function.
	 */
	public static Function<Integer, Optional<CellIdentifierUG>> getCellIndexToCellTransformer(final NetcdfFile p_NetcdfFile, final Variable p_DataVariable) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		
		final Variable cellMapVariable = getCellMapVariable(p_NetcdfFile, p_DataVariable);
		final int cellCount = getCellCount(p_NetcdfFile);
		final int edgeCount = getEdgeCount(p_NetcdfFile);
		
		boolean isFirst = true;
		// Only the first x or y variable found in the coordinates attribute decides the order. For
		// "time lon lat", lon is found first, so each locations pair is read as {x, y}. If neither
		// is found, x is assumed to come first.
		String[] coordinatesTokens = p_DataVariable.findAttribute("coordinates").getStringValue().trim().split(" ");
		for (String token : coordinatesTokens) {
			Variable variable = p_NetcdfFile.findVariable(token);
			if (NetcdfVarReader.isXVariable(variable)) {
				break;
			} else if (NetcdfVarReader.isYVariable(variable)) {
				isFirst = false;
				break;
			}
		}
		
		// Whether the x index comes before the y index in each location pair.
		final boolean xIndexIsFirst = isFirst;
		
		// Fill x/y coordinate lists.
		String varName = NetcdfUtil.getName(p_DataVariable);
		// The x and y coordinate arrays are read once, when the function is built, and every call
		// reuses them. Only the cell map, connections and locations rows are read again for each
		// cell.
		final List<Double> xCoordinates = Lists.newArrayList(ArrayUtils.toObject((double[]) getXVariable(p_NetcdfFile, varName).read().get1DJavaArray(DataType.DOUBLE.getPrimitiveClassType())));
		final List<Double> yCoordinates = Lists.newArrayList(ArrayUtils.toObject((double[]) getYVariable(p_NetcdfFile, varName).read().get1DJavaArray(DataType.DOUBLE.getPrimitiveClassType())));
		
		// Construct transform function.
		Function<Integer, Optional<CellIdentifierUG>> cellIndexToCellFunction = new Function<Integer, Optional<CellIdentifierUG>>() {
			@Override
			public Optional<CellIdentifierUG> apply(Integer p_CellIndex) {
				// Any index outside [0, cellCount) yields an empty Optional instead of an
				// exception, so callers can probe indexes freely; a null index is treated the same
				// way.
				if (p_CellIndex == null || p_CellIndex < 0 || p_CellIndex >= cellCount) {
					return Optional.empty();
				}
				
				Array cellMapArray;
				try {
					// Each cell map row holds two ints: column 0 is the cell ID and column 1 is
					// the row to read in the connections variable. The read is one row by two
					// columns.
					cellMapArray = cellMapVariable.read(new int[] {p_CellIndex, 0}, new int[] {1, 2});
				} catch (IOException | InvalidRangeException e) {
					// Function.apply cannot throw checked exceptions, so read failures are wrapped
					// in RuntimeException and reach the caller at apply time, not when the
					// function is created.
					throw new RuntimeException(e);
				}
				
				int cellID = cellMapArray.getInt(0);
				int connectionIndex = cellMapArray.getInt(1);
				
				int[] connections;
				try {
					// Reads one connections row of edgeCount entries. Unused slots hold the INT
					// fill value, so cells with fewer vertices than edgeCount stay in a
					// fixed-width row.
					connections = (int[]) NetcdfVarReader.readData(p_NetcdfFile, p_DataVariable.findAttribute(VariableNameUG.CONNECTIONS.getAttributeName()).getStringValue(), new int[] {connectionIndex, 0}, new int[] {1, edgeCount}).get1DJavaArray(DataType.INT.getPrimitiveClassType());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				
				List<Coordinate> vertices = Lists.newArrayList();
				Number fillValue = NetcdfVarCreator.NcDataType.INT.fillValueDefault();
				for (int locationIndex : connections) {
					// Fill entries are skipped, so a cell can have fewer vertices than edgeCount.
					// A row of nothing but fill values gives a cell with no vertices.
					if (!Objects.equals(fillValue, locationIndex)) {
						int[] locations;
						try {
							locations = (int[]) NetcdfVarReader.readData(p_NetcdfFile, p_DataVariable.findAttribute(VariableNameUG.LOCATIONS.getAttributeName()).getStringValue(), new int[] {locationIndex, 0}, new int[] {1, 2}).get1DJavaArray(DataType.INT.getPrimitiveClassType());
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						
						// Each locations row is a pair of indexes into the separate x and y
						// coordinate lists, not a coordinate value. The pair order follows
						// xIndexIsFirst, worked out above.
						int xIndex = locations[xIndexIsFirst ? 0 : 1];
						int yIndex = locations[xIndexIsFirst ? 1 : 0];
						
						// The indexes must be within the bounds of the x and y coordinate arrays.
						// Otherwise the list lookup throws IndexOutOfBoundsException.
						Coordinate vertex = new Coordinate(xCoordinates.get(xIndex), yCoordinates.get(yIndex));
						vertices.add(vertex);
					}
				}
				
				// The full x and y coordinate lists go to the superclass along with this cell's
				// vertices, so every cell built by this function shares the same two lists.
				CellIdentifierUG cell = new CellIdentifierUGImpl(vertices, xCoordinates, yCoordinates, cellID, p_CellIndex);
				return Optional.of(cell);
			}
		};
		return cellIndexToCellFunction;
	}
	
	/**
	 * Retrieve the CellMapList variable for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariable Data variable whose coordinates are being queried.
	 * @return A Variable object, if such a variable exists,
	 * representing the CellMapList variable; null, otherwise.
	 */
	public static Variable getCellMapVariable(NetcdfFile p_NetcdfFile, Variable p_DataVariable) {
		return getVariableFromAttribute(
			Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR),
			Preconditions.checkNotNull(p_DataVariable).findAttribute("mapping"));
	}
	
	/**
	 * Retrieve the Connections variable for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariable Data variable whose coordinates are being queried.
	 * @return A Variable object, if such a variable exists,
	 * representing the Connections variable; null, otherwise.
	 */
	public static Variable getConnectionsVariable(NetcdfFile p_NetcdfFile, Variable p_DataVariable) {
		return getVariableFromAttribute(
			Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR),
			Preconditions.checkNotNull(p_DataVariable).findAttribute("connectivity"));
	}
	
	/**
	 * Retrieve the UGCoordinate objects for the specified data variable.
	 * @param p_NetcdfFile The NetcdFile object to read from.
	 * @param p_DataVariableName The name of the data variable whose
	 * coordinates are being queried.
	 * @return A list of UGCoordinate objects corresponding to the parsed
	 * values of the 'coordinates' attribute of the data variable,
	 * if such a variable exists; an empty list, if the data variable exists
	 * but the 'coordinates' attribute does not; null, otherwise.
	 * @throws Exception Unable to determine coordinate variables or parse coordinates value.
	 */
	public static List<UGCoordinate> getCoordinatesVariableNames(NetcdfFile p_NetcdfFile, String p_DataVariableName) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariableName);
		
		Variable dataVariable = p_NetcdfFile.findVariable(p_DataVariableName);
		// A missing data variable returns null, while a variable with no coordinates attribute
		// returns an empty list. Callers can use this to tell the two cases apart.
		if (dataVariable == null) {
			return null;
		}
		
		Attribute coordinatesAttribute = dataVariable.findAttribute("coordinates");
		if (coordinatesAttribute != null) {
			ImmutableMap<UGCoordinate, Variable> coordsMap = parseUGCoordinatesString(p_NetcdfFile, coordinatesAttribute.getStringValue());
			List<UGCoordinate> coords = Lists.newArrayList();
			// The order follows the map's insertion order, which is the order of the tokens in the
			// coordinates attribute.
			for (Map.Entry<UGCoordinate, Variable> entry : coordsMap.entrySet()) {
				coords.add(entry.getKey());
			}
			return ImmutableList.copyOf(coords);
		}
		return ImmutableList.of();
	}
	
	/**
	 * Retrieve the UGCoordinate objects and corresponding variables for a particular data variable.
	 * @param p_NetcdfFile The NetcdFile object to read from.
	 * @param p_DataVariableName The name of the data variable whose coordinates are being queried.
	 * @return A map of UGCoordinate objects to their variables, corresponding to the parsed
	 * values of the 'coordinates' attribute of the data variable,
	 * if such a variable exists; an empty map, if the data variable exists
	 * but the 'coordinates' attribute does not; null, otherwise.
	 * @throws Exception Unable to determine coordinate variables or parse coordinates value.
	 */
	public static ImmutableMap<UGCoordinate, Variable> getCoordinatesVariables(NetcdfFile p_NetcdfFile, String p_DataVariableName) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariableName);
		
		Variable dataVariable = p_NetcdfFile.findVariable(p_DataVariableName);
		if (dataVariable == null) {
			return null;
		}
		
		Attribute coordinatesAttribute = dataVariable.findAttribute("coordinates");
		if (coordinatesAttribute != null) {
			ImmutableMap<UGCoordinate, Variable> coordsMap = parseUGCoordinatesString(p_NetcdfFile, coordinatesAttribute.getStringValue());
			return coordsMap;
		}
		return ImmutableMap.of();
	}
	
	/**
	 * Retrieve the coordinate variable of the given UGCoordinateType for the specified data variable.
	 * @param p_NetcdfFile The NetcdfFile to read from.
	 * @param p_DataVariableName The name of the data variable whose coordinates we're looking for.
	 * @param p_Type The UGCoordinateType coordinate type.
	 * @return The variable matching the coordinate type; null if none matches.
	 * @throws Exception Unable to parse coordinates.
	 */
	private static Variable getCoordinateVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName, UGCoordinateType p_Type) throws Exception {
		ImmutableMap<UGCoordinate, Variable> coordinatesVariables = getCoordinatesVariables(p_NetcdfFile, p_DataVariableName);
		// If the data variable does not exist, getCoordinatesVariables returns null and this loop
		// throws NullPointerException.
		for (Map.Entry<UGCoordinate, Variable> entry : coordinatesVariables.entrySet()) {
			if (p_Type.equals(entry.getKey().getType())) {
				return entry.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Retrieve the number of edges in the NetCDF file.
	 * @param p_NetcdfFile The NetCDF file to read.
	 * @return Integer number of edges.
	 */
	public static int getEdgeCount(NetcdfFile p_NetcdfFile) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		
		Dimension dimension = p_NetcdfFile.findDimension(DimensionNameUG.EDGES.getName());
		// If the file has no edges dimension, this line throws NullPointerException. The
		// transformer depends on this count for its connections row width.
		return dimension.getLength();
	}
	
	/**
	 * Retrieve the Locations variable for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariable Data variable whose coordinates are being queried.
	 * @return A Variable object, if such a variable exists,
	 * representing the Locations variable; null, otherwise.
	 */
	public static Variable getLocationsVariable(NetcdfFile p_NetcdfFile, Variable p_DataVariable) {
		return getVariableFromAttribute(
			Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR),
			Preconditions.checkNotNull(p_DataVariable).findAttribute("positions"));
	}
	
	/**
	 * Retrieve the number of nodes in the NetCDF file.
	 * @param p_NetcdfFile The NetCDF file to read.
	 * @return Integer number of nodes.
	 */
	public static int getNodeCount(NetcdfFile p_NetcdfFile) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		
		Dimension dimension = p_NetcdfFile.findDimension(DimensionNameUG.NODES.getName());
		// If the file has no nodes dimension, this line throws NullPointerException.
		return dimension.getLength();
	}
	
	/**
	 * Retrieve the Time variable for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariableName Data variable whose coordinates are being queried.
	 * @return The variable representing Time, if such a variable exists; null otherwise.
	 * @throws Exception Unable to parse coordinates.
	 */
	public static Variable getTimeVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) throws Exception {
		// The time variable named in the coordinates attribute is preferred. The general reader
		// lookup is the fallback.
		Variable coordinateVariable = getCoordinateVariable(p_NetcdfFile, p_DataVariableName, UGCoordinateType.TIME);
		if (coordinateVariable == null) {
			coordinateVariable = NetcdfVarReader.getTimeVariable(p_NetcdfFile, p_DataVariableName);
		}
		return coordinateVariable;
	}
	
	/**
	 * Retrieve the UG Variables for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariable Data variable whose coordinates are being queried.
	 * @return ImmutableMap A mapping of VariableNameUG to Variable, for the UG variables referenced by the data variable's attributes.
	 */
	public static ImmutableMap<VariableNameUG, Variable> getUnstructuredGridVariables(NetcdfFile p_NetcdfFile, Variable p_DataVariable) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_DataVariable);
		
		ImmutableMap.Builder<VariableNameUG, Variable> builder = ImmutableMap.builder();
		for (VariableNameUG varName : VariableNameUG.values()) {
			// Any attribute that is absent, or that names a variable missing from the file, is
			// left out of the map. The map therefore holds only references that resolve.
			Variable variableFromAttribute = getVariableFromAttribute(p_NetcdfFile, p_DataVariable.findAttribute(varName.getAttributeName()));
			if (variableFromAttribute != null) {
				builder.put(varName, variableFromAttribute);
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Retrieve the Variable object for the specified attribute.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_Attribute Attribute we're looking for.
	 * @return The Variable with the specified name, if such a variable exists; null otherwise.
	 */
	private static Variable getVariableFromAttribute(NetcdfFile p_NetcdfFile, Attribute p_Attribute) {
		// The file is checked only when an attribute is present. With a null attribute, this
		// method returns null even if the file is null.
		if (p_Attribute != null) {
			Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
			
			Variable variable = p_NetcdfFile.findVariable(p_Attribute.getStringValue());
			if (variable != null) {
				return variable;
			}
		}
		
		return null;
	}
	
	/**
	 * Retrieve the X coordinate variable for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariableName Data variable whose coordinates are being queried.
	 * @return A Variable object, if such a variable exists,
	 * representing the x coordinate variable; null, otherwise.
	 * @throws Exception Unable to determine coordinate variables.
	 */
	public static Variable getXVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) throws Exception {
		// The x variable named in the coordinates attribute is preferred. The general reader
		// lookup is the fallback.
		Variable coordinateVariable = getCoordinateVariable(p_NetcdfFile, p_DataVariableName, UGCoordinateType.X);
		if (coordinateVariable == null) {
			coordinateVariable = NetcdfVarReader.getXVariable(p_NetcdfFile, p_DataVariableName);
		}
		return coordinateVariable;
	}
	
	/**
	 * Retrieve the Y coordinate variable for the specified data variable.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_DataVariableName Data variable whose coordinates are being queried.
	 * @return A Variable object, if such a variable exists,
	 * representing the y coordinate variable; null, otherwise.
	 * @throws Exception Unable to determine coordinate variables.
	 */
	public static Variable getYVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) throws Exception {
		// The y variable named in the coordinates attribute is preferred. The general reader
		// lookup is the fallback.
		Variable coordinateVariable = getCoordinateVariable(p_NetcdfFile, p_DataVariableName, UGCoordinateType.Y);
		if (coordinateVariable == null) {
			coordinateVariable = NetcdfVarReader.getYVariable(p_NetcdfFile, p_DataVariableName);
		}
		return coordinateVariable;
	}
	
	/**
	 * Parse the coordinates value of the specified coordinates attribute to get
	 * all of the coordinate variable names.
	 * @param p_NetcdfFile Non-null NetcdFile object to read from.
	 * @param p_CoordinatesAttributeValue Non-null string value representing
	 * the coordinates attribute.
	 * @return A map of UGCoordinate objects corresponding to the parsed
	 * values to their variables.
	 * @throws Exception Unable to parse coordinates.
	 */
	private static ImmutableMap<UGCoordinate, Variable> parseUGCoordinatesString(NetcdfFile p_NetcdfFile,
		String p_CoordinatesAttributeValue) throws Exception {
		
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_CoordinatesAttributeValue),
			"Invalid coordinates attribute.");
		
		ImmutableMap.Builder<UGCoordinate, Variable> builder = ImmutableMap.builder();
		// Splitting on a single space means a double space produces an empty token. That token
		// matches no variable and is ignored.
		String[] tokens = p_CoordinatesAttributeValue.trim().split(" ");
		// At least two tokens are required because both an x and a y coordinate must be present.
		Preconditions.checkArgument(tokens.length >= 2,
			"Not enough coordinates defined for data variable: '%s'.",
			p_CoordinatesAttributeValue);
		
		boolean timeFound = false,
			xFound = false,
			yFound = false;
		
		for (String token : tokens) {
			UGCoordinate coord = new UGCoordinate(UGCoordinateType.UNKNOWN, token);
			Variable coordVar = p_NetcdfFile.findVariable(token);
			if (coordVar != null) {
				// Only the first matching variable of each type is kept. A later token of a type
				// already found is dropped, as are tokens that name no variable or no recognised
				// type. The order of the checks means a variable is classed as time before x, and
				// x before y.
				if (!timeFound && NetcdfVarReader.isTimeVariable(coordVar)) {
					timeFound = true;
					coord.setType(UGCoordinateType.TIME);
					builder.put(coord, coordVar);
				} else if (!xFound && NetcdfVarReader.isXVariable(coordVar)) {
					xFound = true;
					coord.setType(UGCoordinateType.X);
					builder.put(coord, coordVar);
				} else if (!yFound && NetcdfVarReader.isYVariable(coordVar)) {
					yFound = true;
					coord.setType(UGCoordinateType.Y);
					builder.put(coord, coordVar);
				}
			}
		}
		
		// Time is optional, but a missing x or y fails with IllegalStateException.
		Preconditions.checkState(xFound && yFound, "Not enough spatial coordinates defined for data variable.");
		
		return builder.build();
	}
}
