package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.util.Preconditions;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;

/**
 * Static helpers that add the unstructured grid variables (locations, connections, cell_map) and
 * the data variables that refer to them by name.
 */
public final class NetcdfVarCreatorUG
{

  // *****************************************************************************************
  // * Static methods
  // *****************************************************************************************

  /**
   * Creates the cell_map variable.
   *
   * @param p_NetcdfFile
   * @param p_VarName
   *
   * @return The cell_map variable.
   * @throws Exception When a problem happens.
   *
   * @see NetcdfDimCreatorUG#createCellsDimension(NetcdfWriter, int)
   * @see NetcdfDimCreatorUG#createTwoDimension(NetcdfWriter)
   */
  @Deprecated // Query the created dimensions or variables and create this variable
  public static Variable createCellMapVariable(
                                                NetcdfWriter p_NetcdfFile,
                                                String p_VarName,
                                                Dimension p_CellsDimension,
                                                Dimension p_TwoDimension
      )
    throws Exception
  {
    Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
    Preconditions.checkArgumentNCObjectName(p_VarName);
    Preconditions.checkArgumentNCDimension(p_CellsDimension);
    Preconditions.checkArgumentNCDimension(p_TwoDimension);

    Variable var = null;

    // The writer is the lock, so the add and its attributes are not interleaved with other threads
    // adding to the same writer.
    synchronized (p_NetcdfFile)
    {
      // TODO What if the dimensions belong to a different group?
      var = p_NetcdfFile.addVariable(
          p_VarName,
          DataType.INT,
          Joiner.on(" ").join(NetcdfUtil.getName(p_CellsDimension), NetcdfUtil.getName(p_TwoDimension))
          );

      // The attribute goes onto the variable just added, so it must stay inside the same
      // synchronized block.
      p_NetcdfFile.addVariableAttribute(
          var,
          new Attribute(
              "description",
              "Gives each cell entry an (id, index). The index is into the connections variable."
              )
          );
    }

    return var;
  }


  /**
   * Creates the connections variable.
   *
   * @param p_NetcdfFile
   * @param p_VarName
   *
   * @return The connections variable.
   * @throws Exception When a problem happens.
   *
   * @see NetcdfDimCreatorUG#createCellsDimension(NetcdfWriter, int)
   * @see NetcdfDimCreatorUG#createEdgesDimension(NetcdfWriter, int)
   */
  @Deprecated // Query the created dimensions or variables and create this variable
  public static Variable createConnectionsVariable(
                                                    NetcdfWriter p_NetcdfFile,
                                                    String p_VarName,
                                                    Dimension p_CellsDimension,
                                                    Dimension p_EdgesDimension
      )
    throws Exception
  {
    Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
    Preconditions.checkArgumentNCObjectName(p_VarName);
    Preconditions.checkArgumentNCDimension(p_CellsDimension);
    Preconditions.checkArgumentNCDimension(p_EdgesDimension);

    Variable var = null;

    synchronized (p_NetcdfFile)
    {
      // TODO What if the dimensions belong to a different group?
      var = p_NetcdfFile.addVariable(
          p_VarName,
          DataType.INT,
          Joiner.on(" ")
            .join(
                NetcdfUtil.getName(p_CellsDimension),
                NetcdfUtil.getName(p_EdgesDimension)
                )
          );

      p_NetcdfFile.addVariableAttribute(
          var,
          new Attribute(
              "description",
              "Gives, for each cell entry, edges indices into the locations variable."
              )
          );
    }

    return var;
  }


