package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.constants.FeatureType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.dt.GridCoordSystem;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.ft.FeatureDatasetFactoryManager;
import ucar.nc2.ncml.Aggregation;
import ucar.nc2.units.DateUnit;
import ucar.nc2.write.CDLWriter;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.LatLonRect;

/**
 * Utility methods for NetCDF file processing.
 * 
 */
public final class NetcdfUtil {
	/**
	 * Some useful special options supported by {@link #copyNetcdfData(CopyOption...)} 
	 * and related methods.
	 *
	 */
	public enum CopyOption {
		/**
		 * Add min and max to each variable attributes collection
		 * based on the data in the coordinating variable.
		 */
		ADD_MIN_MAX;
	}

	private static final Logger log = Logger.getLogger(NetcdfUtil.class);
	/**
	 * NetCDF 'default' fill values.
	 */
	final static byte NC_FILL_BYTE = -127;
	/**
	 * NetCDF 'default' fill values.
	 */
	final static double NC_FILL_DOUBLE = 9.9692099683868690e+36;
	/**
	 * NetCDF 'default' fill values.
	 */
	final static float NC_FILL_FLOAT = 9.9692099683868690e+36f;
	/**
	 * NetCDF 'default' fill values.
	 */
	final static int NC_FILL_INT = -2147483647;
	/**
	 * NetCDF 'default' fill values.
	 */
	final static long NC_FILL_INT64 = -9223372036854775806L;
	/**
	 * NetCDF 'default' fill values.
	 */
	final static short NC_FILL_SHORT = -32767;


	/**
	 * Add an attribute to a netCDF file with error checking. Adds it as a global 
	 * attribute (not coordinate based).
	 * @param p_NetcdfFile netCDF being modified, not null
	 * @param p_Attribute attribute to add, not null
	 * @return the added attribute.
	 */
	public static Attribute addAttribute(NetcdfFile p_NetcdfFile, Attribute p_Attribute) {
		// A null group makes this a root-level attribute.
		return Objects.requireNonNull(p_NetcdfFile).addAttribute(null, Objects.requireNonNull(p_Attribute));
	}

	/**
	 * Add geospatial bounding box attributes!
	 *
	 * @return the created update.
	 */
	public static NetcdfUpdater addBoundingBoxAttributes() {
		NetcdfUpdater updater = new NetcdfUpdater() {
			final Map<String, List<Integer>> m_MissingChunkSizes = Maps.newLinkedHashMap();
			final Map<String, LatLonRect> m_VariableBBoxes = Maps.newHashMap();

			@Override
			public void collect(NetcdfDataset p_Dataset) throws IOException  {
				GridDataset gds = (GridDataset) FeatureDatasetFactoryManager.wrap(FeatureType.GRID, p_Dataset, null, null);
				// Chunk sizes are gathered in the read phase because execute receives only the
				// writer.
				m_MissingChunkSizes.putAll(getChunkSizesMissing(p_Dataset));

				for (Variable variable : p_Dataset.getVariables()) {
					String variableName = getName(variable);
					GeoGrid geoGrid = gds.findGridByName(variableName);
					if(geoGrid == null) {
						continue;
					}

					GridCoordSystem coordSys = geoGrid.getCoordinateSystem();
					if(coordSys == null) {
						continue;
					}

					final LatLonRect latLonBoundingBox = coordSys.getLatLonBoundingBox();
					m_VariableBBoxes.put(variableName, latLonBoundingBox);
				}
			}

			@Override
            public void execute(NetcdfWriter p_Writer) throws IOException {
				addChunkSizes(p_Writer, m_MissingChunkSizes);
				for (Map.Entry<String, LatLonRect> variableBBox : m_VariableBBoxes.entrySet()) {
					String variableName = variableBBox.getKey();
					LatLonRect latLonRect = variableBBox.getValue();

					LatLonPoint lowerLeft = latLonRect.getLowerLeftPoint();
					LatLonPoint upperRight = latLonRect.getUpperRightPoint();
					double minLon = lowerLeft.getLongitude();
					double maxLon = upperRight.getLongitude();
					double minLat = lowerLeft.getLatitude();
					double maxLat = upperRight.getLatitude();

					// protect against bounding boxes using negative ll -> ur.
					if(latLonRect.crossDateline() || minLon >= maxLon) {
						minLon = -180d;
						maxLon = 180d;
					}

					if(minLat >= maxLat) {
						minLat = -90d;
						maxLat = 90d;
					}

					// protect against nan.
					minLon = Double.isNaN(minLon) ? -180 : minLon;
					minLat = Double.isNaN(minLat) ? -90 : minLat;
					maxLon = Double.isNaN(maxLon) ? 180 : maxLon;
					maxLat = Double.isNaN(maxLat) ? 90 : maxLat;

					// Each geospatial attribute is deleted before being added again, so the
					// updater can be re-run and the values are replaced rather than duplicated.
					Variable variable = com.google.common.base.Preconditions.checkNotNull(p_Writer.findVariable(variableName), "Unable to find variable %s", variableName);

					// longitude min
					String geospatialLonMin = "geospatial_lon_min";
					final Attribute lonMinAttr = new Attribute(geospatialLonMin, minLon);
					if(p_Writer.findVariable(variableName).findAttribute(geospatialLonMin) != null) {
						p_Writer.deleteVariableAttribute(variable, geospatialLonMin);
					}
					p_Writer.addVariableAttribute(variable, lonMinAttr);

					// longitude max
					String geospatialLonMax = "geospatial_lon_max";
					final Attribute lonMaxAttr = new Attribute(geospatialLonMax, maxLon);
					if(p_Writer.findVariable(variableName).findAttribute(geospatialLonMax) != null) {
						p_Writer.deleteVariableAttribute(variable, geospatialLonMax);
					}
					p_Writer.addVariableAttribute(variable, lonMaxAttr);

					// latitude min
					String geospatialLatMin = "geospatial_lat_min";
					final Attribute latMinAttr = new Attribute("geospatial_lat_min", minLat);
					if(p_Writer.findVariable(variableName).findAttribute(geospatialLatMin) != null) {
						p_Writer.deleteVariableAttribute(variable, geospatialLatMin);
					}
					p_Writer.addVariableAttribute(variable, latMinAttr);

					// latitude max
					String geospatialLatMax = "geospatial_lat_max";
					final Attribute latMaxAttr = new Attribute("geospatial_lat_max", maxLat);
					if(p_Writer.findVariable(variableName).findAttribute(geospatialLatMax) != null) {
						p_Writer.deleteVariableAttribute(variable, geospatialLatMax);
					}
					p_Writer.addVariableAttribute(variable, latMaxAttr);
				}
			}

			@Override
			public String toString() {
				return "addBoundingBoxAttributes";
			}
		};

		return updater;
	}



	/**
	 * Updating .nc files to include geospatial bounding box attributes. 
	 * @param p_NcFile .nc file, not null and exists
	 * @throws IOException
	 */
	public static void addBoundingBoxAttributes(File p_NcFile) throws IOException {
		try {
			NetcdfUtil.update(p_NcFile, NetcdfUtil::addBoundingBoxAttributes);
		} catch(Exception e) {
			String message = String.format("Unable to add bounding box attributes");
			throw new IOException(message, e);
		}
	}



