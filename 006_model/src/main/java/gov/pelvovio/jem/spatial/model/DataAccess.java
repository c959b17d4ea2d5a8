/*
 * Contract for reading one named data variable from a NetCDF file. It covers the grid's extent in
 * lat/lon and native coordinates, the coordinate axes and CRS, lookups between grid indices, cell
 * IDs, coordinates and cell geometries, the time axis, and the stored values with their fill value
 * and units. DataAccessFactory returns either a structured-grid or an unstructured-grid
 * implementation, depending on the file and variable, and getDataAccessType reports which one was
 * built.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.ma2.MAMath;
import ucar.nc2.dataset.NetcdfDataset;

public interface DataAccess {
	Envelope2D getBoundingEnvelopeLatLon();

	Envelope2D getBoundingEnvelopeNative();

	/**
	 * Grid positions are passed as DimSpec while cells are also numbered by a plain int ID;
	 * getGridIndexForCellID takes the ID as its argument.
	 */
	int getCellIDForIndex(DimSpec p_GridCellIndex);

	Stream<Integer> getCellIDs();

	/**
	 * Returns a pair directly, while getGridIndex below wraps its result in Optional.
	 */
	CoordinateIndexPair getClosestCoordsAndIndices(Coordinate p_LatLonCoordinate);

	Stream<CoordinateIndexPair> getCoordinateIndexPairs(Geometry p_Utm, Optional<? extends IProgressMonitor> p_ProgressMonitor);

	/**
	 * variable must have 1 dimension
	 * 
	 * @param p_POJONumberType One of Short, Integer, Double, Float
	 * @param p_Variable One of X, Y
	 */
	Object getCoordinatesAs1DJavaArray(Class<? extends Number> p_POJONumberType, Dim p_Variable);

	CerpCRS getCRS();

	CRSTransformer getCRSTransformer();

	DataAccessType getDataAccessType();

	Array getDataArray(int p_OriginIndex);

	Array getDataArray(int p_DateIndex, DimSpec p_LatIndex, DimSpec p_LonIndex);

	Array getDataArray(Range<Integer> p_DateHourRange, DimSpec p_Location);

	DimSpec getDataDimensions();

	/**
	 * Empty when no range is available; the factory's builder can supply a MinMax through
	 * DataAccessInit.MIN_MAX.
	 */
	Optional<MAMath.MinMax> getDataRange();

	String getDataVariableName();

	String getDateAsString(int p_DateIndex);

	/**
	 * The date indices given at construction limit this list; in the factory tests, passing only
	 * index 0 yields a one-entry list holding 0.
	 */
	ImmutableList<Integer> getDateIndexList();

	ImmutableList<Date> getDateListAsDates();

	ImmutableList<String> getDateListAsStrings();

	Optional<NetcdfVarCreator.NcTimeStep> getDateTimeStep();

	/**
	 * The fill value is offered twice, as a Comparable and as a plain Number.
	 */
	Comparable<? extends Number> getFillValue();

	Number getFillValueNumber();

	Geometry getGeometry(DimSpec p_GridCellIndex);

	/**
	 * A coordinate may map to no grid cell, so callers must handle an empty result.
	 */
	Optional<DimSpec> getGridIndex(Coordinate p_LatLonCoordinate);

	DimSpec getGridIndexForCellID(int p_CellID);

	List<Coordinate> getLocationsForCell(DimSpec p_GridCellIndex);

	NetcdfVarCreator.NcDataType getNcDataType();

	int getNumCells();

	int getNumEdges();

	String getTimeVariableName();

	String getTimeVariableUnits();

	String getUnits();

	/**
	 * The overloads differ in their inputs: one location or a list of cells, and either a date
	 * index range or a single date index.
	 */
	Number[] getValuesAt(DimSpec p_Location, int p_StartIndex, int p_EndIndex, IProgressMonitor p_Monitor);

	Number[] getValuesAt(DimSpec p_Location, IProgressMonitor p_Monitor);

	Number[] getValuesAt(List<DimSpec> p_GridCells, int p_StartDateIndex, int p_EndDateIndex,
			ValueAggregationMethod p_AggregationMethod, IProgressMonitor p_Monitor);

	Number[] getValuesAt(List<DimSpec> p_GridCells, int p_DateIndex, IProgressMonitor p_Monitor);

	/**
	 * Returns Callables, so no values are computed until the caller invokes each one and decides
	 * when and on which thread that happens.
	 */
	ImmutableList<Callable<Number>> getValuesAt(List<DimSpec> p_GridCells,
			ValueAggregationMethod p_AggregationMethod, IProgressMonitor p_Monitor);

	List<Number> getXCoordinates();

	String getXVariableName();

	String getXVariableUnits();

	List<Number> getYCoordinates();

	String getYVariableName();

	String getYVariableUnits();

	boolean hasTemporalData();

	boolean hasXCoordsAscending();

	boolean hasYCoordsAscending();

	boolean isIdentifyObjectTypeSupported(GeometryType p_DestinationObjectType);

	boolean isMissingValue(Number p_Value);

	boolean isNativeIndexReversed();

	GeometryQuery newGeometryQuery();

	/**
	 * When done, user must close netcdf dataset by calling
	 * {@link NetcdfDataset#close() close} on it. Otherwise many file handles on
	 * the file will remain open.
	 */
	NetcdfDataset openNetcdfDataset() throws IOException;
}
