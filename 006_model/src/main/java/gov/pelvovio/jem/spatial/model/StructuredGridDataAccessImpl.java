/*
 * Gives grid-indexed access to one NetCDF data variable laid out on a regular X/Y grid, with an
 * optional time axis. Each call opens the dataset, builds an origin/size window over the
 * variable's dimensions, reads it, then trims the time axis and flips rows when Y ascends. Cells
 * are numbered row by row from 1, and `getCellIDForIndex` and `getGridIndexForCellID` convert
 * between IDs and (x, y) indices. Cell size, half size and both bounding envelopes are computed on
 * first use and cached, and the cached half size is what the envelope and corner methods read.
 */
package gov.pelvovio.jem.spatial.model;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkPositionIndex;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Properties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

public class StructuredGridDataAccessImpl
	extends DataAccessImpl
	implements StructuredGridDataAccess
{
	private static final Logger log = Logger.getLogger(StructuredGridDataAccessImpl.class);

	/**
	 * Logs the calling frame's source position and method with the task message, printing
	 * "unknown" for negative work, then wraps the monitor in a `SubMonitor` with that much work.
	 */
	private static SubMonitor beginTaskSubMonitor(IProgressMonitor p_Monitor, String p_Message, int p_Work)
	{
		StackTraceElement ste = new Exception().getStackTrace()[1];
		Logger.getRootLogger().info(String.format("(%s:%s) [%s] (%s units) -> %s", ste.getFileName(), ste.getLineNumber(), ste.getMethodName(), p_Work < 0 ? "unknown" : String.valueOf(p_Work), p_Message));

		SubMonitor subMonitor = SubMonitor.convert(p_Monitor, p_Message, p_Work);
		return subMonitor;
	}

	/**
	 * Cell IDs start at 1 and cell indices at 0, so ID 1 maps to index 0.
	 */
	private static int getCellIndex(int p_CellID)
	{
		return p_CellID - 1;
	}

	/**
	 * Filled lazily by `getCellSize`, together with `m_CellSizeHalf`; null until then.
	 */
	private Coordinate m_CellSize;
	private Coordinate m_CellSizeHalf;
	/**
	 * Positions of the time, X and Y axes within the data variable's dimension list; each stays 0
	 * unless a dimension name matches.
	 */
	private int m_TimeDimensionIndex;
	/**
	 * Copies of the X and Y coordinates as primitive doubles, used for nearest-index lookups and
	 * for the row width in cell ID arithmetic.
	 */
	private final double[] m_XCoordinatesAsDouble;
	private int m_XDimensionIndex;
	private final double[] m_YCoordinatesAsDouble;
	private int m_YDimensionIndex;

	public StructuredGridDataAccessImpl(Properties p_Properties)
		throws Exception
	{
		super(p_Properties);

		try (NetcdfDataset nc = openNetcdfDataset())
		{
			// Total cell count is the product of the two axis lengths, e.g. 3 X values by 4 Y
			// values gives 12 cells.
			setNumCells((int) (getXVariable(nc).getSize() * getYVariable(nc).getSize()));
		}

		// IDs form the closed run 1..numCells, kept sorted, so 12 cells give IDs 1 through 12.
		setCellIDs(Sets.newTreeSet(ContiguousSet.create(Range.closed(1, getNumCells()), DiscreteDomain.integers())));
		// Every grid cell is a rectangle, hence four edges.
		setNumEdges(4);

		// Converted once here so later lookups avoid unboxing each `Number`.
		m_XCoordinatesAsDouble = new double[getXCoordinates().size()];
		int index = 0;
		for (Number x : getXCoordinates())
		{
			m_XCoordinatesAsDouble[index++] = x.doubleValue();
		}
		m_YCoordinatesAsDouble = new double[getYCoordinates().size()];
		index = 0;
		for (Number y : getYCoordinates())
		{
			m_YCoordinatesAsDouble[index++] = y.doubleValue();
		}
	}

	@Override
	protected DataAccessGeometry createGeometry(int p_CellID)
	{
		return new DataAccessGeometryImpl(this, p_CellID);
	}

	@Override
	protected void determineCoordinateVariables()
		throws IOException
	{
		// A time variable is optional, but X and Y are required, and `checkNotNull` throws
		// `NullPointerException` with the given message when either is absent.
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			Variable timeVariable = NetcdfVarReader.getTimeVariable(nc, getDataVariableName());
			if (timeVariable != null)
			{
				setTimeVariableName(NetcdfUtil.getName(timeVariable));
				log.info("Time variable: " + NetcdfUtil.getName(timeVariable) + " Dimension: " + timeVariable.getSize());
			}

			Variable xVariable = NetcdfVarReader.getXVariable(nc, getDataVariableName());
			checkNotNull(xVariable, "X-Variable could not be found.");
			setXVariableName(NetcdfUtil.getName(xVariable));
			setXVariableUnits(xVariable.getUnitsString());

			Variable yVariable = NetcdfVarReader.getYVariable(nc, getDataVariableName());
			checkNotNull(yVariable, "Y-Variable could not be found.");
			setYVariableName(NetcdfUtil.getName(yVariable));
			setYVariableUnits(yVariable.getUnitsString());

			// Matches each dimension name of the data variable against the coordinate variable
			// names to record axis positions, e.g. dimensions (time, lat, lon) give time 0, Y 1, X
			// 2 when lat and lon are the Y and X variables.
			int i = 0;
			for (Dimension dim : getDataVariable(nc).getDimensions())
			{
				String dimName = NetcdfUtil.getName(dim);

				if (timeVariable != null && NetcdfUtil.getName(timeVariable).equals(dimName))
				{
					m_TimeDimensionIndex = i;
				}
				if (getXVariableName() != null && getXVariableName().equals(dimName))
				{
					m_XDimensionIndex = i;
				}
				if (getYVariableName() != null && getYVariableName().equals(dimName))
				{
					m_YDimensionIndex = i;
				}
				++i;
			}
		}
	}

	@Override
	public Envelope2D getBoundingEnvelopeLatLon()
	{
		// Computed once from the native envelope through the CRS transformer, then served from the
		// cache.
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
			// `getCellSize()` here is needed for more than logging: it fills `m_CellSizeHalf`,
			// which the extent arithmetic below reads.
			log.info("Cell sizes: " + getCellSize());

			DoubleSummaryStatistics summaryStatisticsX = getXCoordinates().stream().mapToDouble(Number::doubleValue).summaryStatistics();
			DoubleSummaryStatistics summaryStatisticsY = getYCoordinates().stream().mapToDouble(Number::doubleValue).summaryStatistics();

			// The envelope runs from the outer edge of the first cell to the outer edge of the
			// last, since coordinates are cell centres; e.g. X from 10 to 30 with cell size 10
			// gives left 5 and width 30 - 5 + 5 = 30.
			double leftExtent = summaryStatisticsX.getMin() - m_CellSizeHalf.x;
			double extentWidth = summaryStatisticsX.getMax() - leftExtent + m_CellSizeHalf.x;
			double bottomExtent = summaryStatisticsY.getMin() - m_CellSizeHalf.y;
			double extentHeight = summaryStatisticsY.getMax() - bottomExtent + m_CellSizeHalf.y;

			internalSetBoundingEnvelopeNative(new Envelope2D(getCRS().getGeotoolsCRS(), leftExtent, bottomExtent, extentWidth, extentHeight));
			log.info(internalGetBoundingEnvelopeNative());
		}
		return internalGetBoundingEnvelopeNative();
	}

	@Override
	public int getCellIDForIndex(DimSpec p_Index)
	{
		checkNotNull(p_Index, "Invalid argument.");
		checkArgument(p_Index.getType().equals(getDataAccessType()), "Invalid argument.");
		// Row-major numbering from 1: with 3 columns, index (2, 1) gives 1 * 3 + 2 + 1 = 6.
		return p_Index.y() * m_XCoordinatesAsDouble.length + p_Index.x() + 1;
	}

	@Override
	public Coordinate getCellSize()
	{
		// Cell size is the spacing between the first two coordinates on each axis; an axis with
		// one value borrows the other axis's size, and a single-point grid uses 1.0 for both. For
		// example, X of [0, 2, 4] and a single Y give 2 by 2. With no coordinates on either axis
		// it throws.
		if (m_CellSize == null)
		{
			m_CellSize = new Coordinate();
			m_CellSizeHalf = new Coordinate();

			int numXs = getXCoordinates().size();
			int numYs = getYCoordinates().size();

			if (numXs > 1 || numYs > 1)
			{
				if (numXs > 1)
				{
					m_CellSize.x = Math.abs(getXCoordinates().get(0).doubleValue() - getXCoordinates().get(1).doubleValue());
				}
				if (numYs > 1)
				{
					m_CellSize.y = Math.abs(getYCoordinates().get(0).doubleValue() - getYCoordinates().get(1).doubleValue());
				}
				if (numXs == 1)
				{
					m_CellSize.x = m_CellSize.y;
				}
				if (numYs == 1)
				{
					m_CellSize.y = m_CellSize.x;
				}
			}
			else if (numXs == 1 && numYs == 1)
			{
				m_CellSize.x = 1.0;
				m_CellSize.y = 1.0;
			}
			else
			{
				throw new IllegalArgumentException("The dimensions of the dataset are such that the cell size cannot be determined.");
			}

			m_CellSizeHalf.x = m_CellSize.x / 2;
			m_CellSizeHalf.y = m_CellSize.y / 2;
		}
		return m_CellSize;
	}

	@Override
	public CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_Coordinate)
	{
		// Holds the same lock as the read in `getValuesAt`, so those two dataset accesses do not
		// overlap on one instance.
		synchronized(this)
		{
			try (NetcdfDataset nc = openNetcdfDataset())
			{
				CoordinateIndexPair pair = StructuredGrids.getClosestCoordinate(nc, getDataVariableName(), p_Coordinate);
				// The file's row is mirrored so that, with ascending Y, rows count from the top.
				if (hasYCoordsAscending() && pair.hasValidIndices())
				{
					pair.setIndex(DimSpec.xy(pair.getIndex().x(), getYCoordinates().size() - 1 - pair.getIndex().y()));
				}
				return pair;
			}
			catch (Exception e)
			{
				// On any failure the error is logged and the fallback below returns the input
				// coordinate with indices (-1, -1).
				String message = String.format("Unable to determine closest coordinates and indices");
				log.error(message, e);
			}
		}
		return new CoordinateIndexPair(p_Coordinate, DimSpec.xy(-1, -1));
	}

	@Override
	public int getCoordinateIndex(double p_Value, Dim p_Dim)
	{
		switch (p_Dim)
		{
			// Nearest-index lookup is delegated to `StructuredGrids` on the cached double arrays;
			// any other axis value throws `IllegalArgumentException`.
			case X : return StructuredGrids.getCoordinateIndex(m_XCoordinatesAsDouble, p_Value);
			case Y : return StructuredGrids.getCoordinateIndex(m_YCoordinatesAsDouble, p_Value);
		}

		throw new IllegalArgumentException(String.format("Invalid axis: %s.", p_Dim));
	}

	@Override
	public Stream<CoordinateIndexPair> getCoordinateIndexPairs(Geometry p_Geometry, Optional<? extends IProgressMonitor> p_Monitor)
	{
		// A null geometry, or a monitor cancelled during the intersection, yields an empty stream
		// instead of partial results.
		if (p_Geometry == null)
		{
			return Stream.empty();
		}

		SubMonitor subMonitor = SubMonitor.convert(p_Monitor.orElse(null), String.format("for %s", p_Geometry.getGeometryType()), 1);

		Collection<CoordinateIndexPair> coordinateIndexPairs = StructuredGrids.getIntersectedCoordinateIndexPairs(this, p_Geometry, subMonitor.newChild(1));
		if (subMonitor.isCanceled())
		{
			return Stream.empty();
		}

		return coordinateIndexPairs.stream();
	}

	@Override
	protected DataAccessGeometry getDataAccessGeometry(DimSpec p_Origin)
	{
		int xOrigin = p_Origin.x();
		// Both origins must lie in [0, axis length), otherwise `IllegalArgumentException` is
		// thrown before an ID is built.
		checkArgument(Range.closedOpen(0, getXCoordinates().size()).contains(xOrigin), "Invalid x origin: %s (%s - %s).", xOrigin, 0, getXCoordinates().size());

		int yOrigin = p_Origin.y();
		checkArgument(Range.closedOpen(0, getYCoordinates().size()).contains(yOrigin), "Invalid y origin: %s (%s - %s).", yOrigin, 0, getYCoordinates().size());

		int cellID = getCellIDForIndex(DimSpec.xy(xOrigin, yOrigin));

		return createGeometry(cellID);
	}

	@Override
	public DataAccessType getDataAccessType()
	{
		return DataAccessType.STRUCTURED_GRID;
	}

	@Override
	public Array getDataArray(int p_DateIndex)
	{
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			ucar.ma2.Array dataArray = null;

			final int xSize = (int) getXVariable(nc).getSize();
			final int ySize = (int) getYVariable(nc).getSize();

			// `getShape` supplies arrays of the right rank; every origin is reset to 0 and the
			// size keeps the full extent except on the time axis, where only the requested step is
			// read.
			int[] origin = getDataVariable(nc).getShape();
			int[] size = getDataVariable(nc).getShape();

			for (int i = 0; i < origin.length; ++i)
			{
				origin[i] = 0;
				if (hasTemporalData() && i == getTimeDimensionIndex())
				{
					origin[i] = p_DateIndex;
					size[i] = 1;
				}
				else if (i == getXDimensionIndex())
				{
					size[i] = xSize;
				}
				else if (i == getYDimensionIndex())
				{
					size[i] = ySize;
				}
			}

			try
			{
				dataArray = NetcdfVarReader.readData(nc, getDataVariableName(), origin, size);
			}
			catch (Throwable t)
			{
				log.error(MoreObjects.toStringHelper("Unable to read data from dataset.")
						.add("dataAccess", this)
						.add("origin", Arrays.toString(origin))
						.add("size", Arrays.toString(size))
						.toString(), t);
				// Rethrown here so the outer handler also logs, after which the method returns
				// null instead of throwing.
				throw t;
			}

			if (hasTemporalData())
			{
				// The time axis has length 1 after the read, so `reduce` drops it and leaves the
				// X/Y array.
				dataArray = dataArray.reduce(getTimeDimensionIndex());
			}

			if (hasYCoordsAscending())
			{
				// After the time axis is removed, the Y axis sits at position 0 if it preceded X
				// in the variable, otherwise at 1; flipping it puts the highest Y row first.
				dataArray = dataArray.flip(getYDimensionIndex() < getXDimensionIndex() ? 0 : 1);
			}

			return dataArray;
		}
		catch (Throwable t)
		{
			log.error(MoreObjects.toStringHelper("An error occurred while reading time-slice.")
					.add("dataAccess", this)
					.toString(), t);
		}
		return null;
	}

	@Override
	public Array getDataArray(int p_DateIndex, DimSpec p_Origin, DimSpec p_Size)
	{
		checkNotNull(p_Origin, "Origin required.");
		checkNotNull(p_Size, "Size required.");
		checkArgument(p_Origin.getType().equals(getDataAccessType()), "Origin is invalid spec type.");
		checkArgument(p_Size.getType().equals(getDataAccessType()), "Size is invalid spec type.");

		try (NetcdfDataset nc = openNetcdfDataset())
		{
			ucar.ma2.Array dataArray = null;

			final int xSize = p_Size.x();
			final int ySize = p_Size.y();

			int[] origin = getDataVariable(nc).getShape();
			int[] size = getDataVariable(nc).getShape();

			for (int i = 0; i < origin.length; ++i)
			{
				origin[i] = 0;
				if (hasTemporalData() && i == getTimeDimensionIndex())
				{
					origin[i] = p_DateIndex;
					size[i] = 1;
				}
				else if (i == getXDimensionIndex())
				{
					origin[i] = p_Origin.x();
					size[i] = xSize;
				}
				else if (i == getYDimensionIndex())
				{
					origin[i] = p_Origin.y();
					size[i] = ySize;
					if (hasYCoordsAscending())
					{
						// Origin rows count from the top, so with ascending Y the window is
						// mirrored into file rows: with 10 rows, origin 2 and height 3, the file
						// origin is 10 - 3 - 2 = 5, covering file rows 5 to 7, which the flip
						// below returns top row first.
						origin[i] = getDataVariable(nc).getShape()[i] - ySize - origin[i];
					}
				}
			}

			try
			{
				dataArray = NetcdfVarReader.readData(nc, getDataVariableName(), origin, size);
				if (hasTemporalData())
				{
					dataArray = dataArray.reduce(getTimeDimensionIndex());
				}

				if (hasYCoordsAscending())
				{
					dataArray = dataArray.flip(getYDimensionIndex() < getXDimensionIndex() ? 0 : 1);
				}
			}
			catch (Throwable t)
			{
				log.error(MoreObjects.toStringHelper("Unable to read data from dataset.")
						.add("dataAccess", this)
						.add("origin", Arrays.toString(origin))
						.add("size", Arrays.toString(size))
						.toString(), t);
				throw t;
			}

			return dataArray;
		}
		catch (Throwable t)
		{
			log.error(MoreObjects.toStringHelper("An error occurred while reading subset.")
					.add("dataAccess", this)
					.toString(), t);
		}
		return null;
	}

	@Override
	public Array getDataArray(Range<Integer> p_DateIndexRange, DimSpec p_Origin)
	{
		// The start of the date range is validated only when a time axis exists; without one the
		// range has no effect on the window.
		if (hasTemporalData())
		{
			checkArgument(p_DateIndexRange.lowerEndpoint() >= 0, "Start date index must be >= 0, but it was %s", p_DateIndexRange.lowerEndpoint());
		}

		checkNotNull(p_Origin, "Origin required.");
		checkArgument(p_Origin.getType().equals(getDataAccessType()), "Origin is invalid spec type.");

		// Reads the series for a single cell across an inclusive date range. For example, range
		// [3, 7] gives tSize 5 starting at time index 3. With ascending Y the row is mirrored into
		// file order, as in the windowed read.
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			ucar.ma2.Array dataArray = null;

			final int xSize = 1;
			final int ySize = 1;
			final int tSize = p_DateIndexRange.upperEndpoint() - p_DateIndexRange.lowerEndpoint() + 1;

			int[] origin = getDataVariable(nc).getShape();
			int[] size = getDataVariable(nc).getShape();

			for (int i = 0; i < origin.length; ++i)
			{
				origin[i] = 0;
				if (hasTemporalData() && i == getTimeDimensionIndex())
				{
					origin[i] = p_DateIndexRange.lowerEndpoint();
					size[i] = tSize;
				}
				else if (i == getXDimensionIndex())
				{
					origin[i] = p_Origin.x();
					size[i] = xSize;
				}
				else if (i == getYDimensionIndex())
				{
					origin[i] = hasYCoordsAscending() ? getYCoordinates().size() - 1 - p_Origin.y() : p_Origin.y();
					size[i] = ySize;
				}
			}

			try
			{
				dataArray = NetcdfVarReader.readData(nc, getDataVariableName(), origin, size);
				if (hasTemporalData())
				{
					// The single-cell read keeps size-1 X and Y axes, so reshaping to `{tSize}`
					// gives a plain time series.
					dataArray = dataArray.reshape(new int[] {tSize});
				}
			}
			catch (Throwable t)
			{
				log.error(MoreObjects.toStringHelper("Unable to read data from dataset.")
						.add("dataAccess", this)
						.add("origin", Arrays.toString(origin))
						.add("size", Arrays.toString(size))
						.toString(), t);
				throw t;
			}

			return dataArray;
		}
		catch (Throwable t)
		{
			log.error(MoreObjects.toStringHelper("An error occurred while reading subset.")
					.add("dataAccess", this)
					.toString(), t);
		}
		return null;
	}

	@Override
	public DimSpec getDataDimensions()
	{
		// Grid size as (columns, rows), taken from the coordinate list lengths.
		return DimSpec.xy(getXCoordinates().size(), getYCoordinates().size());
	}

	@Override
	protected Stream<DataAccessGeometry> getGeometry()
	{
		// One geometry per cell ID, built on demand by `createGeometry`.
		return getCellIDs().map(this::createGeometry);
	}

	@Override
	public DimSpec getGridIndexForCellID(int p_CellID)
	{
		// Inverse of `getCellIDForIndex`: with 3 columns, ID 6 gives index 5, so x = 5 % 3 = 2 and
		// y = 5 / 3 = 1.
		int cellIndex = getCellIndex(p_CellID);

		checkArgument(Range.closedOpen(0, getNumCells()).contains(cellIndex), "Invalid cell index: %s (%s - %s).", cellIndex, 0, getNumCells());

		int xIndex = cellIndex % m_XCoordinatesAsDouble.length;
		int yIndex = cellIndex / m_XCoordinatesAsDouble.length;

		return DimSpec.xy(xIndex, yIndex);
	}

	@Override
	public List<Coordinate> getLocationsForCell(DimSpec p_CellIndex)
	{
		// Validation checks only that the derived cell ID lies in 1..numCells.
		checkArgument(Range.closed(1, getNumCells()).contains(getCellIDForIndex(p_CellIndex)), "Invalid cell: %s", p_CellIndex);

		int xIndex = p_CellIndex.x();
		int yIndex = p_CellIndex.y();

		Double xCtr = getXCoordinates().get(xIndex).doubleValue();
		Double yCtr = getYCoordinates().get(yIndex).doubleValue();

		// Ensures `m_CellSizeHalf` is set before corners are offset from the cell centre.
		if (m_CellSize == null)
		{
			getCellSize();
		}

		// Corners run top-left, top-right, bottom-right, bottom-left; centre (10, 20) with cell
		// size 2 by 2 gives (9, 21), (11, 21), (11, 19), (9, 19).
		List<Coordinate> locations = Lists.newArrayList(new Coordinate(xCtr - m_CellSizeHalf.x, yCtr + m_CellSizeHalf.y),
				new Coordinate(xCtr + m_CellSizeHalf.x, yCtr + m_CellSizeHalf.y),
				new Coordinate(xCtr + m_CellSizeHalf.x,  yCtr - m_CellSizeHalf.y),
				new Coordinate(xCtr - m_CellSizeHalf.x, yCtr - m_CellSizeHalf.y));

		return locations;
	}

	@Override
	public int getTimeDimensionIndex()
	{
		return m_TimeDimensionIndex;
	}

	@Override
	public Number[] getValuesAt(DimSpec p_Index, int p_DateIndex, int p_NumSteps, IProgressMonitor p_Monitor)
	{
		try (NetcdfDataset nc = openNetcdfDataset())
		{
			// These checks throw inside the try, so an out-of-range index is logged as a warning
			// and yields the null-filled fallback array instead of an exception.
			checkArgument(Range.closedOpen(0, getXCoordinates().size()).contains(p_Index.x()), "Invalid horizontal index: %s (%s - %s).", p_Index.x(), 0, getXCoordinates().size());
			checkArgument(Range.closedOpen(0, getYCoordinates().size()).contains(p_Index.y()), "Invalid vertical index: %s (%s - %s).", p_Index.y(), 0, getYCoordinates().size());

			Array valuesArray = null;

			int[] origin = getDataVariable(nc).getShape();
			int[] size = getDataVariable(nc).getShape();
			for (int i = 0; i < origin.length; ++i)
			{
				origin[i] = 0;
				// Every axis defaults to one element at 0, so any dimension other than time, X or
				// Y contributes only its first slice.
				size[i] = 1;
				if (hasTemporalData() && i == getTimeDimensionIndex())
				{
					// `p_DateIndex` indexes the date index list, and the stored value becomes the
					// file's time origin; `p_NumSteps` must be positive and stay within the list.
					checkArgument(p_DateIndex >= 0 && p_DateIndex < getDateIndexList().size(), "Invalid start date index: %s (%s - %s).", p_DateIndex, 0, getDateIndexList().size());
					checkArgument(p_NumSteps > 0 && p_DateIndex + p_NumSteps <= getDateIndexList().size(), "Invalid number of days to fetch: %s.", p_NumSteps);
					origin[i] = getDateIndexList().get(p_DateIndex);
					size[i] = p_NumSteps;
				}
				else if (i == m_XDimensionIndex)
				{
					origin[i] = p_Index.x();
					size[i] = 1;
				}
				else if (i == m_YDimensionIndex)
				{
					// Row indices count from the top, so with ascending Y they are mirrored into
					// file order, as in the windowed read.
					origin[i] = hasYCoordsAscending() ? getYCoordinates().size() - 1 - p_Index.y() : p_Index.y();
					size[i] = 1;
				}
			}

			// Shares the instance lock with `getClosestCoordsAndIndices`.
			synchronized(this)
			{
				try
				{
					valuesArray = NetcdfVarReader.readData(nc, getDataVariableName(), origin, size);
				}
				catch (Throwable t)
				{
					log.error(MoreObjects.toStringHelper("Unable to read data from dataset.")
							.add("dataAccess", this)
							.add("origin", Arrays.toString(origin))
							.add("size", Arrays.toString(size))
							.toString(), t);
				}
			}

			// A failed read leaves `valuesArray` null, and the caller gets `p_NumSteps` null
			// entries.
			if (valuesArray == null)
			{
				return new Number[p_NumSteps];
			}

			// Element count follows the read size, which is `p_NumSteps` with a time axis and 1
			// without.
			Number[] values = new Number[(int) valuesArray.getSize()];
			for (int i = 0; i < values.length; ++i)
			{
				values[i] = (Number) valuesArray.getObject(i);
			}
			return values;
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

		// Date index must lie in [0, list size), steps must be non-negative, and index plus steps
		// may equal but not exceed the list size.
		checkElementIndex(p_DateIndex, getDateIndexList().size(), "Invalid date index.");
		checkArgument(p_NumSteps >= 0, "Number of steps provided is invalid: %s.", p_NumSteps);
		checkPositionIndex(p_DateIndex + p_NumSteps, getDateIndexList().size(), "Invalid date size.");

		Number[] timeStepValues = null;

		Number[][] tmpValues = new Number[p_Indices.size()][];

		// A single location is returned directly, without the aggregation step.
		if (p_Indices.size() == 1)
		{
			return getValuesAt(p_Indices.get(0), p_DateIndex,  p_NumSteps, p_Monitor);
		}

		int location = 0;

		// One unit of work per location plus one spare.
		SubMonitor subMonitor = SubMonitor.convert(p_Monitor, tmpValues.length + 1);
		for (DimSpec index : p_Indices)
		{
			// Negative indices, or a cancelled monitor, give a row of `p_NumSteps` nulls for that
			// location so positions stay aligned.
			if (index.x() >= 0 && index.y() >= 0 && !subMonitor.isCanceled())
			{
				tmpValues[location++] = getValuesAt(index, p_DateIndex, p_NumSteps, subMonitor.newChild(1));
			}
			else
			{
				tmpValues[location++] = new Number[p_NumSteps];
			}
		}

		// Output length follows the first location's row.
		timeStepValues = new Number[tmpValues[0].length];

		for (int timeStep = 0; timeStep < tmpValues[0].length; ++timeStep)
		{
			final int _timeStep = timeStep;
			// For each time step, `Lists.transform` gives a lazy column holding that step's value
			// from every location.
			List<Number> locations = Lists.transform(Lists.newArrayList(tmpValues), new Function<Number[], Number>()
					{
						@Override
						public Number apply(Number[] p_Input)
						{
							return p_Input[_timeStep];
						}
					});

			// The aggregation receives a filter that keeps only values not flagged as missing.
			timeStepValues[timeStep] = p_ValueCalculationMethod.calculate(locations, v -> !isMissingValue(v));
		}

		return timeStepValues;
	}

	@Override
	public int getXDimensionIndex()
	{
		return m_XDimensionIndex;
	}

	@Override
	public int getYDimensionIndex()
	{
		return m_YDimensionIndex;
	}

	@Override
	public boolean isNativeIndexReversed()
	{
		// True when the Y axis comes before X in the data variable's dimension order, e.g. (time,
		// y, x).
		if (getYDimensionIndex() < getXDimensionIndex())
		{
			return true;
		}
		return false;
	}

	@Override
	protected void spatialIndexInsert(DataAccessGeometry p_Polygon)
	{
		/* Not used */
	}

	@Override
	public GeometryQuery newGeometryQuery()
	{
		GeometryQueryImpl query = new GeometryQueryImpl()
		{
			@Override
			public Stream<DataAccessGeometry> execute()
			{
				// With no bounds set, the query returns every cell of the grid.
				if (isUnbounded())
				{
					return StructuredGridDataAccessImpl.this.getGeometry();
				}

				// Explicitly requested indices are turned into geometries first; a cancellation
				// during this loop returns an empty stream.
				List<DataAccessGeometry> indicesGeometry = Lists.newArrayList();
				for (DimSpec indices : getIndices())
				{
					if (isCancelled())
					{
						return Stream.empty();
					}

					indicesGeometry.add(StructuredGridDataAccessImpl.this.getDataAccessGeometry(indices));
				}

				Stream<DataAccessGeometry> results = indicesGeometry.stream();
				Optional<Geometry> queryGeometryOpt = getQueryGeometry();
				/* Get the IDs from the query and add to visible results. */
				if (queryGeometryOpt.isPresent())
				{
					Optional<IProgressMonitor> monitor = getProgressMonitor();
					Geometry geometryParent = queryGeometryOpt.get();
					SubMonitor subMonitor = beginTaskSubMonitor(monitor.orElse(null), String.format("for %s", geometryParent.getGeometryType()), 1);

					// The query geometry is split into parts, and each part's intersected cell IDs
					// are appended as geometries; results are concatenated without merging cells
					// reached more than once.
					for (Geometry geometry : Geometries.split(geometryParent, EnumSet.of(GeometryType.MULTIPOINT)))
					{
						Collection<Integer> cellIDs = StructuredGrids.getIntersectedCellIDs(StructuredGridDataAccessImpl.this,
								geometry, true, subMonitor.newChild(1));

						// Cancellation is checked on the caller's monitor after each part, and
						// again before returning.
						if (monitor.isPresent() && monitor.get().isCanceled())
						{
							return Stream.empty();
						}

						results = Stream.concat(results, cellIDs.stream().map(StructuredGridDataAccessImpl.this::createGeometry));
					}
				}

				if (isCancelled())
				{
					return Stream.empty();
				}
				return results;
			}
		};
		return query;
	}
}
