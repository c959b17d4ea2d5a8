package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.addVariable;
import static gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.addVariableAttribute;
import static gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.getName;
import static gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType;
import static gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Utility class for creating unstructured grid type variables.</p>
 * 
 */
public final class NetcdfVarCreatorUGIosp {

    /**
     * Create the UG specific representation of a netcdf variable.</p>
     * This method does the following:</br>
     * - Add variable to file</br>
     * - Add variable attributes (e.g. units, long name, etc.)</p>
     * 
     * @param p_NetcdfFile The network CDF file.
     * @param p_DataType The data type to use.
     * @param p_DataVarName The data variable name.
     * @param p_LongName The long name attribute to use.
     * @param p_Units The units attribute to use.
     * @param p_UGVariables The unstructured grid variables
     * @param p_Coordinates The coordinate variables (2 or 3 of them).
     * @param p_FillValue (Optional - can be <code>null</code>) The fill value to use.
     * @return The corresponding variable.
     * @throws Exception Thrown if unable to create variables.
     * @throws NullPointerException Thrown if a required argument is <code>null</code>.
     * @throws IllegalArgumentException Thrown if p_DataVarName is not a valid name. </br>
     *             Thrown if p_DataType is not a valid NC data type.</br>
     *             Thrown if p_Coordinates does not hold 2 or 3 variables.
     */
    public static Variable createDataVariable(final NetcdfFile p_NetcdfFile,
            final NcDataType p_DataType, final String p_DataVarName, final String p_LongName,
            final String p_Units, final ImmutableMap<VariableNameUG, Variable> p_UGVariables,
            final List<Variable> p_Coordinates, final Number p_FillValue) throws Exception {
        // Check args
        checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");
        checkArgumentNCDataType(p_DataType);
        checkArgumentNCObjectName(p_DataVarName);
        checkNotNull(p_LongName, "Long name required.");
        checkNotNull(p_Units, "Units required.");
        // Coordinates list must hold 2 or 3 variables
        checkNotNull(p_Coordinates, "Coordinates list required.");
        // Only a 2 or 3 entry list passes; the count decides the shape, since with 3 the first
        // entry is taken as a leading dimension name.
        Preconditions.checkArgument(p_Coordinates.size() == 2 || p_Coordinates.size() == 3,
                "Invalid size for coordinates list: " + p_Coordinates.size());
        // Parameter variables
        final DataType dataType = p_DataType.getDataType();
        // Coordinates variable
        // Note: There might be a time dimension so 3 coordinates to add - otherwise 2.
        final StringBuilder dimensionsStringB = new StringBuilder();
        // With 3 coordinates the first one's name is placed before the cells dimension, e.g. "time
        // cells"; with 2 the variable has the cells dimension alone, so the coordinates list order
        // matters.
        if (p_Coordinates.size() == 3) {
            // The trailing space separates this name from the cells dimension name appended next.
            dimensionsStringB.append(String.format("%s ", getName(p_Coordinates.get(0))));
        }
        // Add the cells dimension
        dimensionsStringB.append(DimensionNameUG.CELLS.getName());
        // UG variables required
        final String cellMapVarName = getName(p_UGVariables.get(VariableNameUG.CELL_MAP));
        // These lookups assume the map came from createUnstructuredGridVariables; a map missing
        // CELL_MAP, CONNECTIONS or LOCATIONS passes no argument check here.
        final String connectionsVarName =
                getName(p_UGVariables.get(VariableNameUG.CONNECTIONS));
        final String locationsVarName = getName(p_UGVariables.get(VariableNameUG.LOCATIONS));
        final StringBuilder coordsAttrValueB = new StringBuilder();
        // All coordinates, including a leading one, are listed in the attribute in list order,
        // each followed by a space that is trimmed off below.
        for (final Variable v : p_Coordinates) {
            coordsAttrValueB.append(getName(v) + " ");
        }
        // Data variable
        Variable dataVar = null;
        // The names are resolved before the variable is added, so a failing lookup stops before
        // anything is written to the file.
        dataVar = addVariable(p_NetcdfFile, p_DataVarName, dataType,
                dimensionsStringB.toString().trim());
        /* Add attributes */
        // Long name
        addVariableAttribute(p_NetcdfFile, dataVar, new Attribute(
                "long_name", p_LongName));
        // Units
        addVariableAttribute(p_NetcdfFile, dataVar,
                new Attribute("units", p_Units));
        // UG attributes
        addVariableAttribute(p_NetcdfFile, dataVar,
                new Attribute("mapping", cellMapVarName));
        // The mapping, connectivity and positions attributes tie this data variable to the three
        // grid variables by name.
        addVariableAttribute(p_NetcdfFile, dataVar,
                new Attribute("connectivity", connectionsVarName));
        addVariableAttribute(p_NetcdfFile, dataVar,
                new Attribute("positions", locationsVarName));
        // Coordinate variables
        addVariableAttribute(p_NetcdfFile, dataVar, new Attribute(
                "coordinates", coordsAttrValueB.toString().trim()));
        // Fill value
        if (p_FillValue != null) {
            // A null fill value means no _FillValue attribute is written at all.
            addVariableAttribute(
                    p_NetcdfFile,
                    dataVar,
                    new Attribute("_FillValue", p_FillValue));
        }
        return dataVar;
    }

