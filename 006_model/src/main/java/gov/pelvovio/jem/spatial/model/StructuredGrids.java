package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.util.Preconditions;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Utility class for structured grids.
 *
 */
public final class StructuredGrids {
	private static final String ERROR_INVALID_COORDINATES_ARRAY_NULL = "Invalid coordinates array provided. Null is not allowed.";
	private static final String ERROR_INVALID_COORDINATES_ARRAY_SIZE = "Invalid coordinates array provided. Size is empty.";
	private static Logger log = Logger.getLogger(StructuredGrids.class);
	
	/**
	 * Constructs a polygon for a cell in a sub-grid when given x-axis lines, y-axis lines and a cell index. 
	 */
	private static Polygon createCellPolygon(GeometryFactory geometryFactory, List<Double> xGridLines, List<Double> yGridLines, int cellIndex) {
		// The stride is the number of grid lines, not cells, which matches getSubGridCellIndex.
		// Callers keep x and y below size - 1, so the x + 1 and y + 1 lookups stay in range.
		int x = cellIndex % xGridLines.size();
		int y = cellIndex / xGridLines.size();
		// The ring repeats its first point at the end because JTS polygons need a closed shell.
		Coordinate[] coordinates = new Coordinate[] {new Coordinate(xGridLines.get(x), yGridLines.get(y)),
				new Coordinate(xGridLines.get(x + 1), yGridLines.get(y)),
				new Coordinate(xGridLines.get(x + 1), yGridLines.get(y + 1)),
				new Coordinate(xGridLines.get(x), yGridLines.get(y + 1)),
				new Coordinate(xGridLines.get(x), yGridLines.get(y))};
		Polygon polygon = geometryFactory.createPolygon(coordinates);
		return polygon;
	}
	
	/**
	 * Gets the x and y indices and coordinates that are the closest to the provided coordinates (in the same units) from a NetCDF file.
	 */
	public static CoordinateIndexPair getClosestCoordinate(NetcdfFile netcdfFile, String variableName, Coordinate coordinate) throws Exception {
		Preconditions.checkArgumentNCObjectName(variableName);
		Variable yVar = NetcdfVarReader.getYVariable(netcdfFile, variableName);
		Variable xVar = NetcdfVarReader.getXVariable(netcdfFile, variableName);
		if (xVar == null || yVar == null) throw new Exception("Could not determine x or y variable.");
		// Each axis is read whole as 1-D. Its size is cast to int, so an axis is assumed to have
		// fewer than 2^31 values.
		Array yCoords = NetcdfVarReader.readData(netcdfFile, NetcdfUtil.getName(yVar), new int[1], new int[] {(int) yVar.getSize()});
		Array xCoords = NetcdfVarReader.readData(netcdfFile, NetcdfUtil.getName(xVar), new int[1], new int[] {(int) xVar.getSize()});
		CoordinateIndexPair coordinateIndexPair = new CoordinateIndexPair();
		
		int xIndex = getCoordinateIndex((double[])xCoords.get1DJavaArray(DataType.DOUBLE.getPrimitiveClassType()), coordinate.x);
		int yIndex = getCoordinateIndex((double[])yCoords.get1DJavaArray(DataType.DOUBLE.getPrimitiveClassType()), coordinate.y);
		
		// The index is stored even when it is -1, so callers must check it. In that case the
		// coordinate is left unset.
		coordinateIndexPair.setIndex(DimSpec.xy(xIndex, yIndex));
		if (xIndex == -1 || yIndex == -1) return coordinateIndexPair;
		coordinateIndexPair.setCoordinate(new Coordinate(xCoords.getDouble(xIndex), yCoords.getDouble(yIndex)));
		return coordinateIndexPair;
	}
	
	/**
	 * Gets the index of the coordinate closest to the provided value, or -1 if it lies outside the coordinates.
	 */
	public static int getCoordinateIndex(double[] coordinates, double coordinate){
		com.google.common.base.Preconditions.checkNotNull(coordinates, ERROR_INVALID_COORDINATES_ARRAY_NULL);
		com.google.common.base.Preconditions.checkArgument(coordinates.length > 0, ERROR_INVALID_COORDINATES_ARRAY_SIZE);
		return getCoordinateIndex(coordinates, coordinate, 0, coordinates.length);
	}
	