	/**
	 * Add chunking sizes as the '_ChunkSizes' attribute, replacing any existing one.
	 * @param p_NetcdfWriter not null
	 * @param p_ChunkSizes chunk sizes by variable name, not null
	 */
	private static void addChunkSizes(NetcdfWriter p_NetcdfWriter, Map<String, List<Integer>> p_ChunkSizes) {
		for(Map.Entry<String, List<Integer>> entry : p_ChunkSizes.entrySet()) {
			String variableName = entry.getKey();
			List<Object> chunking = entry.getValue().stream().collect(Collectors.toList());
			String chunkSizesAttr = "_ChunkSizes";
			Variable variable = p_NetcdfWriter.findVariable(variableName);
			if(variable.findAttribute(chunkSizesAttr) != null) {
				p_NetcdfWriter.deleteVariableAttribute(variable, chunkSizesAttr);
			}
			// Values are passed unsigned=false, so the chunk sizes are stored as signed integers.
			final Attribute chunkingAttr = new Attribute(chunkSizesAttr, chunking);
			p_NetcdfWriter.addVariableAttribute(variable, chunkingAttr);
		}
	}



	/**
	 * Convenience method to add a dimension. Adds it as a global dimension (not 
	 * necessarily specific to single or co-ordinate variables).
	 * @param p_NetcdfFile file to which you wish to add dimension, not null
	 * @param p_Dimension dimension to add, not null
	 * @return new dimension added to the netCDF file.
	 */
	public static Dimension addDimension(NetcdfFile p_NetcdfFile, Dimension p_Dimension) {
		return Objects.requireNonNull(p_NetcdfFile).addDimension(null, Objects.requireNonNull(p_Dimension)); 
	}

	/**
	 * Add (or replace) min, max attributes for every variable that has at least
	 * one dimension and a supported data type.
	 * @return the created update.
	 */
	public static NetcdfUpdater addMinMaxAttributes() {
		NetcdfUpdater updater = new NetcdfUpdater() {
			final Map<String, List<Integer>> m_MissingChunkSizes = Maps.newLinkedHashMap();
			final Map<String, MinMax> m_VariableMinMax = Maps.newLinkedHashMap();

			@Override
			public void collect(NetcdfDataset p_Dataset) throws Exception {
				m_MissingChunkSizes.putAll(getChunkSizesMissing(p_Dataset));
				m_VariableMinMax.putAll(calculateMinMaxes(p_Dataset));
			}

			@Override
			public void execute(NetcdfWriter p_Writer) throws Exception {
				addChunkSizes(p_Writer, m_MissingChunkSizes);

				for (Map.Entry<String, MinMax> entry : m_VariableMinMax.entrySet()) {
					String dataVarName = entry.getKey();
					MinMax minMax = entry.getValue();
					Number min = minMax.min;
					Number max = minMax.max;

					Variable variable = com.google.common.base.Preconditions.checkNotNull(p_Writer.findVariable(dataVarName), "Unable to find variable %s", dataVarName);
					// MinMax holds doubles; the values are narrowed to the variable's type so the
					// attribute's type matches the data. Unlisted types keep double values.
					switch(variable.getDataType()) {
					case BYTE:
						min = min.byteValue(); 
						max = max.byteValue();
						break;
					case SHORT:
						min = min.shortValue();
						max = max.shortValue();
						break;
					case INT:
						min = min.intValue();
						max = max.intValue();
						break;
					case LONG:
						min = min.longValue();
						max = max.longValue();
						break;
					case FLOAT:
						min = min.floatValue();
						max = max.floatValue();
						break;
					case DOUBLE:
					default:
						// no need to cast min & max, keep as is.
						break;
					}

					// min
					String minAttrName = "min";
					Attribute minAttr = new Attribute(minAttrName, min);
					if(variable.findAttribute(minAttrName) != null) {
						p_Writer.deleteVariableAttribute(variable, minAttrName);
					}
					p_Writer.addVariableAttribute(variable, minAttr);

					// max
					String maxAttrName = "max";
					Attribute maxAttr = new Attribute(maxAttrName, max);
					if(variable.findAttribute(maxAttrName) != null) {
						p_Writer.deleteVariableAttribute(variable, maxAttrName);
					}
					p_Writer.addVariableAttribute(variable, maxAttr);
				}
			}

			@Override
			public String toString() {
				return "addMinMaxAttributes";
			}
		};

		return updater;
	}



	/**
	 * Updating .nc files to include (or replace) min and max attributes.
	 * 
	 * @param p_NcFile .nc file, not null and exists
	 * @throws IOException
	 * @throws InvalidRangeException 
	 */
	public static void addMinMaxAttributes(File p_NcFile) throws IOException, InvalidRangeException {
		try {
			NetcdfUtil.update(p_NcFile, NetcdfUtil::addMinMaxAttributes);
		} catch(Exception e) {
			String message = String.format("Unable to add min, max attributes");
			throw new IOException(message, e);
		}
	}

	/**
	 * Convenience method to add variable. Adds it as a global variable (not 
	 * necessarily associated to anything specific like a co-ordinate).
	 * @param p_NetcdfFile file to which you wish to add variable, not null
	 * @param p_Name name of variable being added, not null, not empty
	 * @param p_DataType data type of variable, not null
	 * @param p_Dimensions space delimited string of dimensions, not null, not
	 *  empty
	 * @return newly added variable added to the netCDF file.
	 */
	public static Variable addVariable(NetcdfFile p_NetcdfFile, String p_Name, DataType p_DataType, String p_Dimensions) {
		return Objects.requireNonNull(p_NetcdfFile).addVariable(null, p_Name, p_DataType, p_Dimensions); 
	}

	/**
	 * Convenience method to add attribute to an existing variable.
	 * @param p_NetcdfFile netCDF file being modified, not null
	 * @param p_Variable variable to which we want to add attribute, not null
	 * @param p_Attribute attribute to be added, not null
	 * @return the added attribute.
	 */
	public static Attribute addVariableAttribute(NetcdfFile p_NetcdfFile, Variable p_Variable, Attribute p_Attribute) {
		return Objects.requireNonNull(p_NetcdfFile).addVariableAttribute(Objects.requireNonNull(p_Variable), Objects.requireNonNull(p_Attribute));
	}

	/**
	 * Aggregate multiple compatible NetCDF files along dimension.
	 * @param p_NetcdfFiles NetCDF files to aggregate, not null
	 * @param p_DimName name of the dimension to use for aggregation axis, not null
	 * @return single aggregated NetCDF file, should not be null.
	 * @throws IOException trouble reading either files or processing the 
	 *  aggregate NetCDF file.
	 */
	public static NetcdfDataset aggregate(List<NetcdfFile> p_NetcdfFiles, String p_DimName) throws IOException {
		return AggregationExistingExt.createAggregation(p_NetcdfFiles, p_DimName);
	}

	/**
	 * Get min and max values for all variables associated to a given netCDF file.
	 * 
	 * Currently this method skips any variable that does not meet the following
	 * criteria:
	 * 
	 * * the variable has a data type that is internally storable as a NetCDF
	 *   data type
	 * * the variable has >=1 dimension
	 *   
	 * @param p_NcFile netCDF file over which to iterate, not null
	 * @return min and max for each variable else and empty map if none were 
	 *   found. should not be null
	 * @throws IOException error while processing netCDF files
	 * @throws InvalidRangeException 
	 * @see NetcdfVarCreator.NcDataType#fromDataType(DataType)
	 */
	public static Map<String, MinMax> calculateMinMaxes(File p_NcFile) throws IOException, InvalidRangeException {
		try (NetcdfFile nc = NetcdfFiles.open(p_NcFile.getAbsolutePath());) {
			return NetcdfUtil.calculateMinMaxes(nc);
		}
	}

