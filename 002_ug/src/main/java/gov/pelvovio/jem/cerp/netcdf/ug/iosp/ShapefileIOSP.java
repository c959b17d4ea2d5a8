package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.WKTUnitParser;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUGIosp;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varWriter.NetcdfVarWriterUGIosp;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIosp;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.IntStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.Nullable;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.nc2.util.CancelTask;
import ucar.unidata.io.RandomAccessFile;
import ucar.units.StandardUnitDB;
import ucar.units.Unit;

/**
 * I/O Service Provider (IOSP) to read shape files.
 */
public class ShapefileIOSP extends AbstractIOServiceProvider {
	public static class FeatureIterable implements Iterable<SimpleFeature>, AutoCloseable {
		/**
		 * Creates a new FeatureIterable.
		 *
		 * @param p_FeatureCollection Feature collection to iterator over.
		 * @return An iterable over the specified feature collection.
		 */
		public static FeatureIterable of(
				FeatureCollection<SimpleFeatureType, SimpleFeature> p_FeatureCollection) {
			return new FeatureIterable(p_FeatureCollection);
		}

		/**
		 * Iterable over geotools features.
		 */
		private final FeatureCollection<SimpleFeatureType, SimpleFeature> m_FeatureCollection;

		FeatureIterator<SimpleFeature> m_Iterator = null;

		/**
		 * Creates a new FeatureIterable.
		 */
		private FeatureIterable() {
			this(null);
		}

		/**
		 * Creates a new FeatureIterable.
		 *
		 * @param p_FeatureCollection Feature collection to iterator over.
		 */
		private FeatureIterable(
				FeatureCollection<SimpleFeatureType, SimpleFeature> p_FeatureCollection) {
			m_FeatureCollection = p_FeatureCollection;
		}

		@Override
		public void close() {
			if (m_Iterator != null) {
				m_Iterator.close();
			}
		}

		@Override
		public Iterator<SimpleFeature> iterator() {
			// Each iterable hands out one iterator only, so close() has exactly one iterator to
			// release.
			Preconditions.checkState(m_Iterator == null, "Iterator has already been used.");
			m_Iterator = m_FeatureCollection.features();
			return new ShapefileIOSPFeatureIterableClosure(this);
		}
	}

	/**
	 * Type of shape file.
	 */
	enum Type {
		/**
		 * Multi-point shape type.
		 */
		multipoint,
		/**
		 * No value shape type.
		 */
		none,
		/**
		 * Point shape type.
		 */
		point,
		/**
		 * Polygon shape type.
		 */
		polygon,
		/**
		 * Polyline shape type.
		 */
		polyline;
	}

	/**
	 * Name of the variable that holds the feature ID of each cell.
	 */
	public static final String FEATURE_ID = "feature_id";
	static final Logger log = Logger.getLogger(ShapefileIOSP.class);
	private static final int MAGIC = 9994;
	private static final int VERSION = 1000;


	/**
	 * Converts the specified integer to a shape type.
	 *
	 * @param p_Type Integer to convert.
	 * @return The shape type.
	 */
	private static ShapefileType assignType(int p_Type) {
		switch (p_Type) {
		case 1:
			return ShapefileType.POINT;
		case 3:
			return ShapefileType.POLYLINE;
		case 5:
			return ShapefileType.POLYGON;
		case 8:
			return ShapefileType.MULTIPOINT;
		default:
			return ShapefileType.NONE;
		}
	}

	/**
	 * Gets the coordinates that make up the specified geometry.
	 *
	 * @param p_Geometry Geometry to get the coordinates from.
	 * @return A list of lists of coordinates. The elements of the inner list are the coordinates
	 * that make up one of the polygons being represented.
	 */
	private static List<List<Coordinate>> getCoordinates(Geometry p_Geometry) {
		// Multi-geometries are flattened recursively, so one feature can yield several cells; any
		// non-collection member is cast to Polygon and holes (interior rings) are ignored.
		if (p_Geometry instanceof GeometryCollection) {
			List<List<Coordinate>> coordinates = Lists.newArrayList();
			for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
				Geometry geometryN = p_Geometry.getGeometryN(i);
				coordinates.addAll(getCoordinates(geometryN));
			}
			return coordinates;
		}

		Polygon polygon = (Polygon) p_Geometry;
		List<Coordinate> coordinates = Lists.newArrayList(polygon.getExteriorRing().getCoordinates());
		// A polygon's exterior ring repeats its first point at the end; dropping the first entry
		// leaves each vertex once, so a square ring of 5 points yields 4 nodes and 4 edges.
		coordinates.remove(0);