	/**
	 * Binary search for the index of the coordinate closest to the provided value within the start (inclusive)
	 * and end (exclusive) indices, or -1 if it lies outside the coordinates by more than half a step.
	 */
	public static int getCoordinateIndex(double[] coordinates, double coordinate, int start, int end){
		com.google.common.base.Preconditions.checkNotNull(coordinates, ERROR_INVALID_COORDINATES_ARRAY_NULL);
		com.google.common.base.Preconditions.checkArgument(coordinates.length > 0, ERROR_INVALID_COORDINATES_ARRAY_SIZE);
		com.google.common.base.Preconditions.checkElementIndex(start, coordinates.length, "Invalid starting index: " + start);
		com.google.common.base.Preconditions.checkElementIndex(end - 1, coordinates.length, "Invalid ending index: " + end);
		// This throws IllegalArgumentException when start is greater than end.
		Range.closed(start, end);
		
		int coordsLength = coordinates.length;
		double coordFirst = coordinates[start];
		double coordLast = coordinates[end - 1];
		// The half step always comes from the first two entries of the whole array, not from the
		// searched range, and is 0 for a one-element array, which then gets no tolerance.
		double halfStep = coordsLength > 1 ? Math.abs(coordinates[0] - coordinates[1]) / 2 : 0;
		
		// The direction comes from the ends of the searched range. With equal end values the range
		// is treated as descending.
		boolean ascending = coordFirst < coordLast;
		
		
		int high = end - 1;
		int low = start;
		int mid = ((high - low) / 2) + low;
		
		// A value outside the range still maps to the nearest end when it is within half a step.
		// With coordinates 0, 10, 20, a value of -4 gives index 0 and -6 gives -1.
		if(ascending && coordinate < coordFirst){
			return coordinate + halfStep >= coordFirst ? low : -1;
		}
		else if(ascending && coordinate > coordLast){
			return coordinate - halfStep <= coordLast ? high : -1;
		}
		else if(!ascending && coordinate > coordFirst){
			return coordinate - halfStep <= coordFirst ? low : -1;
		}
		else if(!ascending && coordinate < coordLast){
			return coordinate + halfStep >= coordLast ? high : -1;
		}
		
		while(low < high && mid != high){
			mid = ((high - low) / 2) + low;
			
			if(coordinate == coordinates[mid]){
				return mid;
			}
			else if(coordinate == coordinates[mid + 1]){
				return mid + 1;
			}
			else if(coordinate < coordinates[mid]){
				if(ascending){
					high = mid;
				}else{
					low = mid + 1;
				}
				
				mid = ((high - low) / 2) + low;
				continue;
			}
			else if(coordinate > coordinates[mid + (ascending ? 1 : -1)]){
				if(ascending){
					low = mid + 1;
				}else{
					high = mid;
				}
				
				mid = ((high - low) / 2) + low;
				continue;
			}
			else{
				// determine which is closer
				
				double value0 = coordinates[mid];
				double value1 = coordinates[mid + (ascending ? 1 : -1)];
				double valueMin = Math.min(value0, value1);
				double valueMax = Math.max(value0, value1);
				
				if(coordinate >= valueMin && coordinate <= valueMax){
					double value = Double.NaN;
					
					double diffFromMin = coordinate - valueMin;
					double diffFromMax = valueMax - coordinate;
					
					// On an exact tie the smaller coordinate value wins, whichever direction the
					// array runs.
					if(diffFromMin < diffFromMax){
						value = valueMin;
					}else if(diffFromMax < diffFromMin){
						value = valueMax;
					}else{
						value = valueMin;
					}
					
					if(value == value0){
						return mid;
					}else{
						return mid + (ascending ? 1 : 0) + (ascending ? 0 : -1);
					}
				}
			}
		}
		
		// This repeats the closeness test for the index the loop settled on. A value falling
		// between these two neighbours is reported as outside, with -1.
		double value0 = coordinates[mid];
		double value1 = coordinates[mid + (ascending ? 1 : -1)];
		double valueMin = Math.min(value0, value1);
		double valueMax = Math.max(value0, value1);
		
		if(!(coordinate >= valueMin && coordinate <= valueMax)){
			return -1;
		}
		
		double value = Double.NaN;
		
		double diffFromMin = coordinate - valueMin;
		double diffFromMax = valueMax - coordinate;
		
		if(diffFromMin < diffFromMax){
			value = valueMin;
		}else if(diffFromMax < diffFromMin){
			value = valueMax;
		}else{
			value = valueMin;
		}
		
		if(value == value0){
			return mid;
		}else{
			return mid + (ascending ? 1 : 0) + (ascending ? 0 : -1);
		}
	}
	
