package gov.pelvovio.jem.spatial.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkPositionIndex;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellIdentifierUG;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinateType;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Properties;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * {@link UnstructuredGridDataAccess} over a CERP-UG data variable: the variable's "mapping",
 * "connectivity" and "positions" attributes name the cell map (cell ID, connections row), the
 * connections (location indices per cell, padded with the INT fill value) and the locations (an
 * x index and a y index per location). Cells are addressed by {@link DimSpec#cell(int)}, the row
 * of the cell in the cell map; cell IDs are the IDs the cell map gives.
 */
public class UnstructuredGridDataAccessImpl
	extends DataAccessImpl
	implements UnstructuredGridDataAccess
{
	private static final Logger log = Logger.getLogger(UnstructuredGridDataAccessImpl.class);

	// The fields below that determineCoordinateVariables sets have no initializers: it runs inside
	// the super constructor, and an initializer would run afterwards and overwrite them.
	private String m_CellMapVariableName;
	private String m_ConnectionsVariableName;
	private String m_LocationsVariableName;
	private int m_XDimensionIndex;
	private int m_YDimensionIndex;

	private final int m_CellDimensionIndex;
	private final ImmutableList<Integer> m_CellIDs;
	private final ImmutableMap<Integer, Integer> m_CellIDToCellIndex;
	private final ImmutableMap<Integer, Integer> m_CellIDToConnectionIndex;
	private final Envelope m_Extent = new Envelope();
	private final STRtree m_SpatialIndex = new STRtree();
	private final int m_TimeDimensionIndex;
	private final ImmutableList<ImmutableList<Coordinate>> m_Vertices;

	public UnstructuredGridDataAccessImpl(Properties p_Properties)
		throws Exception
	{
		super(p_Properties);

		List<Integer> cellIDs = createCellIDs();
		List<Integer> cellConnections = createCellConnections();
		ImmutableMap.Builder<Integer, Integer> idToIndex = ImmutableMap.builder();
		ImmutableMap.Builder<Integer, Integer> idToConnection = ImmutableMap.builder();
		for (int i = 0; i < cellIDs.size(); ++i)
		{
			idToIndex.put(cellIDs.get(i), i);
			idToConnection.put(cellIDs.get(i), cellConnections.get(i));
		}
		m_CellIDs = ImmutableList.copyOf(cellIDs);
		m_CellIDToCellIndex = idToIndex.build();
		m_CellIDToConnectionIndex = idToConnection.build();

		try (NetcdfDataset nc = openNetcdfDataset())
		{
			Variable dataVariable = getDataVariable(nc);
			setNumCells(NetcdfVarReaderUG.getCellCount(nc));
			setNumEdges(NetcdfVarReaderUG.getEdgeCount(nc));

			// The cell axis of the data variable is the first dimension of the cell map, and the
			// time axis is the dimension named after the time variable.
			String cellDimName = NetcdfUtil.getName(nc.findVariable(getCellMapVariableName()).getDimension(0));
			int cellDimIndex = -1;
			int timeDimIndex = -1;
			int i = 0;
			for (Dimension dim : dataVariable.getDimensions())
			{
				String dimName = NetcdfUtil.getName(dim);
				if (dimName.equals(cellDimName))
				{
					cellDimIndex = i;
				}
				else if (hasTemporalData() && dimName.equals(getTimeVariableName()))
				{
					timeDimIndex = i;
				}
				++i;
			}
			checkState(cellDimIndex >= 0, "Data variable has no cell dimension '%s'.", cellDimName);
			m_CellDimensionIndex = cellDimIndex;
			m_TimeDimensionIndex = timeDimIndex;

			// 002 turns a cell index into its ID and vertices (cell map -> connections ->
			// locations -> x/y values); the vertices of every cell are read once here.
			Function<Integer, Optional<CellIdentifierUG>> cellTransformer = NetcdfVarReaderUG.getCellIndexToCellTransformer(nc, dataVariable);
			ImmutableList.Builder<ImmutableList<Coordinate>> vertices = ImmutableList.builder();
			for (int cellIndex = 0; cellIndex < getNumCells(); ++cellIndex)
			{
				CellIdentifierUG cell = cellTransformer.apply(cellIndex).get();
				ImmutableList<Coordinate> cellVertices = ImmutableList.copyOf(cell.getVertices());
				cellVertices.forEach(m_Extent::expandToInclude);
				vertices.add(cellVertices);
			}
			m_Vertices = vertices.build();
		}

		setCellIDs(Sets.newTreeSet(m_CellIDs));
		buildSpatialIndex();
		m_SpatialIndex.build();
	}

	/**
	 * @return Connections row of each cell, in cell order (cell map column 1).
	 */
	List<Integer> createCellConnections()
		throws Exception
	{
		return readCellMapColumn(1);
	}

	/**
	 * @return ID of each cell, in cell order (cell map column 0).
	 */
	List<Integer> createCellIDs()
		throws Exception
	{
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			int[] ids = (int[]) NetcdfVarReaderUG.getCellIDs(nc, getDataVariable(nc)).get1DJavaArray(DataType.INT.getPrimitiveClassType());
			return Arrays.stream(ids).boxed().collect(Collectors.toList());
		}
	}

	@Override
	protected DataAccessGeometry createGeometry(int p_CellID)
	{
		return new DataAccessGeometryImpl(this, p_CellID);
	}

	@Override
	protected void determineCoordinateVariables()
		throws Exception
	{
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			String dataVariableName = getDataVariableName();
			Variable dataVariable = getDataVariable(nc);

			Variable timeVariable = NetcdfVarReaderUG.getTimeVariable(nc, dataVariableName);
			if (timeVariable != null)
			{
				setTimeVariableName(NetcdfUtil.getName(timeVariable));
			}

			Variable xVariable = checkNotNull(NetcdfVarReaderUG.getXVariable(nc, dataVariableName), "X-Variable could not be found.");
			setXVariableName(NetcdfUtil.getName(xVariable));
			setXVariableUnits(xVariable.getUnitsString());

			Variable yVariable = checkNotNull(NetcdfVarReaderUG.getYVariable(nc, dataVariableName), "Y-Variable could not be found.");
			setYVariableName(NetcdfUtil.getName(yVariable));
			setYVariableUnits(yVariable.getUnitsString());

			setCellMapVariableName(NetcdfUtil.getName(checkNotNull(NetcdfVarReaderUG.getCellMapVariable(nc, dataVariable), "Cell map variable could not be found.")));
			setConnectionsVariableName(NetcdfUtil.getName(checkNotNull(NetcdfVarReaderUG.getConnectionsVariable(nc, dataVariable), "Connections variable could not be found.")));
			setLocationsVariableName(NetcdfUtil.getName(checkNotNull(NetcdfVarReaderUG.getLocationsVariable(nc, dataVariable), "Locations variable could not be found.")));

			// Each locations row holds an x index and a y index; whichever of x and y comes first
			// in the "coordinates" attribute comes first in the row, as 002 reads and writes it.
			boolean xFirst = true;
			for (UGCoordinate coordinate : NetcdfVarReaderUG.getCoordinatesVariableNames(nc, dataVariableName))
			{
				if (coordinate.getType() == UGCoordinateType.X || coordinate.getType() == UGCoordinateType.Y)
				{
					xFirst = coordinate.getType() == UGCoordinateType.X;
					break;
				}
			}
			setXDimensionIndex(xFirst ? 0 : 1);
			setYDimensionIndex(xFirst ? 1 : 0);
		}
	}

	@Override
	public Envelope2D getBoundingEnvelopeLatLon()
	{
		if (internalGetBoundingEnvelopeLatLon() == null)
		{
			internalSetBoundingEnvelopeLatLon(getCRSTransformer().nativeToLonLat(getBoundingEnvelopeNative()));
		}
		return internalGetBoundingEnvelopeLatLon();
	}

	@Override
	public Envelope2D getBoundingEnvelopeNative()
	{
		if (internalGetBoundingEnvelopeNative() == null)
		{
			// The coordinates are cell vertices, so the envelope is their extent without padding.
			internalSetBoundingEnvelopeNative(new Envelope2D(getCRS().getGeotoolsCRS(), m_Extent.getMinX(), m_Extent.getMinY(), m_Extent.getWidth(), m_Extent.getHeight()));
			log.info(internalGetBoundingEnvelopeNative());
		}
		return internalGetBoundingEnvelopeNative();
	}

	@Override
	public int getCellIDForIndex(DimSpec p_Index)
	{
		checkNotNull(p_Index, "Invalid argument.");
		checkArgument(p_Index.getType().equals(getDataAccessType()), "Invalid argument.");
		return m_CellIDs.get(p_Index.cell());
	}

	/**
	 * @return Cell ID to connections row, one entry per cell.
	 */
	Map<Integer, Integer> getCellIDToConnectionIndex()
	{
		return m_CellIDToConnectionIndex;
	}

	@Override
	public String getCellMapVariableName()
	{
		return m_CellMapVariableName;
	}

	@Override
	public Coordinate getCentroid(DimSpec p_Index)
	{
		return Geometries.createPolygon(getLocationsForCell(p_Index)).getCentroid().getCoordinate();
	}

	/**
	 * Gives the first cell, by ID, that contains the coordinate, paired with its centroid; a
	 * coordinate in no cell gives the index -1.
	 */
	@Override
	public CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinate)
	{
		Optional<DataAccessGeometry> cell = newGeometryQuery().forNativeCoordinate(p_Coordinate).execute().findFirst();
		if (cell.isPresent())
		{
			DimSpec index = cell.get().getCellIndex();
			return new CoordinateIndexPair(getCentroid(index), index);
		}
		return new CoordinateIndexPair(p_Coordinate, DimSpec.cell(-1));
	}

	@Override
	public int[] getConnections(DimSpec p_Index)
	{
		int connectionIndex = m_CellIDToConnectionIndex.get(getCellIDForIndex(p_Index));
		return (int[]) readRow(getConnectionsVariableName(), connectionIndex).get1DJavaArray(DataType.INT.getPrimitiveClassType());
	}

	@Override
	public String getConnectionsVariableName()
	{
		return m_ConnectionsVariableName;
	}

	@Override
	public Stream<CoordinateIndexPair> getCoordinateIndexPairs(Geometry p_Geometry, Optional<? extends IProgressMonitor> p_Monitor)
	{
		if (p_Geometry == null)
		{
			return Stream.empty();
		}

		GeometryQuery query = newGeometryQuery().forNativeGeometry(p_Geometry);
		p_Monitor.ifPresent(query::withProgress);
		List<CoordinateIndexPair> pairs = query.execute().map(g -> new CoordinateIndexPair(getCentroid(g.getCellIndex()), g.getCellIndex())).collect(Collectors.toList());
		if (p_Monitor.isPresent() && p_Monitor.get().isCanceled())
		{
			return Stream.empty();
		}
		return pairs.stream();
	}

	@Override
	protected DataAccessGeometry getDataAccessGeometry(DimSpec p_Index)
	{
		checkArgument(Range.closedOpen(0, getNumCells()).contains(p_Index.cell()), "Invalid cell: %s (%s - %s).", p_Index.cell(), 0, getNumCells());
		return createGeometry(getCellIDForIndex(p_Index));
	}

	@Override
	public DataAccessType getDataAccessType()
	{
		return DataAccessType.UNSTRUCTURED_GRID;
	}

	@Override
	public Array getDataArray(int p_DateIndex)
	{
		return getDataArray(p_DateIndex, DimSpec.cell(0), DimSpec.cell(getNumCells()));
	}

	@Override
	public Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size)
	{
		checkNotNull(p_Origin, "Origin required.");
		checkNotNull(p_Size, "Size required.");
		checkArgument(p_Origin.getType().equals(getDataAccessType()), "Origin is invalid spec type.");
		checkArgument(p_Size.getType().equals(getDataAccessType()), "Size is invalid spec type.");

		// Reads a run of cells of one time slice; the time dimension is dropped from the result.
		Array dataArray = readData(p_DateIndex, 1, p_Origin.cell(), p_Size.cell());
		if (dataArray != null && hasTemporalData())
		{
			dataArray = dataArray.reduce(m_TimeDimensionIndex);
		}
		return dataArray;
	}

	@Override
	public Array getDataArray(Range<Integer> p_DateIndexRange, DimSpec p_Origin)
	{
		if (hasTemporalData())
		{
			checkArgument(p_DateIndexRange.lowerEndpoint() >= 0, "Start date index must be >= 0, but it was %s", p_DateIndexRange.lowerEndpoint());
		}
		checkNotNull(p_Origin, "Origin required.");
		checkArgument(p_Origin.getType().equals(getDataAccessType()), "Origin is invalid spec type.");

		// The series of one cell over an inclusive date range, as a 1-D array of tSize values.
		int tSize = p_DateIndexRange.upperEndpoint() - p_DateIndexRange.lowerEndpoint() + 1;
		Array dataArray = readData(p_DateIndexRange.lowerEndpoint(), tSize, p_Origin.cell(), 1);
		if (dataArray != null && hasTemporalData())
		{
			dataArray = dataArray.reshape(new int[] {tSize});
		}
		return dataArray;
	}

	@Override
	public DimSpec getDataDimensions()
	{
		return DimSpec.cell(getNumCells());
	}

	@Override
	protected Stream<DataAccessGeometry> getGeometry()
	{
		return getCellIDs().map(this::createGeometry);
	}

	@Override
	public DimSpec getGridIndexForCellID(int p_CellID)
	{
		Integer cellIndex = m_CellIDToCellIndex.get(p_CellID);
		checkArgument(cellIndex != null, "Invalid cell ID: %s.", p_CellID);
		return DimSpec.cell(cellIndex);
	}

	@Override
	public Integer[] getLocations(int p_LocationIndex)
	{
		int[] pair = (int[]) readRow(getLocationsVariableName(), p_LocationIndex).get1DJavaArray(DataType.INT.getPrimitiveClassType());
		return new Integer[] {pair[0], pair[1]};
	}

	/**
	 * @return A new, mutable list of the cell's vertices in file order; the ring is left open.
	 */
	@Override
	public List<Coordinate> getLocationsForCell(DimSpec p_Index)
	{
		checkArgument(Range.closedOpen(0, getNumCells()).contains(p_Index.cell()), "Invalid cell: %s", p_Index);
		return Lists.newArrayList(m_Vertices.get(p_Index.cell()));
	}

	@Override
	public String getLocationsVariableName()
	{
		return m_LocationsVariableName;
	}

	@Override
	public Number[] getValuesAt(DimSpec p_Index, int p_DateIndex, int p_NumSteps, IProgressMonitor p_Monitor)
	{
		// Reads p_NumSteps consecutive time steps at one cell, starting at the file time index
		// that the date index list holds at p_DateIndex. A failure gives p_NumSteps nulls.
		try
		{
			checkArgument(Range.closedOpen(0, getNumCells()).contains(p_Index.cell()), "Invalid cell: %s (%s - %s).", p_Index.cell(), 0, getNumCells());
			int origin = 0;
			if (hasTemporalData())
			{
				checkArgument(p_DateIndex >= 0 && p_DateIndex < getDateIndexList().size(), "Invalid start date index: %s (%s - %s).", p_DateIndex, 0, getDateIndexList().size());
				checkArgument(p_NumSteps > 0 && p_DateIndex + p_NumSteps <= getDateIndexList().size(), "Invalid number of days to fetch: %s.", p_NumSteps);
				origin = getDateIndexList().get(p_DateIndex);
			}

			Array valuesArray = readData(origin, p_NumSteps, p_Index.cell(), 1);
			if (valuesArray != null)
			{
				Number[] values = new Number[(int) valuesArray.getSize()];
				for (int i = 0; i < values.length; ++i)
				{
					values[i] = (Number) valuesArray.getObject(i);
				}
				return values;
			}
		}
		catch (Throwable t)
		{
			log.warn("Returning null array: " + t.getMessage());
		}
		return new Number[p_NumSteps];
	}

	@Override
	public Number[] getValuesAt(List<DimSpec> p_Indices, int p_DateIndex, int p_NumSteps, ValueAggregationMethod p_ValueCalculationMethod, IProgressMonitor p_Monitor)
	{
		checkNotNull(p_ValueCalculationMethod, "Calculation method must be provided.");
		checkElementIndex(p_DateIndex, getDateIndexList().size(), "Invalid date index.");
		checkArgument(p_NumSteps >= 0, "Number of steps provided is invalid: %s.", p_NumSteps);
		checkPositionIndex(p_DateIndex + p_NumSteps, getDateIndexList().size(), "Invalid date size.");

		// As for structured grids: one location gives its raw values; several are aggregated per
		// time step, with negative indices and a cancelled monitor giving rows of missing values.
		if (p_Indices.size() == 1)
		{
			return getValuesAt(p_Indices.get(0), p_DateIndex, p_NumSteps, p_Monitor);
		}

		SubMonitor subMonitor = SubMonitor.convert(p_Monitor, p_Indices.size() + 1);
		List<Number[]> rows = Lists.newArrayList();
		for (DimSpec index : p_Indices)
		{
			if (index.cell() >= 0 && !subMonitor.isCanceled())
			{
				rows.add(getValuesAt(index, p_DateIndex, p_NumSteps, subMonitor.newChild(1)));
			}
			else
			{
				rows.add(new Number[p_NumSteps]);
			}
		}

		Number[] timeStepValues = new Number[p_NumSteps];
		for (int timeStep = 0; timeStep < p_NumSteps; ++timeStep)
		{
			final int _timeStep = timeStep;
			List<Number> locations = Lists.transform(rows, row -> row[_timeStep]);
			timeStepValues[timeStep] = p_ValueCalculationMethod.calculate(locations, v -> !isMissingValue(v));
		}
		return timeStepValues;
	}

	/**
	 * @return Position of the x index within each locations row.
	 */
	public int getXDimensionIndex()
	{
		return m_XDimensionIndex;
	}

	/**
	 * @return Position of the y index within each locations row.
	 */
	public int getYDimensionIndex()
	{
		return m_YDimensionIndex;
	}

	@Override
	public boolean isNativeIndexReversed()
	{
		// A cell index has a single dimension, so there is nothing to reverse.
		return false;
	}

	@Override
	public GeometryQuery newGeometryQuery()
	{
		return new GeometryQueryImpl()
		{
			@Override
			public Stream<DataAccessGeometry> execute()
			{
				if (isUnbounded())
				{
					return UnstructuredGridDataAccessImpl.this.getGeometry();
				}

				List<DataAccessGeometry> results = Lists.newArrayList();
				for (DimSpec index : getIndices())
				{
					if (isCancelled())
					{
						return Stream.empty();
					}
					results.add(getDataAccessGeometry(index));
				}

				Optional<Geometry> queryGeometryOpt = getQueryGeometry();
				if (queryGeometryOpt.isPresent())
				{
					// Candidates come from the spatial index by envelope; the cells that really
					// intersect follow in cell ID order. Multipoints are split so that each point
					// asks the index for its own neighbourhood only.
					SortedMap<Integer, DataAccessGeometry> found = Maps.newTreeMap();
					for (Geometry geometry : Geometries.split(queryGeometryOpt.get(), EnumSet.of(GeometryType.MULTIPOINT)))
					{
						for (Object candidate : m_SpatialIndex.query(geometry.getEnvelopeInternal()))
						{
							if (isCancelled())
							{
								return Stream.empty();
							}
							DataAccessGeometry cell = (DataAccessGeometry) candidate;
							if (!found.containsKey(cell.getCellID()) && geometry.intersects(cell.getGeometry()))
							{
								found.put(cell.getCellID(), cell);
							}
						}
					}
					results.addAll(found.values());
				}
				return results.stream();
			}
		};
	}

	/**
	 * Reads the data variable over a time span and a run of cells; other dimensions give their
	 * first entry. Returns null after logging a failure.
	 */
	private Array readData(int p_TimeOrigin, int p_TimeSize, int p_CellOrigin, int p_CellSize)
	{
		int[] origin = null;
		int[] size = null;
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			origin = new int[getDataVariable(nc).getRank()];
			size = new int[origin.length];
			Arrays.fill(size, 1);
			if (hasTemporalData())
			{
				origin[m_TimeDimensionIndex] = p_TimeOrigin;
				size[m_TimeDimensionIndex] = p_TimeSize;
			}
			origin[m_CellDimensionIndex] = p_CellOrigin;
			size[m_CellDimensionIndex] = p_CellSize;
			return NetcdfVarReader.readData(nc, getDataVariableName(), origin, size);
		}
		catch (Throwable t)
		{
			log.error(MoreObjects.toStringHelper("Unable to read data from dataset.")
					.add("dataAccess", this)
					.add("origin", Arrays.toString(origin))
					.add("size", Arrays.toString(size))
					.toString(), t);
		}
		return null;
	}

	private List<Integer> readCellMapColumn(int p_Column)
		throws Exception
	{
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			Variable cellMap = nc.findVariable(getCellMapVariableName());
			int[] column = (int[]) NetcdfVarReader.readData(nc, getCellMapVariableName(), new int[] {0, p_Column}, new int[] {cellMap.getShape(0), 1}).get1DJavaArray(DataType.INT.getPrimitiveClassType());
			return Arrays.stream(column).boxed().collect(Collectors.toList());
		}
	}

	/**
	 * Reads one row of a 2-D int variable (connections or locations).
	 */
	private Array readRow(String p_VariableName, int p_Row)
	{
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			Variable variable = nc.findVariable(p_VariableName);
			return NetcdfVarReader.readData(nc, p_VariableName, new int[] {p_Row, 0}, new int[] {1, variable.getShape(1)});
		}
		catch (Exception e)
		{
			throw new IllegalStateException(String.format("Unable to read row %s of %s.", p_Row, p_VariableName), e);
		}
	}

	public void setCellMapVariableName(String p_Name)
	{
		m_CellMapVariableName = p_Name;
	}

	public void setConnectionsVariableName(String p_Name)
	{
		m_ConnectionsVariableName = p_Name;
	}

	public void setLocationsVariableName(String p_Name)
	{
		m_LocationsVariableName = p_Name;
	}

	public void setXDimensionIndex(int p_Index)
	{
		m_XDimensionIndex = p_Index;
	}

	public void setYDimensionIndex(int p_Index)
	{
		m_YDimensionIndex = p_Index;
	}

	@Override
	protected void spatialIndexInsert(DataAccessGeometry p_Geometry)
	{
		m_SpatialIndex.insert(p_Geometry.getEnvelope(), p_Geometry);
	}
}