  /**
   * Creates a data variable associated with the unstructured grid variables.
   *
   * @param p_NetcdfFile
   * @param p_DataType
   * @param p_DataVarName
   * @param p_LongName
   * @param p_Units
   * @param p_UGVariables The base variables to which to associate this one.
   * @param p_Coordinates In the order (time,) y, x.
   * @param p_FillValue May be null.
   *
   * @return The data variable.
   * @throws Exception When a problem happens.
   */
  public static Variable createDataVariable(
                                             NetcdfWriter p_NetcdfFile,
                                             NcDataType p_DataType,
                                             String p_DataVarName,
                                             String p_LongName,
                                             String p_Units,
                                             ImmutableMap<VariableNameUG, Variable> p_UGVariables,
                                             List<Variable> p_Coordinates, // TODO Test
                                             Number p_FillValue
      )
    throws Exception
  {
    // TODO Allow multiple time.
    Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
    // Checks the type before getDataType() and fillValueDefault() are called on it.
    Preconditions.checkArgumentNCDataType(p_DataType);
    Preconditions.checkArgumentNCObjectName(p_DataVarName);
    com.google.common.base.Preconditions.checkNotNull(p_LongName, "Long name required.");
    com.google.common.base.Preconditions.checkNotNull(p_Units, "Units required.");
    com.google.common.base.Preconditions.checkNotNull(p_Coordinates, "Coordinates list required.");
    // Only 2 or 3 coordinates are allowed. With 3, the first entry is taken to be time.
    com.google.common.base.Preconditions.checkArgument(p_Coordinates.size() == 2 || p_Coordinates.size() == 3, "Invalid size for coordinates list: " + p_Coordinates.size());

    DataType dataType = p_DataType.getDataType();
    // This is the type's default fill, used only to seed the min and max attributes. The
    // _FillValue attribute comes from p_FillValue instead.
    Number fillValue = p_DataType.fillValueDefault();
    StringBuilder dimensionsStringB = new StringBuilder();

    // Set up dimensions
    if (p_Coordinates.size() == 3)
    { // Time was requested.
      // The time dimension is named after the first coordinate variable, so that variable must
      // share its name with a dimension that already exists.
      dimensionsStringB.append(String.format("%s ", NetcdfUtil.getName(p_Coordinates.get(0))));
    }
    // The data is always laid out over cells, giving "time cells" or just "cells" after the trim.
    dimensionsStringB.append(DimensionNameUG.CELLS.getName());

    // Each of these three must be a key of p_UGVariables. The map from
    // createUnstructuredGridVariables holds all of them.
    String cellMapVarName = NetcdfUtil.getName(p_UGVariables.get(VariableNameUG.CELL_MAP));
    String connectionsVarName = NetcdfUtil.getName(p_UGVariables.get(VariableNameUG.CONNECTIONS));
    String locationsVarName = NetcdfUtil.getName(p_UGVariables.get(VariableNameUG.LOCATIONS));
    StringBuilder coordsAttrValueB = new StringBuilder();

    for (Variable v : p_Coordinates)
    {
      // All coordinate names are joined with one space each, and the trailing space is trimmed
      // below. For example y and x give "y x".
      coordsAttrValueB.append(String.format("%s ", NetcdfUtil.getName(v)));
    }

    Variable dataVar = null;

    synchronized (p_NetcdfFile)
    {
      // Variable names, not Variable objects, go into the mapping, connectivity and positions
      // attributes, so those variables must keep these names in the file.
      dataVar = p_NetcdfFile.addVariable(
          p_DataVarName,
          dataType,
          dimensionsStringB.toString().trim() // dimension string
          );

      // Required attributes

      // 1. "long_name" is required.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("long_name", p_LongName)
          );

      // 2. "units" is required if your data has units.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("units", p_Units)
          );