	/**
	 * Get the lines to create a sub grid when given a data access and a geometry.
	 */
	private static Map<Dim, List<Double>> getGridLines(StructuredGridDataAccess dataAccess, Geometry geometry) {
		// The data-access envelope, cell size and coordinate lists are all taken as native units,
		// so the geometry must already be in the same units for the intersection below to mean
		// anything.
		Envelope2D daEnvelope = dataAccess.getBoundingEnvelopeNative();
		final double daXCellSize = dataAccess.getCellSize().x;
		final double daYCellSize = dataAccess.getCellSize().y;
		final double daMinX = daEnvelope.getMinimum(0);
		final double daMaxX = daEnvelope.getMaximum(0);
		final double daMinY = daEnvelope.getMinimum(1);
		final double daMaxY = daEnvelope.getMaximum(1);
		Envelope gEnvelope = geometry.getEnvelopeInternal();
		final double gMinX = gEnvelope.getMinX();
		final double gMaxX = gEnvelope.getMaxX();
		final double gMinY = gEnvelope.getMinY();
		final double gMaxY = gEnvelope.getMaxY();
		// Each bound is clipped to the data envelope and then padded by one cell, so cells only
		// partly covered by the geometry at its edge still get grid lines around them.
		final double gridMinX = Math.max(gMinX, daMinX) - daXCellSize;
		final double gridMaxX = Math.min(gMaxX, daMaxX) + daXCellSize;
		final double gridMinY = Math.max(gMinY, daMinY) - daYCellSize;
		final double gridMaxY = Math.min(gMaxY, daMaxY) + daYCellSize;
		// The padded ranges are crossed only when the geometry lies more than a cell outside the
		// data envelope; callers treat the empty map as "no cells".
		if (gridMinX > gridMaxX || gridMinY > gridMaxY) return ImmutableMap.of();
		List<Double> xGridLines = getGridLinesBetweenValues(dataAccess.getXCoordinates(), gridMinX, gridMaxX);
		// Y is passed max-then-min, so the y lines run downward from the top while the x lines run
		// upward.
		List<Double> yGridLines = getGridLinesBetweenValues(dataAccess.getYCoordinates(), gridMaxY, gridMinY);
		return ImmutableMap.of(Dim.X, xGridLines, Dim.Y, yGridLines);
	}
	
	/**
	 * Get a list of values that are spaced in the same way as the provided grid centroid values between the start and end values.
	 * The values lie on the grid lines halfway between the centroids and stay within the start and end values.
	 */
	private static List<Double> getGridLinesBetweenValues(List<Number> gridCentroids, double startValue, double endValue) {
		com.google.common.base.Preconditions.checkArgument(com.google.common.base.Preconditions.checkNotNull(gridCentroids).size() > 0, "Grid centroids size is invalid.");
		// Grid lines need a spacing, and one centroid gives none; equal bounds give a zero-width
		// range. Either way there is nothing to return.
		if (gridCentroids.size() == 1 || com.google.common.base.Preconditions.checkNotNull(startValue).equals(com.google.common.base.Preconditions.checkNotNull(endValue))) return Collections.emptyList();
		boolean lineIncreasing = startValue < endValue;
		// The spacing is taken from the first two centroids only, so the centroids are assumed to
		// be evenly spaced.
		final double absIncrement = Math.abs(gridCentroids.get(1).doubleValue() - gridCentroids.get(0).doubleValue());
		List<Double> values = Lists.newArrayList();
		// Lines sit half a spacing from the first centroid. For centroids 0, 10, 20 with start 3
		// and end 27, the reference is 5, start snaps to 5 and end snaps to 25, giving lines 5,
		// 15, 25.
		double start = getSnap(startValue, gridCentroids.get(0).doubleValue() + 0.5 * absIncrement, absIncrement);
		double end = getSnap(endValue, gridCentroids.get(0).doubleValue() + 0.5 * absIncrement, absIncrement);
		// Snapping can land just outside the requested range, so each end is stepped one spacing
		// back inward to keep all lines within the start and end values.
		if (lineIncreasing) {
			if (start < startValue) {
				start += absIncrement;
			}
			if (end > endValue) {
				end -= absIncrement;
			}
		} else {
			if (start > startValue) {
				start -= absIncrement;
			}
			if (end < endValue) {
				end += absIncrement;
			}
		}
		// This walks in the direction of startValue to endValue, so for the y call the list
		// descends.
		for (; lineIncreasing ? start <= end : start >= end; start += (lineIncreasing ? 1 : -1) * absIncrement) values.add(start);
		return values;
	}
	