	/**
	 * Get min and max values for all variables associated to a given netCDF file.
	 * 
	 * Currently this method skips any variable that does not meet the following
	 * criteria:
	 * 
	 * * the variable has a data type that is internally storable as a NetCDF
	 *   data type
	 * * the variable has >=1 dimension
	 *   
	 * @param p_NcFile netCDF file over which to iterate, not null
	 * @return min and max for each (non-skipped!) variable else and empty map if none were 
	 *   found. should not be null
	 * @throws IOException error while processing netCDF files
	 * @throws InvalidRangeException 
	 * @see NetcdfVarCreator.NcDataType#fromDataType(DataType)
	 */
	public static Map<String, MinMax> calculateMinMaxes(NetcdfFile p_NcFile) throws IOException, InvalidRangeException {
		Map<String, MinMax> variableMinMax = Maps.newHashMap();
		for (Variable variable : p_NcFile.getVariables()) {
			String shortName = getName(variable);

			// check dimensions.
			if(variable.getDimensions().size() == 0) {
				continue; // skip
			}

			// check data type can be represented internally.
			DataType dataType = variable.getDataType();
			try {
				NetcdfVarCreator.NcDataType.fromDataType(dataType);
			} catch(Throwable t) {
				log.debug(String.format("%s: skip, data type = %s", variable.getNameAndDimensions(), dataType), t);
				continue;
			}

			// slog through time, visiting each 'slice.'
			double max = -Double.MAX_VALUE;
			double min = Double.MAX_VALUE;

			Number fillValue = NetcdfVarReader.getFillValue(variable);
			int[] shape = variable.getShape();
			// Origin starts at zero in every dimension; size is 1 in every dimension except the
			// last, so each read is a one-row slice holding the full extent of the last dimension.
			// For shape [4, 3, 100] that gives 12 reads of size [1, 1, 100].
			int[] origin = shape.clone();
			int[] size = shape.clone();
			for (int i = 0; i < shape.length; i++) {
				origin[i] = 0;
			}
			for (int i = 0; i < shape.length - 1; i++) {
				size[i] = 1;
			}
			long debugInterval = 5000, debugStart = System.currentTimeMillis();
			boolean finish = false;

			while (!finish) {
				// debug
				long debugNow = System.currentTimeMillis();
				if(debugNow > debugStart + debugInterval) {
					log.debug(String.format("%s %s @ %s: %s", shortName, Arrays.toString(shape), Arrays.toString(size), Arrays.toString(origin)));
					debugStart = debugNow;
				}

				Array read = variable.read(origin, size);
				MinMax minMax = NetcdfUtil.getMinMaxSkipMissingData(read, fillValue);
				// NaN-tolerant min and max are used here because a slice made up only of fill
				// values gives +/- Double.MAX_VALUE, and these sentinels must not override values
				// found in other slices.
				min = min(min, minMax.min);
				max = max(max, minMax.max);

				// done yet?
				for(int i = shape.length-2; i >= 0; i--) {// don't check lon, slices along lat.
					if(origin[i] != shape[i]-1) {
						origin[i]++;
						break;
					}

					if(i == 0) {
						finish = true;
						break;
					}
					origin[i] = 0;
				}

				// this type requires only one slice.
				if(variable.getDimensions().size() == 1) {
					break;
				}
			}

			// If every value was skipped, min stays at Double.MAX_VALUE and max at
			// -Double.MAX_VALUE, so the pair comes out inverted rather than empty.
			MinMax minMax = new MinMax(min, max);
			log.debug(String.format("%s %s", shortName, minMax));
			variableMinMax.put(getName(variable), minMax);
		}

		return variableMinMax;
	}

	/**
	 * Cast a number to type ensuring value(s) migrate(s) correctly.
	 * @param p_Number number to cast, not null
	 * @param p_Type class type, not null. currently supports only "Java primitive"
	 *   types.
	 * @return the requested type if supported, else the given number.
	 */
	public static Number cast(Number p_Number, Class<? extends Number> p_Type) {
		com.google.common.base.Preconditions.checkArgument(p_Number != null, "Number cannot be null.");

		if(p_Type.equals(Byte.class) || p_Type.equals(byte.class)) {
			return p_Number.byteValue();
		}
		else if(p_Type.equals(Double.class) || p_Type.equals(double.class)) {
			return p_Number.doubleValue();
		}
		else if(p_Type.equals(Float.class) || p_Type.equals(float.class)) {
			return p_Number.floatValue();
		}
		else if(p_Type.equals(Integer.class) || p_Type.equals(int.class)) {
			return p_Number.intValue();
		}
		else if(p_Type.equals(Long.class) || p_Type.equals(long.class)) {
			return p_Number.longValue();
		}
		else if(p_Type.equals(Short.class) || p_Type.equals(short.class)) {
			return p_Number.shortValue();
		}

		// NOOP
		return p_Number;
	}



	/**
	 * Creates a {@link BiConsumerThrowsException} for the "smart" copying of NetCDF data 
	 * @param p_CopyOptions copy options of interest
	 * @return "smart" copie(r) for the options of interest, not null.
	 *
	 * @see NetcdfUtil#copyNetcdfData(NetcdfFile, NetcdfWriter, CopyOption...)
	 */
	public static BiConsumerThrowsException<NetcdfFile, NetcdfWriter> copyNetcdfData(CopyOption... p_CopyOptions) {
		return (src, dest) -> {
			// The min and max found while copying replace the placeholders that copyNetcdfMetadata
			// wrote, each in the type of its placeholder; a variable holding only fill values keeps them.
			for (Map.Entry<Map.Entry<String, DataType>, MinMax> entry : copyNetcdfData(src, dest, p_CopyOptions).entrySet()) {
				Variable variable = dest.findVariable(entry.getKey().getKey());
				MinMax minMax = entry.getValue();
				if (minMax.min <= minMax.max) {
					Attribute min = variable.findAttributeIgnoreCase("min");
					Attribute max = variable.findAttributeIgnoreCase("max");
					dest.updateAttribute(variable, new Attribute(getName(min), cast(minMax.min, min.getNumericValue().getClass())));
					dest.updateAttribute(variable, new Attribute(getName(max), cast(minMax.max, max.getNumericValue().getClass())));
				}
			}
		};
	}