    /**
     * Creates unstructured grid mapping to use for parameter.</p>
     * The unstructured grid dimensions are created through NetcdfDimCreatorUGIosp.</p>
     * 
     * @param p_NetcdfFile The network CDF file.
     * @param p_NumCells The number of cells.
     * @param p_NumEdges The number of edges.
     * @return The unstructured grid mapping variables that were created and can be used when
     *         creating data variables.
     * @throws Exception Thrown if unable to create dimensions or variables.
     * @throws NullPointerException Thrown if p_NetcdfFile is <code>null</code>.
     * @throws IllegalArgumentException Thrown if p_NumCells or p_NumEdges is not greater than 0.
     */
    public static ImmutableMap<VariableNameUG, Variable> createUnstructuredGridVariables(
            final NetcdfFile p_NetcdfFile, final int p_NumCells, final int p_NumEdges)
            throws Exception {
        // Check args
        checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");
        // Both counts must be positive because they become dimension lengths.
        checkArgument(p_NumCells > 0, "Number of cells must be greater than 0.");
        checkArgument(p_NumEdges > 0, "Number of edges must be greater than 0.");
        // Get unstructured grid dimensions, create if necessary
        final ImmutableMap<DimensionNameUG, Dimension> dimensions =
                NetcdfDimCreatorUGIosp.createUnstructuredGridDimensions(p_NetcdfFile,
                        p_NumCells, p_NumEdges);
        // Pull out dimension names
        final Dimension cellsDim = dimensions.get(DimensionNameUG.CELLS);
        // The dimensions come from NetcdfDimCreatorUGIosp, which may return ones already in the
        // file rather than new ones.
        final Dimension edgesDim = dimensions.get(DimensionNameUG.EDGES);
        final Dimension nodesDim = dimensions.get(DimensionNameUG.NODES);
        final Dimension twoDim = dimensions.get(DimensionNameUG.TWO);
        final String cellsDimName = getName(cellsDim);
        final String edgesDimName = getName(edgesDim);
        final String nodesDimName = getName(nodesDim);
        final String twoDimName = getName(twoDim);
        // Create return map
        final ImmutableMap.Builder<VariableNameUG, Variable> builder = ImmutableMap.builder();
        // Locations variable
        VariableNameUG varType = null;
        Variable locationsVar = null;
        varType = VariableNameUG.LOCATIONS;
        // Use integer
        final NcDataType intDataType = NcDataType.INT;
        // Locations has shape (nodes, two): one x index and one y index per node.
        locationsVar =
                addVariable(p_NetcdfFile, varType.getName(), intDataType.getDataType(),
                        Joiner.on(" ").join(nodesDimName, twoDimName));
        addVariableAttribute(p_NetcdfFile, locationsVar, new Attribute("long_name",
                "locations in x and y variables"));
        addVariableAttribute(p_NetcdfFile, locationsVar, new Attribute(
                "description",
                "Locations for each node entry two indices, one for use with the x variable"
                        + " and one for use with the y variable. These indices can be used to look"
                        + " up the actual node coordinates within the x and y variables."));
        addVariableAttribute(p_NetcdfFile, locationsVar,
                new Attribute("units", "n/a"));
        // The fill value comes from NcDataType.INT so it matches the int storage type of these
        // variables.
        addVariableAttribute(p_NetcdfFile, locationsVar,
                new Attribute("_FillValue", intDataType.fillValueDefault()));
        builder.put(varType, locationsVar);
        // Connections variable
        varType = VariableNameUG.CONNECTIONS;
        Variable connectionsVar = null;
        // Connections has shape (cells, edges): for each cell, edge indices into the locations
        // variable.
        connectionsVar =
                addVariable(p_NetcdfFile, varType.getName(), intDataType.getDataType(),
                        Joiner.on(" ").join(cellsDimName, edgesDimName));
        addVariableAttribute(p_NetcdfFile, connectionsVar,
                new Attribute("long_name", "indices into the locations variable"));
        addVariableAttribute(p_NetcdfFile, connectionsVar,
                new Attribute("description",
                        "Gives, for each cell entry, edges indices into the locations variable."));
        addVariableAttribute(p_NetcdfFile, connectionsVar, new Attribute("units", "n/a"));
        addVariableAttribute(p_NetcdfFile, connectionsVar, new Attribute("_FillValue",
                intDataType.fillValueDefault()));
        builder.put(varType, connectionsVar);
        // Cell map variable
        varType = VariableNameUG.CELL_MAP;
        Variable cellMapVar = null;
        // Cell map has shape (cells, two): an (id, index) pair per cell, the index pointing into
        // connections.
        cellMapVar =
                addVariable(p_NetcdfFile, varType.getName(), intDataType.getDataType(),
                        Joiner.on(" ").join(cellsDimName, twoDimName));
        addVariableAttribute(p_NetcdfFile, cellMapVar,
                new Attribute("long_name", "cell id to cell index into the connections variable"));
        addVariableAttribute(p_NetcdfFile, cellMapVar, new Attribute("description",
                "Gives each cell entry an (id, index). The index is into the connections variable."));
        addVariableAttribute(p_NetcdfFile, cellMapVar, new Attribute("units", "n/a"));
        addVariableAttribute(p_NetcdfFile, cellMapVar, new Attribute("_FillValue",
                intDataType.fillValueDefault()));
        builder.put(varType, cellMapVar);
        // The map keys are the ones createDataVariable looks up, so all three must be present.
        return builder.build();
    }
}