      // 3. "mapping" is required for a ugrid format and points to a non-data variable on the file.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("mapping", cellMapVarName)
          );

      // 4. "connectivity" is required for a ugrid format and points to a non-data variable on the file.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("connectivity", connectionsVarName)
          );

      // 5. "positions" is required for a ugrid format and points to a non-data variable on the file.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("positions", locationsVarName)
          );

      // 6. "coordinates" is required for having an x and y map for the data. Must be in y,x order.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("coordinates", coordsAttrValueB.toString().trim())
          );

      // Optional attributes

      // 1. Use maximum and minimum attributes for "scaling" a data set to a specific range of values. For example N(0,1).
      NetcdfVarCreator.addMinMaxAttributes(p_NetcdfFile, p_DataVarName, fillValue);

      // 2. Use "_FillValue" for marking invalid data points.
      if (p_FillValue != null)
      {
        // This is written only when a fill value is given. Its Number type decides the attribute
        // type, so it has to match the data type.
        p_NetcdfFile.addVariableAttribute(
            dataVar,
            new Attribute("_FillValue", p_FillValue) // Same type as associated data type.
            );
      }
    }

    return dataVar;
  }


  /**
   * Creates a data variable associated with the given dimensions and grid variables.
   *
   * @param p_NetcdfFile
   * @param p_DataType
   * @param p_DataVarName
   * @param p_LongName
   * @param p_Units
   * @param p_Dimensions The dimensions to which this one is associated. (The order must be time, face,; y, x.)
   * @param p_CellMap This is required.
   * @param p_Connections This is required.
   * @param p_Locations This is required.
   * @param p_Coordinates The variables that form coordinates for this one.
   * @param p_FillValue May be null.
   *
   * @return The data variable.
   * @throws Exception When a problem happens.
   *
   * @see NetcdfDimCreatorUG#createCellsDimension(NetcdfWriter, int)
   */
  @Deprecated // Query the created dimensions and use the other data var createor
  public static Variable createDataVariable(
                                             NetcdfWriter p_NetcdfFile,
                                             NcDataType p_DataType,
                                             String p_DataVarName,
                                             String p_LongName,
                                             String p_Units,
                                             List<Dimension> p_Dimensions,
                                             Variable p_CellMap, // This is required.
                                             Variable p_Connections, // This is required.
                                             Variable p_Locations, // This is required.
                                             List<Variable> p_Coordinates, // TODO Test
                                             Number p_FillValue
      )
    throws Exception
  {
    // TODO Allow multiple time.
    Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
    // Unlike the other createDataVariable, this one does not check the size of the coordinates
    // list.
    Preconditions.checkArgumentNCDataType(p_DataType);
    Preconditions.checkArgumentNCObjectName(p_DataVarName);
    com.google.common.base.Preconditions.checkNotNull(p_LongName);
    com.google.common.base.Preconditions.checkNotNull(p_Units);
    com.google.common.base.Preconditions.checkNotNull(p_Dimensions);
    com.google.common.base.Preconditions.checkNotNull(p_CellMap);
    com.google.common.base.Preconditions.checkNotNull(p_Connections);
    com.google.common.base.Preconditions.checkNotNull(p_Locations);
    com.google.common.base.Preconditions.checkNotNull(p_Coordinates);

    DataType dataType = p_DataType.getDataType();
    StringBuffer buf = new StringBuffer();

    for (Variable v : p_Coordinates)
    {
      buf.append(String.format("%s ", NetcdfUtil.getName(v)));
    }

    String coordsAttrValue = buf.toString().trim();
    Number fillValue = p_DataType.fillValueDefault();
    // The dimension names are joined in list order, so the caller's order becomes the variable's
    // shape.
    String dimensionsString = Joiner.on(" ").join(
        Lists.transform(
            p_Dimensions,
            new Function<Dimension, String>()
            {
              @Override
              public String apply(Dimension p_Dimension)
              {
                return NetcdfUtil.getName(p_Dimension);
              }
            }
            )
        );

    Variable dataVar = null;

    synchronized (p_NetcdfFile)
    {
      // Each dimension named here must already be added to the writer.
      dataVar = p_NetcdfFile.addVariable(
          p_DataVarName,
          dataType,
          dimensionsString
          );

      // Required attributes

      // 1. "long_name" is required.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("long_name", p_LongName)
          );

      // 2. "units" is required if your data has units.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("units", p_Units)
          );

      // 3. "mapping" is required for a ugrid format and points to a non-data variable on the file.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("mapping", NetcdfUtil.getName(p_CellMap))
          );

      // 4. "connectivity" is required for a ugrid format and points to a non-data variable on the file.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("connectivity", NetcdfUtil.getName(p_Connections))
          );

      // 5. "positions" is required for a ugrid format and points to a non-data variable on the file.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("positions", NetcdfUtil.getName(p_Locations))
          );

      // 6. "coordinates" is required for having an x and y map for the data. Must be in y,x order.
      p_NetcdfFile.addVariableAttribute(
          dataVar,
          new Attribute("coordinates", coordsAttrValue)
          );

      // Optional attributes

      // 1. Use maximum and minimum attributes for "scaling" a data set to a specific range of values. For example N(0,1).
      NetcdfVarCreator.addMinMaxAttributes(p_NetcdfFile, p_DataVarName, fillValue);

      // 2. Use "_FillValue" for marking invalid data points.
      if (p_FillValue != null)
      {
        p_NetcdfFile.addVariableAttribute(
            dataVar,
            new Attribute("_FillValue", p_FillValue) // Same type as associated data type.
            );
      }
    }

    return dataVar;
  }


  /**
   * Creates the locations variable.
   *
   * @param p_NetcdfFile
   * @param p_VarName
   *
   * @return The locations variables which is used to associate the X and Y
   *         data variables to this dimension.
   * @throws Exception When a problem happens.
   *
   * @see NetcdfDimCreatorUG#createNodesDimension(NetcdfWriter, int)
   * @see NetcdfDimCreatorUG#createTwoDimension(NetcdfWriter)
   */
  @Deprecated // Query the created dimensions or variables and create this variable
  public static Variable createLocationsVariable(
                                                  NetcdfWriter p_NetcdfFile,
                                                  String p_VarName,
                                                  Dimension p_NodesDimension,
                                                  Dimension p_TwoDimension
      )
    throws Exception
  {
    // Both dimensions must already be added to this writer, because the variable refers to them
    // only by name.
    Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
    Preconditions.checkArgumentNCObjectName(p_VarName);
    Preconditions.checkArgumentNCDimension(p_NodesDimension);
    Preconditions.checkArgumentNCDimension(p_TwoDimension);

    Variable var = null;

    synchronized (p_NetcdfFile)
    {
      // TODO What if the dimensions belong to a different group?
      var = p_NetcdfFile.addVariable(
          p_VarName,
          DataType.INT,
          Joiner.on(" ").join(NetcdfUtil.getName(p_NodesDimension), NetcdfUtil.getName(p_TwoDimension))
          );

      p_NetcdfFile.addVariableAttribute(
          var,
          new Attribute(
              "description",
              "Locations for each node entry two indices, one for use with the x variable and one for use with the y variable. These indices can be used to look up the actual node coordinates within the x and y variables."
              )
          );
    }

    return var;
  }


  /**
   * Creates the unstructured grid variables.
   * <ul>
   * <li>Creates the locations variable.</li>
   * <li>Creates the connections variable.</li>
   * <li>Creates the cell_map variable.</li>
   * </ul>
   *
   * @param p_NetcdfFile
   * @param p_NumCells
   * @param p_NumEdges
   *
   * @return The unstructured grid variables.
   * @throws Exception When a problem happens.
   *
   * @see VariableNameUG
   * @see NetcdfDimCreatorUG#createUnstructuredGridDimensions(NetcdfWriter, int, int)
   */
  public static ImmutableMap<VariableNameUG, Variable> createUnstructuredGridVariables(
                                                                                       NetcdfWriter p_NetcdfFile,
                                                                                       int p_NumCells,
                                                                                       int p_NumEdges
      )
    throws Exception
  {
    // These attribute names are shared by all three variables below.
    final String longName = "long_name";
    final String description = "description";
    final String units = "units";
    final String fillValue = "_FillValue";

    Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
    // Zero or negative counts are rejected before any dimension is added to the writer.
    com.google.common.base.Preconditions.checkArgument(p_NumCells > 0, "Number of cells must be greater than 0.");
    com.google.common.base.Preconditions.checkArgument(p_NumEdges > 0, "Number of edges must be greater than 0.");

    // This adds the dimensions to the writer, so calling this method twice on one writer repeats
    // them.
    ImmutableMap<DimensionNameUG, Dimension> dimensions = NetcdfDimCreatorUG.createUnstructuredGridDimensions(p_NetcdfFile, p_NumCells, p_NumEdges);
    Dimension cellsDim = dimensions.get(DimensionNameUG.CELLS);
    Dimension edgesDim = dimensions.get(DimensionNameUG.EDGES);
    Dimension nodesDim = dimensions.get(DimensionNameUG.NODES);
    Dimension twoDim = dimensions.get(DimensionNameUG.TWO);
    String cellsDimName = NetcdfUtil.getName(cellsDim);
    String edgesDimName = NetcdfUtil.getName(edgesDim);
    String nodesDimName = NetcdfUtil.getName(nodesDim);
    String twoDimName = NetcdfUtil.getName(twoDim);
    Builder<VariableNameUG, Variable> builder = ImmutableMap.builder();
    VariableNameUG varType = null;

    // =========================================================================================
    // Locations
    // =========================================================================================
    varType = VariableNameUG.LOCATIONS;
    Variable locationsVar = null;
    NcDataType intDataType = NcDataType.INT;

    synchronized (p_NetcdfFile)
    {
      // The locations shape is nodes by two, so with 100 cells and 100 edges it is 10000 x 2.
      locationsVar = p_NetcdfFile.addVariable(
          varType.getName(),
          intDataType.getDataType(),
          Joiner.on(" ").join(nodesDimName, twoDimName)
          );

      p_NetcdfFile.addVariableAttribute(
          locationsVar,
          new Attribute(
              longName,
              "locations in x and y variables"
              )
          );
      p_NetcdfFile.addVariableAttribute(
          locationsVar,
          new Attribute(
              description,
              "Locations for each node entry two indices, one for use with the x variable and one for use with the y variable. These indices can be used to look up the actual node coordinates within the x and y variables."
              )
          );
      p_NetcdfFile.addVariableAttribute(
          locationsVar,
          new Attribute(
              units,
              "n/a"
              )
          );
      // The fill value is the INT default, which matches the variable's data type.
      p_NetcdfFile.addVariableAttribute(
          locationsVar,
          new Attribute(
              fillValue,
              intDataType.fillValueDefault()
              )
          );
    }

    // Each variable is put into the map after its lock is released. Any exception before the build
    // leaves the earlier variables on the writer, but no map is returned.
    builder.put(varType, locationsVar);

    // =========================================================================================
    // Connections
    // =========================================================================================
    varType = VariableNameUG.CONNECTIONS;
    Variable connectionsVar = null;

    synchronized (p_NetcdfFile)
    {
      // The connections shape is cells by edges. Each cell row holds one index into locations per
      // edge.
      connectionsVar = p_NetcdfFile.addVariable(
          varType.getName(),
          intDataType.getDataType(),
          Joiner.on(" ").join(cellsDimName, edgesDimName)
          );

      p_NetcdfFile.addVariableAttribute(
          connectionsVar,
          new Attribute(
              longName,
              "indices into the locations variable"
              )
          );
      p_NetcdfFile.addVariableAttribute(
          connectionsVar,
          new Attribute(
              description,
              "Gives, for each cell entry, edges indices into the locations variable."
              )
          );
      p_NetcdfFile.addVariableAttribute(
          connectionsVar,
          new Attribute(
              units,
              "n/a"
              )
          );
      p_NetcdfFile.addVariableAttribute(
          connectionsVar,
          new Attribute(
              fillValue,
              intDataType.fillValueDefault()
              )
          );
    }

    builder.put(varType, connectionsVar);

    // =========================================================================================
    // Cell Map
    // =========================================================================================
    varType = VariableNameUG.CELL_MAP;
    Variable cellMapVar = null;

    synchronized (p_NetcdfFile)
    {
      // The cell map shape is cells by two, holding an (id, index) pair per cell.
      cellMapVar = p_NetcdfFile.addVariable(
          varType.getName(),
          intDataType.getDataType(),
          Joiner.on(" ").join(cellsDimName, twoDimName)
          );

      p_NetcdfFile.addVariableAttribute(
          cellMapVar,
          new Attribute(
              longName,
              "cell id to cell index into the connections variable"
              )
          );
      p_NetcdfFile.addVariableAttribute(
          cellMapVar,
          new Attribute(
              description,
              "Gives each cell entry an (id, index). The index is into the connections variable."
              )
          );
      p_NetcdfFile.addVariableAttribute(
          cellMapVar,
          new Attribute(
              units,
              "n/a"
              )
          );
      p_NetcdfFile.addVariableAttribute(
          cellMapVar,
          new Attribute(
              fillValue,
              intDataType.fillValueDefault()
              )
          );
    }

    builder.put(varType, cellMapVar);

    // The builder fails on duplicate keys. Each VariableNameUG value is put only once, so the
    // build succeeds.
    return builder.build();
  }

}