	/**
	 * Copy NetCDF variable data.
	 * @param p_Source source file for data that will be copied, not null
	 * @param p_Destination destination file where data will be writen, not
	 *   null
	 * @param p_CopyOptions one or more copy options
	 * @return min and max per variable name and data type, when requested by
	 *   the copy options, else an empty map.
	 * @throws IOException
	 * @throws InvalidRangeException 
	 */
	public static Map<Map.Entry<String, DataType>, MinMax> copyNetcdfData(NetcdfFile p_Source, NetcdfWriter p_Destination, CopyOption... p_CopyOptions) throws IOException, InvalidRangeException {
		Set<CopyOption> opts = Sets.newHashSet(p_CopyOptions);
		Map<Map.Entry<String, DataType>, MinMax> variableMinMax = Maps.newHashMap();

		// time aggregations get special handling of their time values.
		boolean isTimeAggregation = NetcdfVarReader.isTimeAggregation(p_Source);
		for (Variable variable : p_Source.getVariables()){
			// data
			String shortName = getName(variable);
			log.debug(String.format("%s", shortName));
			Variable destVariable = p_Destination.findVariable(shortName);
			int[] shape = variable.getShape();
			int[] origin = shape.clone();
			int[] size = shape.clone();
			for (int i = 0; i < shape.length; i++) {
				origin[i] = 0;
			}
			for (int i = 0; i < shape.length - 1; i++) {
				size[i] = 1;
			}

			// multi-dimensional variables are copied slice by slice.
			if (variable.getDimensions().size() > 1) {
				double max = -Double.MAX_VALUE;
				double min = Double.MAX_VALUE;

				// The fill value is looked up only when min and max are requested; otherwise it
				// stays null and is never used.
				Number fillValue = opts.contains(CopyOption.ADD_MIN_MAX) ? NetcdfVarReader.getFillValue(variable) : null;
				long debugInterval = 5000, debugStart = System.currentTimeMillis();
				boolean finish = false;
				while (!finish) {
					// periodically report progress.
					long debugNow = System.currentTimeMillis();
					if(debugNow > debugStart + debugInterval) {
						log.debug(String.format("%s %s @ %s: %s", shortName, Arrays.toString(shape), Arrays.toString(size), Arrays.toString(origin)));
						debugStart = debugNow;
					}

					// read/write at interval.
					try {
						Array read = variable.read(origin, size);
						// The write goes to the same origin in the destination, which assumes the
						// destination variable has the same shape as the source, as
						// copyNetcdfMetadata sets up.
						p_Destination.write(destVariable, origin, read);
						// min & max?
						if(opts.contains(CopyOption.ADD_MIN_MAX)) {
							MinMax minMax = NetcdfUtil.getMinMaxSkipMissingData(read, fillValue);
							min = Math.min(min, minMax.min);
							max = Math.max(max, minMax.max);
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						// debug this exception!
						e.printStackTrace();
						// The rethrown exception names the variable and the slice position and
						// drops the original stack trace, which is printed just before.
						throw new ArrayIndexOutOfBoundsException(String.format("Variable=%s, origin=%s, size=%s", NetcdfUtil.getName(destVariable), Arrays.toString(origin), Arrays.toString(size)));
					}

					// done yet?
					for(int i = shape.length-2; i >= 0; i--) {// don't check lon, slices along lat.
						if(origin[i] != shape[i]-1) {
							origin[i]++;
							break;
						}

						if(i == 0) {
							finish = true;
							break;
						}
						origin[i] = 0;
					}
				}

				// add min, max?
				if(opts.contains(CopyOption.ADD_MIN_MAX)) {
					variableMinMax.put(new AbstractMap.SimpleImmutableEntry<>(getName(variable), variable.getDataType()), new MinMax(min, max));
				}
			}
			else if(isTimeAggregation && NetcdfVarReader.isTimeVariable(variable) && variable.getDataType().equals(DataType.INT)) {
				// shift each aggregated dataset's time values by its offset from the
				// other datasets' start dates.
				try {
					Aggregation aggregation = NetcdfVarReader.getAggregation(p_Source).get();
					List<Aggregation.Dataset> datasets = aggregation.getDatasets();
					List<Integer> sizes = Lists.newArrayList();
					List<Date> dateStarts = Lists.newArrayList();
					NetcdfVarCreator.NcTimeStep timeStep = null;
					for (Aggregation.Dataset dataset : datasets) {
						log.debug(String.format("%s %s: aggregation (%s)", shortName, Arrays.toString(shape), dataset.getLocation()));
						try (NetcdfFile ncFile = dataset.acquireFile(null)) {
							if(timeStep == null) {
								// The time step comes from the first dataset only, and every
								// dataset's start date is measured in that step.
								timeStep = NetcdfVarReader.getTimeStep(ncFile, shortName);
							}
							Variable timeVariable = ncFile.findVariable(shortName);
							String unitsString = timeVariable.getUnitsString();
							// Value 0 in the units string gives the dataset's start date, for
							// example "days since X" gives X.
							Date date = new DateUnit(unitsString).makeDate(0);
							sizes.add((int) timeVariable.getSize());
							dateStarts.add(date);
						}
					}

					// There is one offset per aggregated dataset, in the order of the datasets.
					// Each offset is added to every time value in that dataset's block of the
					// concatenated array.
					int[] offsets = NetcdfVarWriter.getDateIndexes(dateStarts, timeStep);
					Array array = variable.read();
					int outIndex = 0;
					for (int dIndex = 0; dIndex < offsets.length; dIndex++) {
						int offset = offsets[dIndex];
						// The blocks follow one another in dataset order, so each block starts at
						// the running total of the earlier sizes. For sizes [10, 12] the second
						// block covers indexes 10 through 21.
						int thisSize = sizes.get(dIndex);
						// all offset(s) of zero are no-op.
						if(offset != 0) {
							int startIndex = outIndex;
							int endIndex = outIndex + thisSize;
							for (int i = startIndex; i < endIndex; i++) {
								array.setInt(i, array.getInt(i) + offset);
							}
						}
						// do NOT forget this step.
						outIndex += thisSize;
					}

					// write!
					log.debug(String.format("%s %s: write", shortName, Arrays.toString(shape)));
					p_Destination.write(destVariable, array);
				} catch (Throwable t) {
					log.error("Failed 'smart' time aggregation copying.", t);
					// revert to standard copying.
					p_Destination.write(destVariable, variable.read());
				}
			}
			else {
				// directly write.
				log.debug(String.format("%s %s: direct write", shortName, Arrays.toString(shape)));
				p_Destination.write(destVariable, variable.read());
			}

			log.debug(String.format("%s: done.", shortName));
		}

		return variableMinMax;
	}



	/**
	 * Creates a netcdf file.
	 * 
	 * @param p_Source source file for metadata that will be copied, not null
	 * @param p_MetadataCopy step to "smartly" copy netCDF metadata, not null
	 * @param p_DataCopy step to "smartly" copy netCDF data, not null
	 * @param p_Destination desired output file, not null.
	 * @throws IOException failed to copy metadata or data.
	 * @throws InvalidRangeException 
	 */
	public static void copyNetcdfFile(NetcdfFile p_Source, BiConsumerThrowsException<NetcdfFile, NetcdfWriter> p_MetadataCopy, BiConsumerThrowsException<NetcdfFile, NetcdfWriter> p_DataCopy, File p_Destination) throws IOException, InvalidRangeException {
		// An existing destination is removed first. If it cannot be deleted the copy is aborted
		// instead of writing over it.
		if(p_Destination.exists()) {
			boolean delete = p_Destination.delete();
			if(!delete) {
				throw new IOException(String.format("Unable to delete file: %s", p_Destination.getAbsolutePath()));
			}
		}

		// try netCDF-3 first, falling back to netCDF-4 when variables are too large.
		List<NetcdfWriter.Version> versions = Lists.newArrayList(NetcdfWriter.Version.netcdf3, NetcdfWriter.Version.netcdf4);
		// Each attempt recreates the destination from scratch. The loop moves on to netcdf4 only
		// for the netCDF-3 variable size error; any other failure is rethrown, and the break ends
		// the loop after the first success.
		for(NetcdfWriter.Version version : versions) {
			log.info(String.format("Version: %s", version));
			try (NetcdfWriter writer = NetcdfWriter.createNew(version, p_Destination.getAbsolutePath());) {
				p_MetadataCopy.accept(p_Source, writer);
				// Metadata must be defined before create(); data can only be written after it.
				writer.create();
				p_DataCopy.accept(p_Source, writer);
				writer.close();
			} catch(Throwable t) {
				if(t instanceof IllegalArgumentException) {
					// Caused by: java.lang.IllegalArgumentException: Variable size in bytes=8638907800 may not exceed 2147483647 (2^31-1) or 3192838742 (2^31.57)
					String message = t.getMessage(); 
					// Matching is done on the message text, so a change to the wording of the
					// library's error would stop the fallback from happening. A null message would
					// throw NullPointerException here.
					if(message.contains("Variable size in bytes") 
							|| message.contains("may not exceed")) {
						continue; // try next version!
					}
				}
				else if(t instanceof IOException) {
					throw (IOException) t;
				}
				else if(t instanceof InvalidRangeException) {
					throw (InvalidRangeException) t;
				}
				// Checked exceptions other than IOException and InvalidRangeException, and
				// IllegalArgumentExceptions that are not the size error, are wrapped in
				// RuntimeException.
				throw new RuntimeException(t);
			}
			break;
		}
	}



	/**
	 * Copy a netCDF "file" containing related metadata and multi-variable grids.
	 * @param p_Source source file for metadata that will be copied, not null
	 * @param p_Destination desired output file where, not null.
	 * @param p_CopyOptions copy options specified, not null.
	 * @throws IOException Copying error!
	 * @throws InvalidRangeException Copying error!
	 *
	 * @see NetcdfUtil#copyNetcdfMetadata(NetcdfFile, NetcdfWriter, CopyOption...)
	 * @see NetcdfUtil#copyNetcdfData(NetcdfFile, NetcdfWriter, CopyOption...)
	 */
	public static void copyNetcdfFile(NetcdfFile p_Source, File p_Destination, CopyOption... p_CopyOptions) throws IOException, InvalidRangeException {
		copyNetcdfFile(p_Source, copyNetcdfMetadata(p_CopyOptions), copyNetcdfData(p_CopyOptions), p_Destination);
	}



	/**
	 * Creates a {@link BiConsumerThrowsException} for copying NetCDF metadata.
	 * @param p_CopyOptions zero or more copy options.
	 * @return metadata copier for the options of interest, not null.
	 * @see NetcdfUtil#copyNetcdfMetadata(NetcdfFile, NetcdfWriter, CopyOption...)
	 */
	public static BiConsumerThrowsException<NetcdfFile, NetcdfWriter> copyNetcdfMetadata(CopyOption... p_CopyOptions) {
		return (src, dest) -> copyNetcdfMetadata(src, dest, p_CopyOptions);
	}



	/**
	 * Copy NetCDF variable metadata.
	 * @param p_Source source file for metadata that will be copied, not null
	 * @param p_Destination destination file where metadata will be writen, not
	 *   null
	 * @param p_CopyOptions one or more copy options.
	 */
	public static void copyNetcdfMetadata(NetcdfFile p_Source, NetcdfWriter p_Destination, CopyOption... p_CopyOptions) {
		Set<CopyOption> opts = Sets.newHashSet(p_CopyOptions);

		log.debug(String.format("Copy metadata"));
		//  global attributes
		for (Attribute gattribute : p_Source.getRootGroup().getAttributes()){
			// skip the '_NCProperties' attribute.
			if(getName(gattribute).equals("_NCProperties")) {
				continue;
			}
			p_Destination.addAttribute(gattribute);
		}

		// dimensions
		for (Dimension dimension : p_Source.getDimensions()){
			p_Destination.addDimension(getName(dimension), dimension.getLength());
		}
		// variables and attributes
		boolean isTimeAggregation = NetcdfVarReader.isTimeAggregation(p_Source);
		for (Variable variable : p_Source.getVariables()){
			String shortName = getName(variable);
			DataType dataType = variable.getDataType();
			List<Dimension> dimensions = variable.getDimensions();
			Variable destVariable = p_Destination.addVariable(shortName, dataType, dimensions); // variables can be reference using short names.
			boolean hasMin = false, hasMax = false;
			for (Attribute attribute : variable.getAttributes()){
				String attrName = getName(attribute);
				// The name match ignores case, so an existing "MIN" or "Max" also counts as
				// present and blocks the placeholder.
				if("min".equalsIgnoreCase(attrName)) {
					hasMin = true;
				}
				else if("max".equalsIgnoreCase(attrName)) {
					hasMax = true;
				}

				p_Destination.addVariableAttribute(destVariable, attribute);
			}

			// add min, max attribute?
			if(opts.contains(CopyOption.ADD_MIN_MAX)) {
				// Placeholders filled with the fill value are added only to multi-dimensional
				// variables. These are the only variables copyNetcdfData computes min and max for,
				// so the placeholders reserve the attributes in the header so that real values can
				// replace them later.
				if(dimensions.size() > 1) {
					if(!hasMin || !hasMax) {
						Number fillValue = NetcdfVarReader.getFillValue(variable);
						if(!hasMin) {
							p_Destination.addVariableAttribute(destVariable, new Attribute("min", fillValue));
						}
						if(!hasMax) {
							p_Destination.addVariableAttribute(destVariable, new Attribute("max", fillValue));
						}
					}
				}
			}

			// fix dates units based on the first aggregation entry (e.g. based on
			// the first file entry).
			String unitsAttr = "units";
			if(isTimeAggregation && NetcdfVarReader.isTimeVariable(variable)) {
				if(variable.findAttribute(unitsAttr) != null) {
					Aggregation aggregation = NetcdfVarReader.getAggregation(p_Source).get();
					List<Aggregation.Dataset> datasets = aggregation.getDatasets();
					if(datasets.isEmpty()) {
						// This continue skips only the units fix for this variable; its other
						// metadata has already been copied.
						continue;
					}
					Aggregation.Dataset firstDataset = datasets.get(0);
					try (NetcdfFile ncFile = firstDataset.acquireFile(null)) {
						Variable timeVariable = ncFile.findVariable(shortName);
						String unitsString = timeVariable.getUnitsString();
						p_Destination.deleteVariableAttribute(destVariable, unitsAttr);
						p_Destination.addVariableAttribute(destVariable, new Attribute(unitsAttr, unitsString));
					} catch (IOException e) {
						String message = String.format("Unable to copy time variable units metadata.");
						log.error(message, e);
					}
				}
			}
		}
		log.debug(String.format("Copy metadata: done."));
	}

	/**
	 * Creates an NcML document for joining datasets along an aggregation
	 * dimension.
	 * @param p_FileNames names of files that need to be aggregated, not null,
	 *   not empty
	 * @param p_AggregationDimName name of the dimension that defines 
	 *   aggregation, not null. 
	 * @return an NcML document for joining datasets along an aggregation
	 *   dimension, should not be null or empty.
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public static final String createNcMLAggregation(String p_AggregationDimName, Iterable<String> p_FileNames) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		docBuilder = dbfac.newDocumentBuilder();
		// The Document
		Document doc = docBuilder.newDocument();
		// XML elements
		String netcdfNodeName = "netcdf";
		Element netcdfTop = doc.createElement(netcdfNodeName);
		// Files are joined in the order of p_FileNames along an existing dimension.
		netcdfTop.setAttribute("xmlns", "http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2");

		Element aggregation = doc.createElement("aggregation");
		aggregation.setAttribute("dimName", p_AggregationDimName);
		aggregation.setAttribute("type", "joinExisting");
		for (String fileName : p_FileNames) {
			Element netcdfEntry = doc.createElement(netcdfNodeName);
			netcdfEntry.setAttribute("location", fileName);
			aggregation.appendChild(netcdfEntry);
		}
		netcdfTop.appendChild(aggregation);
		doc.appendChild(netcdfTop); 

		try (ByteArrayOutputStream fos = new ByteArrayOutputStream();) {
			Transformer transformer = null;
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(fos);
			try {
				transformer.transform(source, result);
			}
			finally {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					Assert.fail("Unable to close stream.");
				}
			}
			// Closing a ByteArrayOutputStream has no effect, so reading its contents after close
			// is valid. Note that the close failure path calls a JUnit assertion.
			return fos.toString();
		} catch (IOException e2) {
			throw new ParserConfigurationException(String.format("ByteArrayOutputStream failure: %s", e2.getMessage()));
		}
	}

	/**
	 * Determine selection for the variable to be plotted.
	 * @param p_VariableNames list for which selection should be made, not null, not empty.
	 * @param p_Default default variable name
	 * @param p_SelectionHelper find the 'best' item in a list when there is no selection
	 * @return selected variable or best option according to helper, else null.
	 */
	public static String determineSelectedVariable(Collection<String> p_VariableNames, String p_Default, Function<Collection<String>, String> p_SelectionHelper) {
		// A match is any name that equals the default ignoring case or contains it ignoring case.
		// p_Default must not be null.
		return select(p_VariableNames, v -> v.equalsIgnoreCase(p_Default) || v.toLowerCase().contains(p_Default.toLowerCase()), p_SelectionHelper);
	}

	/**
	 * Finish a netCDF file that has been modified.
	 * @param p_NetcdfFile netCDF to be finished, not null
	 */
	public static void finish(NetcdfFile p_NetcdfFile) {
		Objects.requireNonNull(p_NetcdfFile).finish();
	}

	/**
	 * Get CDL for a given data set instance.
	 * @param p_Dataset file for which the CDL will be returned, not null
	 * @return string representation of the given file in CDL, should not be
	 *   null or empty
	 */
	public static String getCDL(NetcdfFile p_Dataset) {
		StringWriter out = new StringWriter();
		CDLWriter.writeCDL(p_Dataset, out, false);
		return out.toString();
	}

	/**
	 * Get CDL for dataset referenced by a particular location (file name or 
	 * URI).
	 * @param p_Location netCDF file name or URI, not null
	 * @return CDL for the dataset at the given location, else an empty string 
	 *   if there was a problem.
	 */
	public static String getCDL(String p_Location) {
		// Any failure opening the dataset or writing its CDL is logged, and an empty string is
		// returned.
		String cdl = "";
		try (NetcdfFile nc = NetcdfDatasets.openDataset(p_Location);) {
			cdl = getCDL(nc);
		} catch(Throwable t) {
			log.warn("Unable to get CDL", t);
			// just leave blank
		}
		return cdl;
	}

	/**
	 * Get chunk sizes, but only for variables lacking them (or unlimited ones).
	 * @param p_Dataset dataset for which we are getting chunking info, not null
	 * @return chunking information for each variable else and empty map if none
	 *   were found. should not be null
	 */
	private static Map<String, List<Integer>> getChunkSizesMissing(NetcdfFile p_Dataset) {
		Map<String, List<Integer>> chunkSizes = Maps.newLinkedHashMap();

		// only relevant for netcdf 4.
		if(! NetcdfWriter.isNetcdfVersion4Available()) {
			return chunkSizes;
		}

		// now update chunking if it needs to be.
		for (Variable variable : p_Dataset.getVariables()) {
			log.debug(String.format("%s", getName(variable)));

			List<Dimension> dimensions = variable.getDimensions();
			if(dimensions.size() == 0) {
				// skip scalar variables.
				continue;
			}

			// get from existing chunking attribute (if it exists)
			Attribute chunkSizesAttr = variable.findAttribute("_ChunkSizes");
			List<Integer> chunking = Lists.newArrayList();
			if(chunkSizesAttr != null) {
				Array values = chunkSizesAttr.getValues();
				for(int i = 0; i < values.getSize(); i++) {
					chunking.add(values.getInt(i));
				}
			}

			// already chunked and not unlimited, nothing to do.
			if(!chunking.isEmpty() && !variable.isUnlimited()) {
				continue;
			}

			// chunk by 1 along all dimensions but the last, which is taken whole.
			chunking.clear();
			for(int i = 0; i < dimensions.size() - 1; i++) {
				chunking.add(1);
			}
			// For dimensions [time=5, lat=20, lon=30] the chunking comes out as [1, 1, 30].
			chunking.add(Iterables.getLast(dimensions).getLength());

			// done!
			String variableName = getName(variable);
			log.debug(String.format("%s: %s", variableName, chunking.stream().map(String::valueOf).collect(Collectors.joining(" ,"))));
			chunkSizes.put(variableName, chunking);
		}

		return chunkSizes;
	}

	/**
	 * Get default fill value(s) for a given number data type.
	 * @param p_Type type of number for which a fill value is needed, not null,
	 *   and at this time must be a Java primitive or primitive's 
	 *   reference type.
	 * @return fill value used to represent no value (not null or undefined) for
	 *   the given number data type.
	 * @see NetcdfUtil#NC_FILL_BYTE
	 * @see NetcdfUtil#NC_FILL_DOUBLE
	 * @see NetcdfUtil#NC_FILL_FLOAT
	 * @see NetcdfUtil#NC_FILL_INT
	 * @see NetcdfUtil#NC_FILL_INT64
	 * @see NetcdfUtil#NC_FILL_SHORT
	 * @see NetcdfUtil#getFillValueDefault(Number)
	 */
	public static Number getFillValueDefault(Class<? extends Number> p_Type) {
		com.google.common.base.Preconditions.checkNotNull(p_Type, "Type required.");
		Number fillValue = null;

		if(p_Type.equals(Integer.class) || p_Type.equals(int.class)) {
			// These defaults are type maxima or NaN, which differs from the NC_FILL constants
			// above; isFillValue accepts both.
			fillValue = Integer.MAX_VALUE;
		}
		else if(p_Type.equals(Float.class) || p_Type.equals(float.class)) {
			fillValue = Float.NaN;
		}
		else if(p_Type.equals(Double.class) || p_Type.equals(double.class)) {
			fillValue = Double.NaN;
		}
		else if(p_Type.equals(Short.class) || p_Type.equals(short.class)) {
			fillValue = (short) 32767;
		}
		else if(p_Type.equals(Byte.class) || p_Type.equals(byte.class)) {
			fillValue = (byte) 127;
		}
		else if(p_Type.equals(Long.class) || p_Type.equals(long.class)) {
			fillValue = Long.MAX_VALUE;
		}
		else {
			throw new UnsupportedOperationException("Type not handled.");
		}

		return fillValue;
	}

	/**
	 * Get fill value for the type of a given number instance if possible.
	 * @param p_SampleNumber number for which we are identifying appropriate fill
	 *   value
	 * @return fill value used to represent no value (not null or undefined) for
	 *   the given number data type.
	 * @see NetcdfUtil#NC_FILL_BYTE
	 * @see NetcdfUtil#NC_FILL_DOUBLE
	 * @see NetcdfUtil#NC_FILL_FLOAT
	 * @see NetcdfUtil#NC_FILL_INT
	 * @see NetcdfUtil#NC_FILL_INT64
	 * @see NetcdfUtil#NC_FILL_SHORT
	 * @see NetcdfUtil#getFillValueDefault(Class)
	 */
	public static Number getFillValueDefault(Number p_SampleNumber) {
		com.google.common.base.Preconditions.checkArgument(p_SampleNumber != null, "Provided number is null.");

		return getFillValueDefault(p_SampleNumber.getClass());
	}



	/**
	 * Get min and max for an array checking for fill values and "missing" 
	 * values.
	 * @param p_Array returns min and max (skipping fill and missing values) from
	 *  this data array, not null
	 * @param p_MissingValue potential missing value to be skippped in min max
	 *  calculation
	 * @return minimum and maximum values for array's given data values, else 
	 *  +/- Double.MAX_VALUE if there aren't any.
	 */
	public static MinMax getMinMaxSkipMissingData(Array p_Array, Number p_MissingValue) {
		IndexIterator iter = p_Array.getIndexIterator();
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;

		// standard implementation: looking through every value
		while (iter.hasNext()) {
			Number valN = (Number) iter.getObjectNext();
			// drop special values.
			if(Objects.equals(valN, p_MissingValue) || isFillValue(valN)) {
				continue;
			}

			double val = valN.doubleValue();
			if (val > max) {
				max = val;
			}
			if (val < min) {
				min = val;
			}
		}
		return new MinMax(min, max);
	}



	/**
	 * Get the name from the attribute.
	 * @param p_Attribute attribute for which the name will be extracted, not null
	 * @return name of the specified attribute, which should not be empty. important
	 *   to note is that the "shortname" is returned.
	 */
	public static String getName(Attribute p_Attribute) {
		return Objects.requireNonNull(p_Attribute).getShortName();
	}

	/**
	 * Get the name from the dimension.
	 * @param p_Dimension dimension for which the name will be extracted, not null
	 * @return name of the specified dimension, which should not be empty. important
	 *   to note is that the "shortname" is returned.
	 */
	public static String getName(Dimension p_Dimension) {
		return Objects.requireNonNull(p_Dimension).getShortName();
	}

	/**
	 * Get the name for the given variable.
	 * @param p_Variable variable for which the name will be extracted, not null
	 * @return name of the specified variable, which should not be empty. important
	 *   to note is that the "shortname" is returned.
	 */
	public static String getName(Variable p_Variable) {
		return Objects.requireNonNull(p_Variable).getShortName();
	}

	/**
	 * Is the given number equal to a "fill value" (null or missing value)?
	 * @param p_Number number for which this method is checking fill value. 
	 *   in the range supported as a valid 'fill value' (e.g. no type 
	 *   conversion.
	 * @return true if the given number is equal to one of it's primitive type's
	 *   fill values (e.g. -127 for byte, etc), else false for allowed 
	 *   unexpected values such as -127 long. 
	 */
	public static boolean isFillValue(Number p_Number) {
		// A null value is treated as a fill value.
		if(p_Number == null) {
			return true;
		}

		Class<? extends Number> type = p_Number.getClass();
		if(type.equals(Integer.class) || type.equals(int.class)) {
			int v = p_Number.intValue();
			// Both this class's default for the type (MAX_VALUE) and the NC_FILL constant count as
			// fill values. For int, 2147483647 and -2147483647 both match.
			return getFillValueDefault(type).intValue() == v || NC_FILL_INT == v;
		}
		else if(type.equals(Float.class) || type.equals(float.class)) {
			float v = p_Number.floatValue();
			// NaN and infinities are also treated as fill values for floating point types.
			return Float.isNaN(v) || Float.isInfinite(v) || Float.compare(NC_FILL_FLOAT, v) == 0;
		}
		else if(type.equals(Double.class) || type.equals(double.class)) {
			double v = p_Number.doubleValue();
			return Double.isNaN(v) || Double.isInfinite(v) || Double.compare(NC_FILL_DOUBLE, v) == 0;
		}
		else if(type.equals(Short.class) || type.equals(short.class)) {
			short v = p_Number.shortValue();
			return getFillValueDefault(type).shortValue() == v || NC_FILL_SHORT == v;
		}
		else if(type.equals(Byte.class) || type.equals(byte.class)) {
			byte v = p_Number.byteValue();
			return getFillValueDefault(type).byteValue() == v || NC_FILL_BYTE == v;
		}
		else if(type.equals(Long.class) || type.equals(long.class)) {
			long v = p_Number.longValue();
			return getFillValueDefault(type).longValue() == v || NC_FILL_INT64 == v;
		}

		// Boxed types other than the six primitive wrappers, such as BigDecimal, are rejected.
		throw new UnsupportedOperationException("Type not handled.");
	}
	/**
	 * Check to see if a string represents a legal CDM object name.
	 * @param p_Name name to check, not null
	 * @return true if name is valid, else false
	 */
	public static boolean isValidNetcdfObjectName(String p_Name) {
		// A name is valid only if the library's cleanup of it leaves it unchanged.
		return Objects.equals(p_Name, NetcdfFiles.makeValidCdmObjectName(p_Name));
	}

	/**
	 * Log a dataset's CDL to netcdf's logger instance.
	 * @param p_Dataset dataset for which the CDL will be returned and logged,
	 *  not null
	 * @throws IOException trouble printing out CDL for darsset
	 * @see NetcdfUtil#logCDL(NetcdfFile, Logger)
	 */
	public static void logCDL(NetcdfFile p_Dataset) throws IOException {
		logCDL(p_Dataset, NetcdfUtil.log);
	}

	/**
	 * Log a dataset's CDL to a specified logger instance.
	 * @param p_Dataset dataset for which the CDL will be returned and logged,
	 *  not null
	 * @param p_Logger logger to which the CDL content will be written, not null
	 * @see NetcdfUtil#logCDL(NetcdfFile)
	 */
	public static void logCDL(NetcdfFile p_Dataset, Logger p_Logger) throws IOException {
		com.google.common.base.Preconditions.checkNotNull(p_Dataset, "Dataset required.");
		com.google.common.base.Preconditions.checkNotNull(p_Logger, "Logger required.");
		p_Logger.info(getCDL(p_Dataset));
	}

	/**
	 * Return max(A,B) ignoring any NaNs. 
	 * @param p_A value A to compare, not be NaN
	 * @param p_B value B to compare, not NaN
	 * @return largest value, e.g. max(A,B) as dictated by natural order.
	 * @see #min(double, double)
	 */
	public static double max(double p_A, double p_B) {
		// A NaN on either side is ignored. The result is NaN only when both arguments are NaN.
		if(Double.isNaN(p_A)) {
			return p_B;
		}
		if(Double.isNaN(p_B)) {
			return p_A;
		}
		return Math.max(p_A, p_B);
	}

	/**
	 * Return min(A,B) ignoring any NaNs. 
	 * @param p_A value A to compare, not be NaN
	 * @param p_B value B to compare, not NaN
	 * @return smallest value, e.g. min(A,B) as dictated by natural order.
	 * @see #max(double, double)
	 */
	public static double min(double p_A, double p_B) {
		if(Double.isNaN(p_A)) {
			return p_B;
		}
		if(Double.isNaN(p_B)) {
			return p_A;
		}
		return Math.min(p_A, p_B);
	}

	/**
	 * Return min and max values of the given two arguments, ignoring NaNs
	 * @param p_A min/max pair
	 * @param p_B min/max pair
	 * @return transposed min and max that isn't restricted to members of other
	 *   min/max pairs
	 * @see #min(double, double)
	 * @see #max(double, double)
	 */
	public static MinMax minMax(MinMax p_A, MinMax p_B) {
		// Each side is merged with the NaN-tolerant min and max; neither pair may be null.
		return new MinMax(min(p_A.min, p_B.min), max(p_A.max, p_B.max));
	}

	/**
	 * Select an item from a collection.
	 * @param p_Items collection of items for which a selection will be made
	 *  not null
	 * @param p_Filter logic for filtering the collection for the item to select,
	 *  not null
	 * @param p_SelectionHelper function to find the 'best' item in a list when there is no selection
	 * @param <E> type of objects provided in original items list
	 * @return matching value if one exists, else the provided filtered list as
	 *  transferred by the helper
	 */
	public static <E> E select(Collection<E> p_Items, Predicate<E> p_Filter, Function<Collection<E>, E> p_SelectionHelper) {
		com.google.common.base.Preconditions.checkArgument(!p_Items.isEmpty(), "Empty collection");
		com.google.common.base.Preconditions.checkArgument(p_Filter != null, "Filter cannot be null");
		com.google.common.base.Preconditions.checkArgument(p_SelectionHelper != null, "Selection helper must be provided.");

		List<E> collect = p_Items.stream().filter(p_Filter).collect(Collectors.toList());
		// Behaves the same as the helper choosing among every item when nothing matches. Exactly
		// one match is returned directly, and several matches go back to the helper.
		if(collect.isEmpty()) {
			// nothing matched, let the helper choose from all items.
			return p_SelectionHelper.apply(p_Items);
		}
		if(collect.size() == 1) {
			return collect.get(0);
		}

		// several matches, let the helper choose among them.
		return p_SelectionHelper.apply(collect);
	}



	/**
	 * Set the cached data of a variable.
	 * @param p_Variable variable that needs caching
	 * @param p_Array array to use
	 */
	public static void setCachedData(Variable p_Variable, Array p_Array) {
		Objects.requireNonNull(p_Variable).setCachedData(Objects.requireNonNull(p_Array));
	}



	/**
	 * Update a netCDF file to have the last modified date to match the requested
	 * date.
	 * @param p_LastModified desired last modified date.
	 * @return updater changing the date of last modification in netCDF to the
	 *  requested date.
	 */
	public static NetcdfUpdater setLastModified(Date p_LastModified) {
		NetcdfUpdater updater = new NetcdfUpdater() {
			private final String attrName = "history";
			private final String attrValue;

			{
				// The date is formatted once when the updater is built, and execute replaces the
				// global "history" attribute with it.
				attrValue = Dates.toDateTimeStringISO(p_LastModified);
			}

			@Override
			public void collect(NetcdfDataset p_Dataset) throws Exception {
				// nothing to collect.
			}

			@Override
			public void execute(NetcdfWriter p_Writer) throws Exception {
				p_Writer.deleteAttribute(attrName);
				p_Writer.addAttribute(new Attribute(attrName, attrValue));
			}

			@Override
			public String toString() {
				return String.format("setLastModified(%s)", attrValue);
			}
		};

		return updater;
	}



	/**
	 * Updates a given netCDF file. This method is designed to separate the read
	 * and write phases in order to work in the presence of certain (compressed)
	 * file formats.
	 * 
	 * The read phase involves opening a netCDF and collecting information
	 * needed during the writing phase.
	 * 
	 * The write phase involves reopening that netCDF, now in "edit" mode, and
	 * executing the updates with any help they need from the information
	 * collected (probably in the read phase) before exiting edit mode.
	 * @param p_NcFile file being updated, not null and should point to existing
	 *   file of NetCDF data
	 * @param p_NetcdfUpdateCreators updates(s) that will be applied to the netCDF
	 *   file. Should not be null or empty.
	 * @throws Exception trouble reading, writing, or closing netCDF, or running
	 *   an update.
	 */
	public static void update(File p_NcFile, Collection<NetcdfUpdateCreator> p_NetcdfUpdateCreators) throws Exception {
		Objects.requireNonNull(p_NetcdfUpdateCreators, "Creators collection cannot be null.");

		log.debug(String.format("Starting update(s)"));
		// Creators are turned into updaters up front so that the same updater instance carries
		// what it collected in the read phase into the write phase.
		List<NetcdfUpdater> updaters = p_NetcdfUpdateCreators.stream().map(m -> m.create()).collect(Collectors.toList());

		// let each creator collect information as needed.
		try (NetcdfDataset nc = NetcdfDatasets.openDataset(p_NcFile.getAbsolutePath());) {
			int updaterIndex = 0;
			for(NetcdfUpdater updater : updaters) {
				try {
					log.debug(String.format("Updater %s (%s): collect phase", updaterIndex+1, updater));
					updater.collect(nc);
					updaterIndex++;
				} catch(Exception e) {
					// updaterIndex counts only updaters that succeeded, so this number is
					// zero-based while the debug log above is one-based.
					throw new Exception(String.format("Failed to run updater %s (%s) during read.", updaterIndex, updater), e);
				}
			}
		}

		// let each creator execute the appropriate update if it needs it.
		try (NetcdfWriter w = NetcdfWriter.writerFor(p_NcFile.getAbsolutePath())) {
			// Attribute changes need redefine mode; if an updater fails, the exception skips the
			// call that leaves redefine mode.
			w.setRedefineMode(true);
			int updaterIndex = 0;
			for(NetcdfUpdater updater : updaters) {
				log.debug(String.format("Updater %s (%s): execute phase", updaterIndex+1, updater));
				try {
					updater.execute(w);
					updaterIndex++;
				} catch(Exception e) {
					throw new Exception(String.format("Failed to run updater %s (%s) during write.", updaterIndex, updater), e);
				}
			}
			w.setRedefineMode(false);
		}

		log.debug(String.format("Finished update(s)"));
	}



	/**
	 * Updates a given netCDF file. This method is designed to separate the read
	 * and write phases in order to work in the presence of certain (compressed)
	 * file formats.
	 * 
	 * The read phase involves opening a netCDF and collecting information
	 * needed during the writing phase.
	 * 
	 * The write phase involves reopening that netCDF, now in "edit" mode, and
	 * executing the updates with any help they need from the information
	 * collected (probably in the read phase) before exiting edit mode.
	 * @param p_NcFile file being updated, not null and should point to existing
	 *   file of NetCDF data
	 * @param p_NetcdfUpdateCreators updates(s) that will be applied to the netCDF
	 *   file. Should not be null or empty.
	 * @throws Exception trouble reading, writing, or closing netCDF, or running
	 *   an update.
	 */
	public static void update(File p_NcFile, NetcdfUpdateCreator... p_NetcdfUpdateCreators) throws Exception {
		List<NetcdfUpdateCreator> creators = Arrays.asList(p_NetcdfUpdateCreators);
		update(p_NcFile, creators);
	}



	/**
	 * Update min and max values if this value exceeds past and current values
	 * in the given min/max pair.
	 * @param p_Value number from which the provided min and max will be updated
	 * @param p_MinMax a pair of minimum and maximum values, not null
	 */
	public static void updateMinMax(Number p_Value, MinMax p_MinMax) {
		// Merging into the pair is NaN tolerant, so a NaN value leaves it unchanged.
		p_MinMax.min = min(p_Value.doubleValue(), p_MinMax.min);
		p_MinMax.max = max(p_Value.doubleValue(), p_MinMax.max);
	}




	/**
	 * It makes no sense to instantiate a utility class.
	 */
	private NetcdfUtil() {
		// nothing to see here...
	}
}