		List<List<Coordinate>> coordinatesMultiList = Lists.newArrayList();
		coordinatesMultiList.add(coordinates);
		return coordinatesMultiList;
	}

	/**
	 * Gets the data store from the specified path.
	 *
	 * @param p_FilePath Path of the file to load representing the data store.
	 * @return The data store represented by the specified file path.
	 * @throws IOException Thrown if there is a problem reading the data store.
	 * @throws MalformedURLException Thrown if the specified file path is invalid.
	 */
	public static DataStore getDataStore(
			String p_FilePath) throws IOException, MalformedURLException {
		return DataStoreFinder.getDataStore(
				ImmutableMap.of(
						"url", new java.io.File(p_FilePath).toURI().toURL(),
						"create spatial index", true));
	}

	/**
	 * Creates a new FeatureIterable.
	 *
	 * @param p_FeatureCollection Feature collection to iterator over.
	 * @return An iterable over the specified feature collection.
	 */
	private static FeatureIterable getFeatureIterable(
			FeatureCollection<SimpleFeatureType, SimpleFeature> p_FeatureCollection) {
		return FeatureIterable.of(p_FeatureCollection);
	}

	/**
	 * Gets the spatial reference associated with the specified shape
	 * file.
	 *
	 * @param p_FilePath Path to a shape file.
	 * @return The spatial reference from the specified shape file.
	 */
	@SuppressWarnings("unused")
	private static Optional<CoordinateReferenceSystem> getSpatialReference(
			String p_FilePath) throws IOException {
		Throwable lastException = null;
		Optional<CoordinateReferenceSystem> crs = Optional.empty();
		// Libraries are tried in this order; the first present CRS wins, and if none succeeds the
		// first failure is rethrown or wrapped.
		for (CRSLibType type : new CRSLibType[]{ CRSLibType.GEOTOOLS, CRSLibType.CERP, CRSLibType.GDAL }) {
			try {
				crs = getSpatialReference(p_FilePath, type);
				if (crs.isPresent()) {
					return crs;
				}
			} catch (Throwable exception) {
				if (lastException == null) {
					lastException = exception;
				}
			}
		}

		if (lastException instanceof IOException) {
			throw (IOException) lastException;
		} else if (lastException != null) {
			throw new IOException("Unable to detect CRS for file: " + p_FilePath, lastException);
		}

		return Optional.empty();
	}

	/**
	 * Gets the spatial reference from the specified file path using
	 * the specified detection method.
	 *
	 * @param p_FilePath Path to a shape file.
	 * @param p_DetectionMethod Library to use for detection.
	 * @return The spatial reference from the specified shape file.
	 * @throws IOException Thrown if there is a problem reading the specified
	 * shape file.
	 */
	private static Optional<CoordinateReferenceSystem> getSpatialReference(
			String p_FilePath, CRSLibType p_DetectionMethod) throws IOException {
		Preconditions.checkNotNull(p_FilePath, "Invalid file path provided.");
		Preconditions.checkNotNull(p_DetectionMethod, "Invalid library type provided.");
		Preconditions.checkArgument(
				new File(p_FilePath).exists(), "File path points to a nonexistent file.");

		switch (p_DetectionMethod) {
		case CERP:
			String wkt = getWKT(p_FilePath);
			SingleCRS crs = null;
			try {
				wkt = wkt.replace("Central_Parallel", "latitude_of_origin");
				// Remove any "METADATA" values
				if (wkt.indexOf("METADATA[") >= 0) {
					// The greedy pattern removes from the first METADATA[ up to the last digit
					// followed by ] in the text.
					wkt = wkt.replaceAll("METADATA\\[.*[0-9]\\]", "");
				}
				crs = GeotoolsCRSFactory.createGeotoolsCRS(wkt);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return Optional.ofNullable(crs);
		case GDAL:
			ogr.RegisterAll();

			DataSource dataStore = ogr.Open(p_FilePath);
			Layer layer = dataStore.GetLayer(0);
			SpatialReference spatialRef = layer.GetSpatialRef();
			wkt = spatialRef.ExportToPrettyWkt();
			crs = null;
			try {
				crs = GeotoolsCRSFactory.createGeotoolsCRS(wkt);
				return Optional.ofNullable(crs);
			} catch (Exception exception) {
				throw new IOException("Unable to create CRS from WKT: " + wkt, exception);
			}
		case GEOTOOLS:
			DataStore store = getDataStore(p_FilePath);
			String[] typeNames = store.getTypeNames();
			// Only the first type name is used; an empty array would throw here rather than return
			// empty.
			if (typeNames == null || typeNames[0] == null) {
				return Optional.empty();
			}
			SimpleFeatureType schema = store.getSchema(typeNames[0]);
			if (schema == null) {
				return Optional.empty();
			}
			CoordinateReferenceSystem crsFeature = schema.getCoordinateReferenceSystem();
			return Optional.ofNullable(crsFeature);
		default:
			throw new IllegalArgumentException("Unhandled library type.");
		}
	}

	/**
	 * Gets the well known text from the specified shapefile.
	 *
	 * @param p_FilePath Path to the shapefile to read well known text from.
	 * @return The well known text from the specified shapefile.
	 * @throws IOException Thrown if there is a problem reading the projection file
	 * associated with the specified file path.
	 */
	@SuppressWarnings("resource")
	private static String getWKT(String p_FilePath) throws IOException {
		Preconditions.checkNotNull(p_FilePath, "Invalid file path.");

		Preconditions.checkArgument(
				new File(p_FilePath).exists(), "File does not exist: %s", p_FilePath);

		// Replaces every ".shp" occurrence in the path, not only the extension, to find the
		// sidecar projection file.
		String prjFilePath = p_FilePath.replace(".shp", ".prj");
		File prjFile = new File(prjFilePath);

		Preconditions.checkArgument(
				prjFile.exists(), "Projection file does not exist: %s", prjFilePath);

		Charset chars = Charset.forName("ISO-8859-1");
		CharsetDecoder decoder = chars.newDecoder();
		String wkt = "";
		try (InputStream fileInputStream = new FileInputStream(prjFile)) {
			if (!(fileInputStream instanceof FileInputStream)) {
				throw new UnsupportedOperationException(
						"Incorrect input stream type: "
								+ fileInputStream.getClass().getCanonicalName());
			}
			// Channel mapping needs a FileInputStream, hence the type check above.
			try (FileChannel fileChannel = ((FileInputStream) fileInputStream).getChannel()) {
				ByteBuffer buffer = fileChannel.map(
						FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
				buffer.position((int) fileChannel.position());
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				// Only the first 8192 characters are decoded; a longer projection file is cut off.
				CharBuffer charBuffer = CharBuffer.allocate(8192);
				decoder.decode(buffer, charBuffer, true);
				buffer.limit(buffer.capacity());
				charBuffer.flip();
				wkt = charBuffer.toString();
			}
		}

		return wkt;
	}

	/**
	 * Checks whether the specified file is a shape file.
	 *
	 * @param p_RAF File to check.
	 * @return True if the specified file is a shape file; otherwise, false.
	 * @throws IOException Thrown if there is a problem reading the specified file.
	 */
	private static boolean isValidFileShapefileIosp(RandomAccessFile p_RAF) throws IOException {
		p_RAF.seek(0);
		p_RAF.order(ByteOrder.BIG_ENDIAN);
		int fileCode = p_RAF.readInt();
		if (fileCode != MAGIC) {
			return false;
		}
		// Byte 28 holds the version in little-endian, while the file code at byte 0 is big-endian.
		p_RAF.seek(28);
		p_RAF.order(ByteOrder.LITTLE_ENDIAN);
		int version = p_RAF.readInt();
		if (version == VERSION) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the shape file at the specified location.
	 *
	 * @param p_Location Location of the shape file.
	 * @return The NetCDF representation of the specified shape file.
	 * @throws IOException Thrown if there is a problem reading
	 * the specified file.
	 */
	public static NetcdfFile open(String p_Location) throws IOException {
		return open(p_Location, null);
	}

	/**
	 * Opens the shape file at the specified location.
	 *
	 * @param p_Location Location of the shape file.
	 * @param p_Hints Used for processing the shape file. See Hint.
	 * @return The NetCDF representation of the specified shape file.
	 * @throws IOException Thrown if there is a problem reading
	 * the specified file.
	 */
	public static NetcdfFile open(
			String p_Location, Map<Hint, ? extends Object> p_Hints) throws IOException {
		// A null hint map is treated as empty.
		ImmutableMap<Hint, Object> hints =
				ImmutableMap.copyOf(p_Hints == null ? new HashMap<>() : p_Hints);
		ShapefileIOSP iosp = new ShapefileIOSP();
		RandomAccessFile raf = new RandomAccessFile(p_Location, "r");
		if (!iosp.isValidFile(raf)) {
			throw new IOException("Invalid file: " + p_Location);
		}
		Hint hint = Hint.TIMESERIES_FILE;
		if (hints.containsKey(hint)) {
			String location = String.valueOf(hints.get(hint));
			Map<TimeSeriesTextIOSP.Hint, Object> tsHints = Maps.newHashMap();
			hint = Hint.TIMESERIES_REFERENCE_DATE;
			if (hints.containsKey(hint)) {
				tsHints.put(TimeSeriesTextIOSP.Hint.REFERENCE_DATE, hints.get(hint));
			}
			hint = Hint.TIMESERIES_DATA_TYPE;
			if (hints.containsKey(hint)) {
				tsHints.put(TimeSeriesTextIOSP.Hint.DATA_TYPE, hints.get(hint));
			}
			hint = Hint.TIMESERIES_FILL_VALUE;
			if (hints.containsKey(hint)) {
				Object hintVal = hints.get(hint);
				tsHints.put(TimeSeriesTextIOSP.Hint.FILL_VALUE, hintVal);
				// The fill value hint must be a Number or this cast fails.
				iosp.m_TimeSeriesData.setFillValue((Number) hintVal);
			}
			NetcdfFile tsNC = TimeSeriesTextIOSP.open(location, tsHints);
			iosp.m_TimeSeriesData.setTimeSeries(tsNC);
		}

		hint = Hint.ATTRIBUTE_INDEX;
		// ATTRIBUTE_INDEX takes precedence; ATTRIBUTE is ignored when both are given.
		if (hints.containsKey(hint)) {
			iosp.m_TimeSeriesData.setTimeSeriesJoinKeyIndex(
					Integer.parseInt(String.valueOf(hints.get(hint))));
		} else {
			hint = Hint.ATTRIBUTE;
			if (hints.containsKey(hint)) {
				iosp.m_TimeSeriesData.setTimeSeriesJoinKey(String.valueOf(hints.get(hint)));
			}
		}

		hint = Hint.TIMESERIES_VARIABLE_NAME;
		if (hints.containsKey(hint)) {
			iosp.m_TimeSeriesVariableName = String.valueOf(hints.get(hint));
		}
		hint = Hint.TIMESERIES_VARIABLE_UNITS;
		if (hints.containsKey(hint)) {
			iosp.m_TimeSeriesVariableUnits = String.valueOf(hints.get(hint));
		}
		return NetcdfIospUtil.createNetcdfFile(iosp, raf);
	}

	/**
	 * NetCDF variables that represent the data held in the shape file.
	 */
	private final Map<Variable, Integer> m_DataVariables;

	/**
	 * Datastore that represents the shapefile.
	 */
	private DataStore m_DataStore;

	/**
	 * Whether or not the underlying grid has been initialized.
	 */
	private boolean m_IsGridInitialized = false;

	/**
	 * The NetCDF file for which this IOSP reads the data.
	 */
	private NetcdfFile m_NetcdfFile;

	/**
	 * The NetCDF variables that represent the underlying mesh.
	 */
	private final Set<Variable> m_SupportingVariables = Sets.newHashSet();

	/**
	 * Time-series data joined to the features of the shape file.
	 */
	private final TimeSeriesData m_TimeSeriesData;

	/**
	 * The geotools feature source.
	 */
	private FeatureSource<SimpleFeatureType, SimpleFeature> m_FeatureSource;

	/**
	 * Cell IDs of each feature, keyed by feature index.
	 */
	private final ArrayListMultimap<Integer, Integer> m_FeatureCellIDs;

	/**
	 * The NetCDF variable that represents the feature IDs in the specified shapefile.
	 */
	private Variable m_FIDVariable = null;

	/**
	 * The time-series variable.
	 */
	private Variable m_TimeSeriesVariable;

	/**
	 * Name to assign to the time-series variable when generating
	 * NetCDF.
	 */
	private String m_TimeSeriesVariableName;

	/**
	 * The units for the time-series variable.
	 */
	private String m_TimeSeriesVariableUnits;

	/**
	 * The generated time variable.
	 */
	private Variable m_TimeVariable;

	public ShapefileIOSP() {
		m_DataVariables = Maps.newLinkedHashMap();
		m_FIDVariable = null;
		m_TimeSeriesData = new TimeSeriesData();
		m_FeatureCellIDs = ArrayListMultimap.create();
	}

	@Override
	public void close() throws IOException {
		super.close();
		m_TimeSeriesData.close();
		// Assumes open() set the feature source; closing an instance that never opened throws
		// here.
		m_FeatureSource.getDataStore().dispose();
	}

	/**
	 * Creates the NetCDF time variable.
	 *
	 * @param p_NetcdfFile NetCDF file to which the time variable will
	 * be added.
	 * @param p_AttributeDescriptors Attribute descriptor from the
	 * shape file.
	 * @return The newly-created NetCDF time variable.
	 * @throws IOException Thrown if one of the required components
	 * could not be read.
	 */
	private Variable createTimeVariable(
			NetcdfFile p_NetcdfFile, List<AttributeDescriptor> p_AttributeDescriptors) throws IOException {
		// Without a time-series file no time variable is made and the join index stays as given or
		// -1.
		if (!m_TimeSeriesData.isValid()) {
			return null;
		}

		m_TimeSeriesData.setTimeSeriesVariable(
				m_TimeSeriesData.getTimeSeries().findVariable("timeseries"));
		Variable timeSeriesVariable = m_TimeSeriesData.getTimeSeriesVariable();
		if (timeSeriesVariable == null) {
			throw new IOException("Unable to find timeseries variable.");
		}
		m_TimeSeriesData.setTimeVariable(
				NetcdfVarReader.getTimeVariable(m_TimeSeriesData.getTimeSeries(),
						NetcdfUtil.getName(timeSeriesVariable)));
		Variable timeVariable = m_TimeSeriesData.getTimeVariable();
		if (timeVariable == null) {
			throw new IOException("Unable to find time variable.");
		}

		// Determine which shapefile attribute has the most matches with time-series data
		Attribute cellNamesAttr = timeSeriesVariable.findAttribute("cell_names");
		if (cellNamesAttr == null) {
			throw new IOException("Unable to find cell names attribute.");
		}
		int cellNamesLength = cellNamesAttr.getLength();
		List<String> cellNames = Lists.newArrayList();
		for (int i = 0; i < cellNamesLength; ++i) {
			cellNames.add(cellNamesAttr.getStringValue(i));
		}
		// Dimension 1 of the time-series variable is its cell axis; each cell name must correspond
		// to exactly one column.
		if (cellNames.size() != timeSeriesVariable.getDimension(1).getLength()) {
			throw new IOException(
					String.format(
							"The number of cell names (%s) does not match "
									+ "the number of cells defined (%s)",
							cellNames.size(),
							timeSeriesVariable.getDimension(1).getLength()));
		}
		// With neither a join name nor an index supplied, every string attribute is tried and the
		// one whose values match the most time-series cell names wins; ties keep the earlier
		// attribute, and zero matches leaves the key null.
		if (m_TimeSeriesData.getTimeSeriesJoinKey() == null && m_TimeSeriesData.getTimeSeriesJoinKeyIndex() < 0) {
			int attributeIndex = -1;
			int maxFeaturesMatched = 0;
			for (AttributeDescriptor attributeDescriptor : p_AttributeDescriptors) {
				++attributeIndex;

				String attributeName = attributeDescriptor.getName().getLocalPart();
				AttributeType attributeType = attributeDescriptor.getType();
				Class<?> binding = attributeType.getBinding();
				if (!String.class.isAssignableFrom(binding)) {
					continue;
				}
				// Only needs to be done for string attributes in order
				// to identify which attribute matches a text file column.
				FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection =
						m_FeatureSource.getFeatures();
				int featuresMatched = 0;
				try (FeatureIterable featuresIterable = getFeatureIterable(featureCollection)) {
					for (SimpleFeature feature : featuresIterable) {
						if (!cellNames.contains(feature.getAttribute(attributeDescriptor.getName()))) {
							continue;
						}
						++featuresMatched;
					}
				}
				// Determine which attribute has the most matches
				if (featuresMatched > maxFeaturesMatched) {
					maxFeaturesMatched = featuresMatched;
					m_TimeSeriesData.setTimeSeriesJoinKey(attributeName);
					m_TimeSeriesData.setTimeSeriesJoinKeyIndex(attributeIndex);
				}
			}
		} else {
			if (m_TimeSeriesData.getTimeSeriesJoinKeyIndex() < 0) {
				int index = 0;
				for (AttributeDescriptor attributeDescriptor : p_AttributeDescriptors) {
					String attributeName = attributeDescriptor.getName().getLocalPart();
					if (Objects.equal(attributeName, m_TimeSeriesData.getTimeSeriesJoinKey())) {
						m_TimeSeriesData.setTimeSeriesJoinKeyIndex(index);
						break;
					}
					++index;
				}
			} else {
				// An explicit index takes priority over any name given and is used to look the
				// name up; an out-of-range index throws from the list lookup.
				m_TimeSeriesData.setTimeSeriesJoinKey(
						p_AttributeDescriptors.get(
								m_TimeSeriesData.getTimeSeriesJoinKeyIndex()).getName().getLocalPart());
			}
			if (m_TimeSeriesData.getTimeSeriesJoinKey() == null) {
				throw new IOException("Unable to determine shapefile attribute to join to text file columns.");
			}
		}
		if (m_TimeSeriesData.getTimeSeriesJoinKey() == null) {
			throw new IOException("Unable to determine shapefile attribute to join to text file columns.");
		}
		@SuppressWarnings("synthetic-access")
		AttributeDescriptor attributeDescriptor =
				p_AttributeDescriptors.get(m_TimeSeriesData.getTimeSeriesJoinKeyIndex());
		AttributeType attributeType = attributeDescriptor.getType();
		Class<?> binding = attributeType.getBinding();
		boolean isStringAttr = String.class.isAssignableFrom(binding);
		FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection =
				m_FeatureSource.getFeatures();
		Integer fIndex = 0;
		try (FeatureIterable featuresIterable = getFeatureIterable(featureCollection)) {
			for (SimpleFeature feature : featuresIterable) {
				// Determine which cell is most appropriate
				String attributeValue =
						isStringAttr ? (String) feature.getAttribute(m_TimeSeriesData.getTimeSeriesJoinKeyIndex()) : String.valueOf(feature.getAttribute(m_TimeSeriesData.getTimeSeriesJoinKeyIndex()));
				// Features whose join value is not among the cell names map to -1, which readData
				// treats as unmapped and fills.
				Integer cIndex = cellNames.indexOf(attributeValue);
				// Feature indices count from 0 in iteration order, matching the keys used in
				// m_FeatureCellIDs.
				m_TimeSeriesData.getTimeSeriesCellMapping().put(fIndex, cIndex);
				++fIndex;
			}
		}

		try {
			m_TimeVariable = NetcdfVarCreatorIosp.createTimeVariable(p_NetcdfFile, timeVariable);
			NetcdfUtil.setCachedData(m_TimeVariable, timeVariable.read());
		} catch (Exception exception) {
			throw new IOException("Unable to create time variable.", exception);
		}
		return m_TimeVariable;
	}

	@Override
	public String getFileTypeDescription() {
		return "ESRI shapefile";
	}

	@Override
	public String getFileTypeId() {
		return "Shapefile";
	}

	/**
	 * Gets the number of cells that the specified shapefile
	 * breaks down into.
	 *
	 * @return The number of cells that the specified shapefile
	 * breaks down into.
	 */
	private int getNumCells() {
		// The feature ID variable has one value per cell, so its size is the cell count.
		return (int) m_FIDVariable.getSize();
	}

	@Override
	public boolean isValidFile(RandomAccessFile p_RAF) throws IOException {
		boolean validFile = isValidFileShapefileIosp(p_RAF);
		if (validFile) {
			// Byte 32 holds the shape type; only polygon files are accepted.
			p_RAF.seek(32);
			p_RAF.order(ByteOrder.LITTLE_ENDIAN);
			int itype = p_RAF.readInt();
			ShapefileType shapefileType = assignType(itype);
			return Objects.equal(shapefileType, ShapefileType.POLYGON);
		}
		return validFile;
	}

	@SuppressWarnings("resource")
	@Override
	public void open(RandomAccessFile p_RAF, NetcdfFile p_NetcdfFile,
			CancelTask p_CancelTask) throws IOException {
		super.open(p_RAF, p_NetcdfFile, p_CancelTask);

		m_NetcdfFile = p_NetcdfFile;
		String location = p_RAF.getLocation();

		String fileNameWithoutExtension = com.google.common.io.Files.getNameWithoutExtension(location);
		try {
			m_DataStore = getDataStore(location);
			m_FeatureSource = m_DataStore.getFeatureSource(m_DataStore.getTypeNames()[0]);
			SimpleFeatureType schema = m_FeatureSource.getSchema();
			List<AttributeDescriptor> attributeDescriptors = schema.getAttributeDescriptors();

			Variable tVariable = createTimeVariable(p_NetcdfFile, attributeDescriptors);

			FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection =
					m_FeatureSource.getFeatures();
			int numEdges = 0;
			int numNodes = 0;
			int numCells = 0;
			int numFeature = 0;

			try (FeatureIterable featuresIterable = getFeatureIterable(featureCollection)) {
				for (SimpleFeature simpleFeature : featuresIterable) {
					Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();
					// Only the first feature's geometry type is checked (numNodes is still 0
					// before its coordinates are counted); later non-polygon features fail in
					// getCoordinates with a cast error instead.
					if (numNodes == 0
							&& !(geometry instanceof Polygon)
							&& !(geometry instanceof GeometryCollection
									&& geometry.getGeometryN(0) instanceof Polygon)) {
						throw new IOException(
								String.format(
										"Shapefile with %s geometry not supported.",
										geometry.getClass().getSimpleName()));
					}
					List<List<Coordinate>> coordinatesMultiList = getCoordinates(geometry);
					for (List<Coordinate> coordinates : coordinatesMultiList) {
						int edgeCount = coordinates.size();
						// The largest vertex count of any cell sets the per-cell edge dimension,
						// e.g. cells of 4 and 6 vertices give numEdges 6.
						numEdges = Math.max(edgeCount, numEdges);
						numNodes += edgeCount;
						// Cell IDs are assigned consecutively across features, so a feature with 2
						// polygons after one with 1 gets cells 1 and 2; readData relies on this
						// order matching the feature iteration order.
						m_FeatureCellIDs.put(numFeature, numCells);
						++numCells;
					}
					++numFeature;
				}
			}

			CerpCRS crs = CerpCRSFactory.getCerpCRSFromWKT(getSpatialReference(location).get().toWKT());
			SingleCRS geotoolsCRS = crs.getGeotoolsCRS();
			String coordinateUnitString = "degree";
			if (geotoolsCRS instanceof ProjectedCRS) {
				WKTUnitParser parser = new WKTUnitParser();
				String wkt = geotoolsCRS.toWKT();
				coordinateUnitString = "meter";
				try {
					coordinateUnitString = parser.getUnitKey(wkt);
					String coordinateUnitStringLowerCase = coordinateUnitString.toLowerCase();
					if (coordinateUnitStringLowerCase.contains("feet")
							|| coordinateUnitStringLowerCase.contains("foot")
							|| coordinateUnitStringLowerCase.contains("ft")) {
						coordinateUnitString = "feet";
					} else if (coordinateUnitStringLowerCase.contains("mile")) {
						coordinateUnitString = "miles";
					}
				} catch (ParseException parseException) {
					log.warn(String.format("Trying to parse: %s", wkt), parseException);
				}
			}

			StandardUnitDB standardUnitDB = StandardUnitDB.instance();
			Unit coordinateUnit = standardUnitDB.getBySymbol(coordinateUnitString);
			if (coordinateUnit == null) {
				coordinateUnit = standardUnitDB.getByName(coordinateUnitString);
			}

			Variable yVariable =
					NetcdfVarCreatorIosp.createYVariable(p_NetcdfFile, "y", coordinateUnitString, numNodes, true);
			Variable xVariable =
					NetcdfVarCreatorIosp.createXVariable(p_NetcdfFile, "x", coordinateUnitString, numNodes, true);

			ImmutableMap<VariableNameUG, Variable> ugVariables =
					NetcdfVarCreatorUGIosp.createUnstructuredGridVariables(
							p_NetcdfFile, numCells, numEdges);

			// Add the time, x, y and grid variables to the supporting variables set
			// so that when readData() is called for these variables, the
			// underlying grid can be written to the NetCDF file.
			if (tVariable != null) {
				m_SupportingVariables.add(tVariable);
			}
			m_SupportingVariables.add(xVariable);
			m_SupportingVariables.add(yVariable);
			m_SupportingVariables.addAll(ugVariables.values());

			// Create data variable
			List<Variable> coordinateVariables = Lists.newArrayList();
			coordinateVariables.add(yVariable);
			coordinateVariables.add(xVariable);

			List<Variable> coordinateVariablesWithTime = Lists.newArrayList(coordinateVariables);
			if (tVariable != null) {
				coordinateVariablesWithTime.add(0, tVariable);
			}

			Variable crsVar =
					NetcdfVarCreatorIosp.createCRSVariable(crs, p_NetcdfFile, coordinateUnit);

			String fidDataVariableName = NetcdfVarCreator.makeNetcdfName(FEATURE_ID);
			m_FIDVariable = NetcdfVarCreatorUGIosp.createDataVariable(p_NetcdfFile,
					NcDataType.INT, fidDataVariableName,
					String.format("%s %s", fileNameWithoutExtension, fidDataVariableName), "",
					ugVariables,
					coordinateVariables,
							NcDataType.INT.fillValueDefault());

			NetcdfVarCreatorIosp.assignCRSToDataVariable(p_NetcdfFile, crs, m_FIDVariable, crsVar);
			m_DataVariables.put(m_FIDVariable, 0);
			int attributeIndex = -1;
			for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {
				++attributeIndex;

				String attributeName = attributeDescriptor.getName().getLocalPart();
				AttributeType attributeType = attributeDescriptor.getType();
				Class<?> binding = attributeType.getBinding();
				NcDataType dataType = null;
				// The join attribute becomes the time-series variable, taking the time-series data
				// type rather than the shapefile binding, even when that attribute is a string.
				boolean isTimeSeriesVariable = (m_TimeSeriesData.getTimeSeriesJoinKeyIndex() == attributeIndex);
				if (isTimeSeriesVariable) {
					dataType =
							NcDataType.fromDataType(m_TimeSeriesData.getTimeSeriesVariable().getDataType());
				} else if (Number.class.isAssignableFrom(binding)) {
					// Indicates this is a data attribute
					dataType = NcDataType.fromClassType(binding);
				} else {
					continue;
				}

				// LONG attribute values are stored as INT.
				if (Objects.equal(dataType, NcDataType.LONG)) {
					dataType = NcDataType.INT;
				}

				String dataVarName =
						NetcdfVarCreator.makeNetcdfName(
								isTimeSeriesVariable
								? MoreObjects.firstNonNull(m_TimeSeriesVariableName, attributeName)
										: attributeName);
				String dataVarLongName = String.format("%s %s", fileNameWithoutExtension, dataVarName);
				String dataVarUnits =
						isTimeSeriesVariable
						? MoreObjects.firstNonNull(m_TimeSeriesVariableUnits, "")
								: "";
				Number fillValue =
						isTimeSeriesVariable
						? m_TimeSeriesData.getTimeSeriesVariable().findAttribute("_FillValue").getNumericValue()
								: dataType.fillValueDefault();

				Variable dataVar =
						NetcdfVarCreatorUGIosp.createDataVariable(
								p_NetcdfFile, dataType, dataVarName, dataVarLongName, dataVarUnits,
								ugVariables,
								(isTimeSeriesVariable ? coordinateVariablesWithTime : coordinateVariables),
										fillValue);
				m_DataVariables.put(dataVar, attributeIndex);

				if (isTimeSeriesVariable) {
					m_TimeSeriesVariable = dataVar;
					Attribute tsCellNames = m_TimeSeriesData.m_TimeSeriesVariable.findAttribute("cell_names");
					List<Object> shpCellNames = Lists.newArrayList();
					Map<Integer, Integer> timeSeriesCellMapping =
							m_TimeSeriesData.getTimeSeriesCellMapping();
					// One cell name is emitted per cell of each feature, so the name list lines up
					// with the cell axis; unmapped features contribute empty names.
					for (Map.Entry<Integer, Integer> entry : timeSeriesCellMapping.entrySet()) {
						int fIndex = entry.getKey();
						int tsIndex = entry.getValue();
						int polygonCount = m_FeatureCellIDs.get(fIndex).size();
						// Unmapped features get an empty name for each of their cells
						String cellName = tsIndex < 0 ? "" : tsCellNames.getStringValue(tsIndex);
						for (int polygonIndex = 0; polygonIndex < polygonCount; ++polygonIndex) {
							shpCellNames.add(cellName);
						}
					}
					boolean isUnsigned = false;
					Attribute attribute =
							new Attribute(NetcdfUtil.getName(tsCellNames), shpCellNames);
					NetcdfUtil.addVariableAttribute(m_NetcdfFile, m_TimeSeriesVariable, attribute);
				}

				NetcdfVarCreatorIosp.assignCRSToDataVariable(p_NetcdfFile, crs, dataVar, crsVar);
			}

			// Add global attributes
			NetcdfVarCreatorIosp.addStandardGlobalAttributes(
					p_NetcdfFile,
					String.format("JEM NetCDF %s", this.getClass().getSimpleName()),
					"1.0",
					"USGS");
			NetcdfVarCreatorIosp.addSourceGlobalAttribute(
					p_NetcdfFile, this.getClass().getCanonicalName());
			NetcdfVarCreatorIosp.addHistoryGlobalAttribute(
					p_NetcdfFile, String.format("Created %s", new Date(new File(location).lastModified())));
			NetcdfVarCreatorIosp.addAuthorGlobalAttribute(p_NetcdfFile, "JEM");
		} catch (Exception exception) {
			throw new IOException(exception);
		}

		NetcdfUtil.finish(p_NetcdfFile);
	}

	@SuppressWarnings("unused")
	@Override
	public Array readData(Variable p_Variable,
			@SuppressWarnings("hiding") @Nullable Section p_Section) {
		Preconditions.checkNotNull(p_Variable, "Variable cannot be null.");

		// Grid coordinates and topology are built lazily on the first read of any supporting
		// variable and only once per instance.
		if (!m_IsGridInitialized && m_SupportingVariables.contains(p_Variable)) {
			try {
				writeGridVariables();
			} catch (Exception exception) {
				throw new RuntimeException("Unable to prepare underlying grid.", exception);
			}
			m_IsGridInitialized = true;
		}
		if (Objects.equal(m_TimeSeriesVariable, p_Variable)) {
			Number fillValue =
					m_TimeSeriesData.getFillValue().orElse(
							NcDataType.fromDataType(
									m_TimeSeriesData.getTimeSeriesVariable().getDataType()).fillValueDefault());
			boolean noSection = (p_Section == null);
			Section section = (p_Section == null ? m_TimeSeriesVariable.getShapeAsSection() : p_Section);
			if (!noSection) {
				Preconditions.checkArgument(
						section.getRank() == 2,
						"Invalid section rank. Expected %s but found %s.", 2, section.getRank());
			}
			// Without a section the whole cell axis is covered; with one, only cells inside the
			// section's cell range are written.
			Range cellRange = (noSection ? new Range(getNumCells()) : section.getRange(1));
			Map<Integer, Integer> timeSeriesCellMapping = m_TimeSeriesData.getTimeSeriesCellMapping();
			Array tsData =
					Array.factory(
							m_TimeSeriesData.getTimeSeriesVariable().getDataType(),
							(noSection
									? m_TimeSeriesVariable.getShape()
											: section.getShape()));
			Index tsIndex = tsData.getIndex();
			for (Integer fIndex = 0; fIndex < m_FeatureCellIDs.keySet().size(); ++fIndex) {
				// Unboxes the mapping entry, so a feature missing from the mapping throws here;
				// every feature is mapped when a time-series file is joined.
				int tsCellIndex = timeSeriesCellMapping.get(fIndex);
				List<Integer> cellIndices = m_FeatureCellIDs.get(fIndex);
				Range timeRange = null;
				if (noSection) {
					timeRange = new Range((int) m_TimeSeriesData.m_TimeVariable.getSize());
				} else {
					timeRange = section.getRange(0);
				}
				if (tsCellIndex < 0) {
					// Cell not mapped
					for (int tIndex = 0; tIndex < tsData.getShape()[0]; ++tIndex) {
						for (Integer cellIndex : cellIndices) {
							if (cellRange.contains(cellIndex)) {
								tsIndex.set(tIndex, cellIndex);
								// The index is set twice; the second set, inside the call, is the
								// one used. Cell indices are absolute, so with a section not
								// starting at cell 0 they may fall outside tsData's shape.
								tsData.setObject(tsIndex.set(tIndex, cellIndex), fillValue);
							}
						}
					}
				} else {
					// Cell is mapped
					try {
						// Reads one time-series column over the requested time range; rawTsData is
						// indexed by tIndex, which assumes the output's time extent equals that
						// range.
						Range singleCellRange = new Range(tsCellIndex, tsCellIndex);
						Section timeSeriesSection =
								new Section(Lists.newArrayList(timeRange, singleCellRange));
						Array rawTsData = m_TimeSeriesData.getTimeSeriesVariable().read(timeSeriesSection);
						for (int tIndex = 0; tIndex < tsData.getShape()[0]; ++tIndex) {
							for (Integer cellIndex : cellIndices) {
								if (cellRange.contains(cellIndex)) {
									tsIndex.set(tIndex, cellIndex);
									Object newValue = rawTsData.getObject(tIndex);
									tsData.setObject(tsIndex.set(tIndex, cellIndex), newValue);
								}
							}
						}
					} catch (InvalidRangeException | IOException readException) {
						throw new RuntimeException(
								String.format("Unable to read cell %s", tsCellIndex), readException);
					}
				}
			}
			return tsData;
		} else if (!p_Variable.hasCachedData()) {
			if (Objects.equal(m_FIDVariable, p_Variable)) {
				// Each cell gets the index of the feature it came from, so a two-polygon feature 3
				// contributes 3, 3.
				List<Integer> fids = Lists.newArrayListWithCapacity(getNumCells());
				// Loops over the multimap's total entry count, so feature indices past the last
				// feature return empty lists and add nothing.
				for (Integer fIndex = 0; fIndex < m_FeatureCellIDs.size(); ++fIndex) {
					for (int i = 0; i < m_FeatureCellIDs.get(fIndex).size(); ++i) {
						fids.add(fIndex);
					}
				}
				Array cacheData =
						Array.factory(
								DataType.INT, new int[]{fids.size()},
								ArrayUtils.toPrimitive(fids.toArray(new Integer[0])));
				NetcdfUtil.setCachedData(p_Variable, cacheData);
			} else if (m_DataVariables.containsKey(p_Variable)) {
				try {
					FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection =
							m_FeatureSource.getFeatures();
					int dvIndex = m_DataVariables.get(p_Variable);
					List<Number> data = Lists.newArrayListWithCapacity(getNumCells());
					Integer fIndex = 0;
					try (FeatureIterable featuresIterable = getFeatureIterable(featureCollection)) {
						for (SimpleFeature feature : featuresIterable) {
							// dvIndex is the schema attribute index saved at open time; the value
							// is repeated once per cell of the feature.
							Number value = (Number) feature.getAttribute(dvIndex);
							List<Integer> list = m_FeatureCellIDs.get(fIndex);
							IntStream.range(0, list.size()).forEach(i -> data.add(value));
							++fIndex;
						}
					}
					Array cacheData =
							Array.factory(p_Variable.getDataType(), new int[]{data.size()});
					for (int v = 0; v < data.size(); ++v) {
						cacheData.setObject(v, data.get(v));
					}
					NetcdfUtil.setCachedData(p_Variable, cacheData);
				} catch (IOException featureException) {
					throw new RuntimeException("Unable to read features.", featureException);
				}
			} else {
				// Variables not produced from features (other than cached ones) read as empty.
				return Array.factory(p_Variable.getDataType(), new int[0]);
			}
		}
		try {
			return p_Variable.read(p_Section);
		} catch (InvalidRangeException | IOException readException) {
			String message = String.format("Unable to read data from section %s", p_Section);
			throw new RuntimeException(message, readException);
		}
	}

	/**
	 * Processes the coordinate information and builds the underlying grid.
	 *
	 * @throws Exception if a write error occurs
	 */
	private void writeGridVariables() throws Exception {
		// x values are ordered ascending and the comparator never returns 0, so two coordinates
		// with equal x are both kept as separate entries; each vertex therefore gets its own x
		// slot rather than sharing one by value.
		SortedSet<Coordinate> xCoords = Sets.newTreeSet(new Comparator<Coordinate>() {
			@Override
			public int compare(Coordinate p_C1, Coordinate p_C2) {
				int compare = Doubles.compare(p_C1.x, p_C2.x); 
				if (compare == 0) {
					return 1;
				}
				return compare;
			}
		});
		// y values are ordered descending with the same never-equal rule, so every vertex keeps
		// its own y slot; the reversed comparator turns the tie result -1 into 1, so ties keep
		// insertion order as the x set does.
		SortedSet<Coordinate> yCoords =
				Sets.newTreeSet(Collections.reverseOrder(new Comparator<Coordinate>() {
					@Override
					public int compare(Coordinate p_C1, Coordinate p_C2) {
						int compare = Doubles.compare(p_C1.y, p_C2.y);
						if (compare == 0) {
							return -1;
						}
						return compare;
					}
				}));

		List<List<Coordinate>> coordinatesMultiList =
				Lists.newArrayListWithCapacity(getNumCells());
		FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection =
				m_FeatureSource.getFeatures();
		try (FeatureIterable featuresIterable = getFeatureIterable(featureCollection)) {
			for (SimpleFeature simpleFeature : featuresIterable) {
				Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();
				List<List<Coordinate>> multiCoords = getCoordinates(geometry);
				for (List<Coordinate> coordinates : multiCoords) {
					coordinatesMultiList.add(coordinates);
					for (Coordinate coordinate : coordinates) {
						xCoords.add(coordinate);
						yCoords.add(coordinate);
					}
				}
			}
		}

		Array yCache = Array.factory(DataType.DOUBLE, new int[]{yCoords.size()});
		Array xCache = Array.factory(DataType.DOUBLE, new int[]{xCoords.size()});
		// These maps key on the Coordinate instance's equals and hash, which compare values, so
		// two equal vertices from different cells resolve to whichever slot was stored last for
		// that value.
		final Map<Coordinate, Integer> yMap = Maps.newHashMapWithExpectedSize(yCoords.size());
		final Map<Coordinate, Integer> xMap = Maps.newHashMapWithExpectedSize(xCoords.size());
		int yCount = 0;
		for (Coordinate coordinate : yCoords) {
			yMap.put(coordinate, yCount);
			yCache.setObject(yCount, coordinate.y);
			++yCount;
		}
		int xCount = 0;
		for (Coordinate coordinate : xCoords) {
			xMap.put(coordinate, xCount);
			xCache.setObject(xCount, coordinate.x);
			++xCount;
		}

		NetcdfUtil.setCachedData(m_NetcdfFile.findVariable("y"), yCache);
		NetcdfUtil.setCachedData(m_NetcdfFile.findVariable("x"), xCache);
		Iterable<CellUG> cells =
				Iterables.transform(
						coordinatesMultiList, new Function<List<Coordinate>, CellUG>() {
							// Implements a function that takes a list of
							// coordinates as input and returns a generic cell.
							@Override
							public CellUG apply(List<Coordinate> p_Coordinates) 
							{
								return new CellUG() {
									@Override
									public Iterable<Coordinate> getVertices() 
									{
										return p_Coordinates;
									}

									@Override
									public int getXIndex(Coordinate p_Coordinate) {
										return xMap.get(p_Coordinate);
									}

									@Override
									public int getYIndex(Coordinate p_Coordinate) {
										return yMap.get(p_Coordinate);
									}
								};
							}
						});

		NetcdfVarWriterUGIosp.writeCellData(m_NetcdfFile, cells, false);
	}

	/**
	 * Provides information required when assigning a time-series text file
	 * to geometries within a shape file.
	 */
	private static class TimeSeriesData {
		/**
		 * Fill value used for variables.
		 */
		private Number m_FillValue;
		/**
		 * The time series file.
		 */
		private NetcdfFile m_TimeSeries = null;
		/**
		 * Mapping between feature indices of the shape file and cell
		 * indices defined by the time series data.
		 */
		private final Map<Integer, Integer> m_TimeSeriesCellMapping = Maps.newHashMap();
		/**
		 * Join key defined by the shape file attributes to link attribute
		 * values to columns defined in the time series file.
		 */
		private String m_TimeSeriesJoinKey;
		private int m_TimeSeriesJoinKeyIndex = -1;
		/**
		 * Time series variable defined by time series file to read time
		 * series data values from.
		 */
		private Variable m_TimeSeriesVariable;
		/**
		 * Time variable defined in the time series file.
		 */
		private Variable m_TimeVariable;

		private TimeSeriesData() {
			m_TimeSeriesJoinKey = null;
			m_TimeSeriesVariable = null;
			m_TimeVariable = null;
			m_FillValue = null;
		}

		/**
		 * Closes the time series file if open.
		 */
		public void close() {
			if (m_TimeSeries == null) {
				return;
			}
			try {
				m_TimeSeries.close();
			} catch (IOException exception) {
				log.warn("Unable to close time series file.", exception);
			}
			m_TimeSeries = null;
		}

		/**
		 * Gets the fill value.
		 *
		 * @return The fill value.
		 */
		public Optional<Number> getFillValue() {
			return Optional.ofNullable(m_FillValue);
		}

		/**
		 * Gets the time series.
		 *
		 * @return The time series.
		 */
		public NetcdfFile getTimeSeries() {
			return m_TimeSeries;
		}

		/**
		 * Gets the time series cell mapping.
		 *
		 * @return The time series cell mapping.
		 */
		public Map<Integer, Integer> getTimeSeriesCellMapping() {
			return m_TimeSeriesCellMapping;
		}

		/**
		 * Gets the time series join key.
		 *
		 * @return The time series join key.
		 */
		public String getTimeSeriesJoinKey() {
			return m_TimeSeriesJoinKey;
		}

		/**
		 * Gets the time series join key index.
		 *
		 * @return The time series join key index.
		 */
		public int getTimeSeriesJoinKeyIndex() {
			return m_TimeSeriesJoinKeyIndex;
		}

		/**
		 * Gets the time series variable.
		 *
		 * @return The time series variable.
		 */
		public Variable getTimeSeriesVariable() {
			return m_TimeSeriesVariable;
		}

		/**
		 * Gets the time variable.
		 *
		 * @return The time variable.
		 */
		public Variable getTimeVariable() {
			return m_TimeVariable;
		}

		/**
		 * Checks whether or not the time series information
		 * contained within this object is valid.
		 *
		 * @return True if there is valid time series information;
		 * otherwise, false.
		 */
		public boolean isValid() {
			if (m_TimeSeries != null) {
				return true;
			}
			return false;
		}

		/**
		 * Sets the fill value.
		 *
		 * @param p_FillValue New fill value.
		 */
		public void setFillValue(Number p_FillValue) {
			m_FillValue = p_FillValue;
		}

		/**
		 * Sets the time series.
		 *
		 * @param p_TimeSeries New time series.
		 */
		public void setTimeSeries(NetcdfFile p_TimeSeries) {
			m_TimeSeries = p_TimeSeries;
		}

		/**
		 * Sets the time series join key.
		 *
		 * @param p_TimeSeriesJoinKey New time series join key.
		 */
		public void setTimeSeriesJoinKey(String p_TimeSeriesJoinKey) {
			m_TimeSeriesJoinKey = p_TimeSeriesJoinKey;
		}

		/**
		 * Sets the time series join key index.
		 *
		 * @param p_TimeSeriesJoinKeyIndex New time series join key index.
		 */
		public void setTimeSeriesJoinKeyIndex(int p_TimeSeriesJoinKeyIndex) {
			m_TimeSeriesJoinKeyIndex = p_TimeSeriesJoinKeyIndex;
		}

		/**
		 * Sets the time series variable.
		 *
		 * @param p_TimeSeriesVariable New time series variable.
		 */
		public void setTimeSeriesVariable(Variable p_TimeSeriesVariable) {
			m_TimeSeriesVariable = p_TimeSeriesVariable;
		}

		/**
		 * Sets the time variable.
		 *
		 * @param p_TimeVariable New time variable.
		 */
		public void setTimeVariable(Variable p_TimeVariable) {
			m_TimeVariable = p_TimeVariable;
		}
	}

	/**
	 * Type of shape file.
	 */
	private enum ShapefileType {
		/**
		 * Multi-point shape type.
		 */
		MULTIPOINT,
		/**
		 * No value shape type.
		 */
		NONE,
		/**
		 * Point shape type.
		 */
		POINT,
		/**
		 * Polygon shape type.
		 */
		POLYGON,
		/**
		 * Polyline shape type.
		 */
		POLYLINE;
	}

	/**
	 * Possible hints that can be used when creating a NetCDF file representing
	 * referenced values from a shapefile.
	 */
	public enum Hint {
		/**
		 * The attribute of the shapefile to join a text file to.
		 */
		ATTRIBUTE,
		/**
		 * The index of the attribute of the shapefile to join a text file to.
		 */
		ATTRIBUTE_INDEX,
		/**
		 * The data type for how to parse a text file.
		 */
		TIMESERIES_DATA_TYPE,
		/**
		 * The value of the hint should be the path to the text file to setup as a
		 * time variable.
		 */
		TIMESERIES_FILE,
		/**
		 * The fill value to use.
		 */
		TIMESERIES_FILL_VALUE,
		/**
		 * The reference date to use.
		 */
		TIMESERIES_REFERENCE_DATE,
		/**
		 * The variable name to use.
		 */
		TIMESERIES_VARIABLE_NAME,
		/**
		 * The variable units to use.
		 */
		TIMESERIES_VARIABLE_UNITS;
	}

	/**
	 * Type of library to use when trying to find the spatial reference.
	 */
	private enum CRSLibType {
		/**
		 * Use the CERP CRS handling (reads the projection file).
		 */
		CERP,
		/**
		 * Use GDAL's java library.
		 */
		GDAL,
		/**
		 * Use Geotools' CRS library.
		 */
		GEOTOOLS;
	}
}