	/**
	 * Get the cell IDs for cells that are on a grid that represents a sub grid of the one that was provided,
	 * intersect the geometry, and are the nearest neighbor to the centroid coordinates of
	 * the grid the data access provides.
	 */
	public static Collection<Integer> getIntersectedCellIDs(StructuredGridDataAccess dataAccess, Geometry geometry, boolean concurrencyEnabled, IProgressMonitor monitor) {
		GeometryFactory factory = Geometries.GEOMETRY_FACTORY;
		Map<Dim, List<Double>> grid = getGridLines(dataAccess, geometry);
		// An empty set, not a list, is returned here. Elsewhere the result is a list and may hold
		// the same ID more than once.
		if (grid.isEmpty()) return Sets.newHashSet();
		
		final List<Double> xGridLines = grid.get(Dim.X);
		final List<Double> yGridLines = grid.get(Dim.Y);
		List<Integer> cellIDs = Lists.newArrayList();

		try {
			if (concurrencyEnabled) {
				cellIDs.addAll(getIntersectedCellIDsMultiThreaded(dataAccess, geometry, xGridLines, yGridLines, factory, monitor));
			} else {
				cellIDs.addAll(getIntersectedCellIDsSingleThreaded(dataAccess, geometry, xGridLines, yGridLines, factory, monitor));
			}
			
			return cellIDs;
		} catch (Exception e) {
			final String message="Unable to determine intersections.";
			log.error(message, e);
			return Lists.newArrayList();
		}
	}
	
	/**
	 * Get the cell IDs for cells that represent cells that are on a grid that
	 * represents a sub grid of the one that was provided, and are the nearest neighbor to the centroid coordinates of
	 * the grid the data access provides using the concurrent package to use multiple CPUs. 
	 */
	private static List<Integer> getIntersectedCellIDsMultiThreaded(final StructuredGridDataAccess dataAccess, final Geometry geometry, final List<Double> xGridLines, final List<Double> yGridLines, final GeometryFactory factory, final IProgressMonitor monitor) throws InterruptedException, ExecutionException {
		final List<Integer> cellIDs = Lists.newArrayList();
		
		final int numXGridLines = xGridLines.size();
		final int numYGridLines = yGridLines.size();
		// Each task covers up to cpus rows, so the number of tasks is about rows / cpus and the
		// pool runs about that many at once.
		final int cpus = Runtime.getRuntime().availableProcessors();
		// The total is rounded down, so the number of worked(1) calls below can go past it by one.
		if(monitor != null) monitor.beginTask("Determining intersections...", (numYGridLines - 1) / cpus);
		ExecutorService blockPool = Executors.newFixedThreadPool(cpus);
		List<Future<List<Integer>>> blockFutures = Lists.newArrayList();
		
		for (int yIndex = 0; yIndex < numYGridLines - 1; yIndex += cpus) {
			final int yStart = yIndex;
			Callable<List<Integer>> block = new Callable<List<Integer>>() {
				@Override
				public List<Integer> call() throws Exception {
					// A task that starts after cancellation does no work. Tasks already running
					// finish their rows.
					if(monitor != null && monitor.isCanceled()) return Lists.newArrayList();
					List<Integer> localCellIDs = Lists.newArrayList();
					int yEnd = yStart + cpus;
					for (int y = yStart; y < numYGridLines - 1 && y < yEnd; ++y) {
						for (int x = 0; x < numXGridLines - 1; ++x) {
							int subGridCellIndex = getSubGridCellIndex(numXGridLines, x, y);
							Polygon polygon = createCellPolygon(factory, xGridLines, yGridLines, subGridCellIndex);
							if (geometry.intersects(polygon)) {
								Coordinate centroidCoordinate = polygon.getCentroid().getCoordinate();
								int xDaGridIndex = dataAccess.getCoordinateIndex(centroidCoordinate.x, Dim.X);
								// Centroids more than half a step outside the data grid get -1 and
								// are skipped.
								if (xDaGridIndex < 0) continue;
								int yDaGridIndex = dataAccess.getCoordinateIndex(centroidCoordinate.y, Dim.Y);
								if (yDaGridIndex < 0) continue;
								DimSpec gridIndex = DimSpec.xy(xDaGridIndex, yDaGridIndex);
								int cellID = dataAccess.getCellIDForIndex(gridIndex);
								com.google.common.base.Preconditions.checkState(cellID > 0, "Invalid cell ID: %s", cellID);
								localCellIDs.add(cellID);
							}
						}
					}
					return localCellIDs;
				}
			};
			
			Future<List<Integer>> blockFuture = blockPool.submit(block);
			blockFutures.add(blockFuture);
		}
		
		// Futures are read in the order they were submitted, so IDs come out row by row whatever
		// order the threads finish in. get rethrows a worker failure as ExecutionException.
		for(Future<List<Integer>> future : blockFutures){
			cellIDs.addAll(future.get());
			if(monitor != null){
				// After cancellation, results gathered so far are still returned. Tasks already
				// submitted are not interrupted, because shutdown lets them finish.
				if(monitor.isCanceled()) break;
				monitor.worked(1);
			}
		}
		blockPool.shutdown();
		return cellIDs;
	}
	
	/**
	 * Get the cell IDs for cells that help form a sub grid that represents a sub grid of the one that was
	 * provided, and are the nearest neighbor to the centroid coordinates of
	 * the grid the data access provides using a single thread.
	 */
	private static List<Integer> getIntersectedCellIDsSingleThreaded(StructuredGridDataAccess dataAccess, Geometry geometry, List<Double> xGridLines, List<Double> yGridLines, GeometryFactory factory, IProgressMonitor monitor) {
		List<Integer> cellIDs = Lists.newArrayList();
		
		final int numXGridLines = xGridLines.size();
		final int numYGridLines = yGridLines.size();
		if(monitor != null) monitor.beginTask("Determining intersections...", numYGridLines - 1);
		for (int y = 0; y < numYGridLines - 1; ++y) {
			for (int x = 0; x < numXGridLines - 1; ++x) {
				// Cancellation throws away all IDs found so far and returns an empty list.
				if(monitor != null && monitor.isCanceled()) return Lists.newArrayList();
				int subGridCellIndex = getSubGridCellIndex(numXGridLines, x, y);
				Polygon polygon = createCellPolygon(factory, xGridLines, yGridLines, subGridCellIndex);
				if (geometry.intersects(polygon)) {
					Coordinate centroidCoordinate = polygon.getCentroid().getCoordinate();
					int xDaGridIndex = dataAccess.getCoordinateIndex(centroidCoordinate.x, Dim.X);
					if (xDaGridIndex < 0) continue;
					int yDaGridIndex = dataAccess.getCoordinateIndex(centroidCoordinate.y, Dim.Y);
					if (yDaGridIndex < 0) continue;
					DimSpec gridIndex = DimSpec.xy(xDaGridIndex, yDaGridIndex);
					int cellID = dataAccess.getCellIDForIndex(gridIndex);
					com.google.common.base.Preconditions.checkState(cellID > 0, "Invalid cell ID: %s", cellID);
					cellIDs.add(cellID);
				}
			}
			if(monitor != null){
				if(monitor.isCanceled()) return Lists.newArrayList();
				monitor.worked(1);
			}
		}
		
		return cellIDs;
	}
	
	/**
	 * Get the coordinate grid index pairs for all coordinates that represent cell centroids that are on a grid that
	 * represents a sub grid of the one that was provided, and are the nearest neighbor to the centroid coordinates of
	 * the grid the data access provides.
	 */
	public static Collection<CoordinateIndexPair> getIntersectedCoordinateIndexPairs(StructuredGridDataAccess dataAccess, Geometry geometry, IProgressMonitor monitor) {
		GeometryFactory factory = Geometries.GEOMETRY_FACTORY;
		Map<Dim, List<Double>> grid = getGridLines(dataAccess, geometry);
		if (grid.isEmpty()) return Sets.newHashSet();
		
		final List<Double> xGridLines = grid.get(Dim.X);
		final List<Double> yGridLines = grid.get(Dim.Y);
		List<CoordinateIndexPair> cellIDs = Lists.newArrayList();
		
		try {
			cellIDs.addAll(getIntersectedCoordinateIndexPairs(dataAccess, geometry, xGridLines, yGridLines, factory, monitor));
			return cellIDs;
		} catch (Exception e) {
			final String message="Unable to determine intersections.";
			log.error(message, e);
			return Lists.newArrayList();
		}
	}
	
	/**
	 * Get the coordinate grid index pairs for cells that are on a grid that
	 * represents a sub grid of the one that was provided, and are the nearest neighbor to the centroid coordinates of
	 * the grid the data access provides using the concurrent package to use multiple CPUs. 
	 */
	private static List<CoordinateIndexPair> getIntersectedCoordinateIndexPairs(final StructuredGridDataAccess dataAccess, final Geometry geometry, final List<Double> xGridLines, final List<Double> yGridLines, final GeometryFactory factory, final IProgressMonitor monitor) throws InterruptedException, ExecutionException {
		final List<CoordinateIndexPair> coordinateIndexPairs = Lists.newArrayList();
		
		final int numXGridLines = xGridLines.size();
		final int numYGridLines = yGridLines.size();
		// One row per task, so each future matches exactly one unit of monitor progress.
		final int numBlockRows = 1;
		final int cpus = Runtime.getRuntime().availableProcessors();
		if(monitor != null) monitor.beginTask("Determining intersections...", (numYGridLines - 1) / numBlockRows);
		ExecutorService blockPool = Executors.newFixedThreadPool(cpus);
		List<Future<List<CoordinateIndexPair>>> blockFutures = Lists.newArrayList();
		
		for (int yIndex = 0; yIndex < numYGridLines - 1; yIndex += numBlockRows) {
			final int yStart = yIndex;
			Callable<List<CoordinateIndexPair>> block = new Callable<List<CoordinateIndexPair>>() {
				@Override
				public List<CoordinateIndexPair> call() throws Exception {
					List<CoordinateIndexPair> localCoordinateIndexPairs = Lists.newArrayList();
					int yEnd = yStart + numBlockRows;
					for (int y = yStart; y < numYGridLines - 1 && y < yEnd; ++y) {
						for (int x = 0; x < numXGridLines - 1; ++x) {
							int subGridCellIndex = getSubGridCellIndex(numXGridLines, x, y);
							Polygon polygon = createCellPolygon(factory, xGridLines, yGridLines, subGridCellIndex);
							if (geometry.intersects(polygon)) {
								Coordinate centroidCoordinate = polygon.getCentroid().getCoordinate();
								int xDaGridIndex = dataAccess.getCoordinateIndex(centroidCoordinate.x, Dim.X);
								if (xDaGridIndex < 0) continue;
								int yDaGridIndex = dataAccess.getCoordinateIndex(centroidCoordinate.y, Dim.Y);
								if (yDaGridIndex < 0) continue;
								DimSpec gridIndex = DimSpec.xy(xDaGridIndex, yDaGridIndex);
								// The stored coordinate is the sub-grid cell centroid, not the
								// data grid's own centroid value.
								CoordinateIndexPair coordinateIndexPair = new CoordinateIndexPair(centroidCoordinate, gridIndex);
								localCoordinateIndexPairs.add(coordinateIndexPair);
							}
						}
					}
					return localCoordinateIndexPairs;
				}
			};
			
			Future<List<CoordinateIndexPair>> blockFuture = blockPool.submit(block);
			blockFutures.add(blockFuture);
		}
		
		for(Future<List<CoordinateIndexPair>> future : blockFutures){
			coordinateIndexPairs.addAll(future.get());
			if(monitor != null){
				if(monitor.isCanceled()) break;
				monitor.worked(1);
			}
		}
		blockPool.shutdown();
		return coordinateIndexPairs;
	}
	
	/**
	 * Helper method that snaps a value to the closest multiple of the increment away from the reference grid line.
	 * For example, snapping 8.0 with the closest multiple of 2.0 from zero would be 8.0. 
	 */
	private static double getSnap(double value, double referenceGridLine, double increment) {
		// A zero increment would make the division above infinite or NaN, so it is rejected here.
		com.google.common.base.Preconditions.checkArgument(!com.google.common.base.Preconditions.checkNotNull(increment).equals(0.0), "Increment cannot be zero.");
		// Math.round rounds halves toward positive infinity, so a value midway between two
		// multiples snaps to the higher one.
		Long multiple = Math.round((value - referenceGridLine) / increment);
		return referenceGridLine + multiple * increment;
	}
	
	/**
	 * Helper method to get a cell index in the sub grid. 
	 */
	private static int getSubGridCellIndex(int numXGridLines, int xIndex, int yIndex) {
		// Row-major with a stride of line count. For 4 x lines, cell (x=2, y=1) is 6, and
		// createCellPolygon maps that back to (2, 1).
		return yIndex * numXGridLines + xIndex;
	}
}
