package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.SchedulingRule;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.geotools.data.DataStore;
import org.geotools.data.DataStoreFinder;
import org.geotools.data.FeatureSource;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import ucar.ma2.MAMath;

/**
 * Static utilities and methods for dealing with shapefiles.
 *
 */
public class ShapefileUtil {

  private static final Logger log = Logger.getLogger(ShapefileUtil.class);
  private static final long MESSAGE_UPDATE_INTERVAL = 500; // millis
  private static final String MIN_MAX_JOB_FAMILY = "MinMaxJob";
  private static final String MIN_MAX_JOB_NAME = "Calculating min/max of dataset";

  private enum LibType { GDAL, GEOTOOLS, JEM }

  /**
   * Calculates, in a background job, the min/max of values of the attribute, omitting the fill
   * value. For the feature ID, the value will be a unique number based on the linear index of the
   * feature within the collection, starting at 1.
   *
   * @param p_FilePath
   * @param p_Attribute Attribute for min/max values. If the attribute is {@code "Feature ID"}, this
   *     indicates to use the unique feature number as the attribute value.
   * @param p_JobChangeListener Listener to respond to the calculation job's finish.
   * @param p_MinMax Reference to instance that can store the results.
   */
  public static void calculateMinMax(final String p_FilePath, final String p_Attribute,
      IJobChangeListener p_JobChangeListener, final MAMath.MinMax p_MinMax) {

    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath), "Invalid file path.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_Attribute), "Invalid attribute name.");

    final Job m_MinMaxJob = new Job(MIN_MAX_JOB_NAME) {

      @Override
      public boolean belongsTo(Object p_Obj) {
        return Objects.equal(p_Obj, MIN_MAX_JOB_FAMILY);
      }

      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        Logging.beginTask(p_Monitor, "Preparing to calculate min/max...", IProgressMonitor.UNKNOWN);

        ShapeModel dataset = new ShapeModel();
        try {
          Preconditions.checkState(dataset.open(p_FilePath), "Unable to open file: %s", p_FilePath);
        } catch (Throwable t) {
          String message = String.format("Unable to open shapefile '%s' for min/max calculation",
              p_FilePath);
          log.error(message, t);
          dataset.reset();
          dataset = null;
          return new Status(IStatus.ERROR, "gov.pelvovio.jem.spatial.model", message, t);
        }

        // Calculate min/max
        MAMath.MinMax tmpMinMax;
        try {
          Optional<MAMath.MinMax> optMinMax =
              getMinMaxSkipFillValue(dataset, p_Attribute, p_Monitor);
          // An empty result leaves p_MinMax unchanged; the job still returns OK.
          tmpMinMax = optMinMax.orElse(null);
        } catch (Exception e) {
          String message = "Could not get min/max from file.";
          log.error("Could not get min/max from file.", e);
          return new Status(IStatus.ERROR, "gov.pelvovio.jem.spatial.model", message, e);
        } finally {
          dataset.reset();
          dataset = null;
        }

        // Checked after the dataset is released so a cancelled run never writes a partial result
        // into p_MinMax.
        if (p_Monitor.isCanceled()) {
          return Status.CANCEL_STATUS;
        }

        if (tmpMinMax != null) {
          p_MinMax.min = tmpMinMax.min;
          p_MinMax.max = tmpMinMax.max;
        }

        log.info(String.format("Min/Max: %s, %s", p_MinMax.min, p_MinMax.max));

        return Status.OK_STATUS;
      }

    };

    if (p_JobChangeListener != null) {
      m_MinMaxJob.addJobChangeListener(p_JobChangeListener);
    }

    m_MinMaxJob.setUser(true);
    m_MinMaxJob.setPriority(Job.INTERACTIVE);
    // The shared rule makes min/max jobs run one at a time; belongsTo above lets callers find or
    // cancel them as one family.
    m_MinMaxJob.setRule(SchedulingRule.of(MIN_MAX_JOB_FAMILY));

    m_MinMaxJob.schedule();
  }

  /**
   * Creates a suitable {@link ITableViewerData} instance to bridge the gap between this class and
   * the JEM tables in the view layer.
   *
   * @param p_AttributeNameProvider
   */
  public static ITableViewerData<SimpleFeature> createTableData(
      Supplier<Collection<String>> p_AttributeNameProvider) {
    return new ShapefileUtilClosure2(p_AttributeNameProvider);
  }

  public static Function<AttributeDescriptor, String> getAttributeToStringTransformer() {
    return new Function<AttributeDescriptor, String>() {

      @Override
      public String apply(AttributeDescriptor p_Attribute) {
        String localPart = p_Attribute.getName().getLocalPart();
        // The shapefile geometry attribute is shown as "Feature ID", matching the name used for
        // FID min/max and in the attribute type map.
        String name = Objects.equal(localPart, "the_geom") ? "Feature ID" : localPart;

        return String.format("%s (%s)", name, p_Attribute.getType().getBinding().getSimpleName());
      }

    };
  }

  /**
   * Returns a mapping of attributes and their respective Java internal types. If the attribute is
   * not in the attributes list, it is replaced with {@code Feature ID}.
   *
   * @param p_FilePath Path of shapefile.
   * @return Mapping of attribute names to their Java internal types.
   * @throws Exception
   */
  public static Map<String, Class<?>> getAttributeTypes(String p_FilePath) throws Exception {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath), "Invalid file path.");

    ShapeModel dataset = new ShapeModel();
    ImmutableMap.Builder<String, Class<?>> bindings = ImmutableMap.builder();

    try {
      Preconditions.checkState(dataset.open(p_FilePath), "Unable to open file: %s", p_FilePath);

      ImmutableList<String> attributes = ImmutableList.copyOf(dataset.getAttributesList());
      Preconditions.checkState(!attributes.isEmpty(), "File does not contain any valid attributes.");

      Map<String, AttributeType> attributeTypes = dataset.getAttributeTypes();
      for (Map.Entry<String, AttributeType> entry : attributeTypes.entrySet()) {
        String attributeName = entry.getKey();
        AttributeType attributeType = entry.getValue();

        // Names missing from the attributes list, in practice the geometry attribute, are stored
        // under "Feature ID"; if several such names exist, the map builder rejects the duplicate
        // key.
        if (!attributes.contains(attributeName)) {
          attributeName = "Feature ID";
        }

        bindings.put(attributeName, attributeType.getBinding());
      }
    } finally {
      dataset.reset();
      dataset = null;
    }
    return bindings.build();
  }

  /**
   * Returns a {@link DataStore} instance for the given shapefile.
   *
   * @param p_URI Path of the shapefile on the local disk.
   * @throws IOException
   */
  static DataStore getDataStore(String p_URI) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_URI), "Invalid argument for URI.");

    try {
      File file = new File(p_URI);
      Map<String, Serializable> connectParameters = new HashMap<>();
      connectParameters.put("url", file.toURI().toURL());
      // Asks the GeoTools shapefile store to build a spatial index for the file.
      connectParameters.put("create spatial index", true);

      // DataStoreFinder returns null when no factory accepts the parameters; callers then fail
      // when they first use the store.
      return DataStoreFinder.getDataStore(connectParameters);
    } catch (MalformedURLException e) {
      log.error(MoreObjects.toStringHelper("Bad URI specified for file.").add("uri", p_URI).toString(),
          e);
      throw e;
    } catch (IOException e) {
      log.error(MoreObjects.toStringHelper("Unable to read shapefile.").add("uri", p_URI).toString(), e);
      throw e;
    }
  }

  /**
   * Returns the single feature source for this shapefile.
   *
   * @param p_DataStore
   * @throws IOException
   */
  @SuppressWarnings("unchecked")
  static FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(DataStore p_DataStore)
      throws IOException {
    String[] typeNames = p_DataStore.getTypeNames();
    String typeName;
    // Only the first type name is used; an empty array is not checked and would throw rather than
    // reach the IOException below.
    if (typeNames != null && (typeName = typeNames[0]) != null) {
      SimpleFeatureSource featureSource = p_DataStore.getFeatureSource(typeName);
      if (featureSource == null) {
        throw new IOException("Unable to retrieve feature source from data store.");
      }
      return featureSource;
    } else {
      throw new IOException("No type names in data store, unable to read.");
    }
  }

  /**
   * Returns the min/max of values of the attribute, omitting the fill value. For the feature ID,
   * the value will be a unique number based on the linear index of the feature within the
   * collection, starting at 1.
   *
   * @param p_ShapeModel ShapeModel instance that is open with a valid file and attribute schema.
   * @param p_Attribute Attribute of interest, or {@code "Feature ID"} to use this feature's linear
   *     index within the collection.
   * @param p_Monitor User-generated progress monitor for this action.
   * @return Optional with {@link MAMath.MinMax} instance if a min/max can be calculated. Note that
   *     if the attribute is a {@link String} or other non-numeric object, or if the attribute values
   *     are all equal to the attribute's fill value, the returned {@link Optional} will have no
   *     value.
   * @throws Exception
   */
  private static Optional<MAMath.MinMax> getMinMaxSkipFillValue(ShapeModel p_ShapeModel,
      String p_Attribute, IProgressMonitor p_Monitor) throws Exception {
    Preconditions.checkNotNull(p_ShapeModel, "Shape model cannot be null.");
    Preconditions.checkNotNull(p_Attribute, "Attribute cannot be null.");
    Preconditions.checkArgument(p_ShapeModel.isValid(), "Shape model is not valid.");

    Map<String, AttributeType> attributeTypes = p_ShapeModel.getAttributeTypes();
    boolean isFID = Objects.equal("Feature ID", p_Attribute);

    Preconditions.checkArgument(attributeTypes.containsKey(p_Attribute) || isFID,
        "Attribute %s not found.", p_Attribute);

    AttributeType attributeType = attributeTypes.get(p_Attribute);
    if (isFID) {
      // Feature ID will be the first attribute in the schema list
      AttributeDescriptor attributeDesc = p_ShapeModel.getAttributeSchema().get(0);
      attributeType = attributeDesc.getType();
    }

    Class<?> binding = attributeType.getBinding();
    if (!Number.class.isAssignableFrom(binding) && !isFID) {
      log.info("Non-numeric attribute.");
      return Optional.empty();
    }

    // Starts inverted (min at the largest double, max at the most negative) so the first accepted
    // value replaces both; if they are still like this afterwards, no value was accepted.
    MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
    Number fillValue = NetcdfVarCreator.NcDataType.fromClassType(binding).fillValueDefault();

    Logging.beginTask(p_Monitor, "Examining feature collection.", IProgressMonitor.UNKNOWN);
    // An AtomicInteger is used here and below because the per-feature callback is a lambda, which
    // can only capture effectively final references.
    AtomicInteger numFeatures = new AtomicInteger(p_ShapeModel.getFeatureCollection().size());
    log.info(new StringBuilder("Found ").append(numFeatures).append(" features.").toString());

    // A single feature is reported as an unknown amount of work
    if (numFeatures.get() == 1) {
      numFeatures.set(-1);
    }

    Logging.beginTask(p_Monitor, "Calculating min/max data values...", numFeatures.get());
    if (p_Monitor != null && p_Monitor.isCanceled()) {
      log.info("Cancelled.");
      return Optional.empty();
    }

    AtomicInteger featureNum = new AtomicInteger(0);
    AtomicLong nextUpdate = new AtomicLong(System.currentTimeMillis() + MESSAGE_UPDATE_INTERVAL);

    Logging.subTask(p_Monitor, new StringBuilder("Retrieving ").append(numFeatures)
        .append(" features.").toString());

    Supplier<Boolean> isCancelled = p_Monitor == null ? () -> false : p_Monitor::isCanceled;

    ShapeModel.forEach(p_ShapeModel.getFeatureCollection(), isCancelled, (p_Feature) -> {
      Number value;

      featureNum.incrementAndGet();
      // Progress text is refreshed at most once per MESSAGE_UPDATE_INTERVAL (500 ms) to limit UI
      // updates; worked(1) is still reported for every feature.
      boolean doMessageUpdate = (System.currentTimeMillis() >= nextUpdate.get());
      if (doMessageUpdate) {
        nextUpdate.set(System.currentTimeMillis() + MESSAGE_UPDATE_INTERVAL);
      }

      if (doMessageUpdate) {
        Logging.subTask(p_Monitor,
            new StringBuilder("Feature #").append(featureNum.get()).append(" of ")
                .append(numFeatures.get()).toString());
      }

      if (isFID) {
        // The running count is used as the value, so features number from 1: with three features,
        // min is 1 and max is 3.
        value = featureNum;
      } else {
        // A null attribute value would throw on doubleValue() below and abort the whole
        // calculation.
        value = (Number) p_Feature.getAttribute(p_Attribute);
      }

      double doubleValue = value.doubleValue();

      // NaN and infinities are skipped, as are values equal to the type's default fill value; the
      // Number equals() only matches when the fill value is itself a Double.
      if (Doubles.isFinite(doubleValue) && !fillValue.equals(doubleValue)) {
        minMax.min = Math.min(minMax.min, doubleValue);
        minMax.max = Math.max(minMax.max, doubleValue);
      }

      if (p_Monitor != null) {
        p_Monitor.worked(1);
      }
    });

    if (p_Monitor != null && p_Monitor.isCanceled()) {
      return Optional.empty();
    }

    // Both bounds unchanged means every value was skipped or there were no features, which is
    // reported as no result instead of the placeholder extremes.
    if (Objects.equal(minMax.min, Double.MAX_VALUE)
        && Objects.equal(minMax.max, -Double.MAX_VALUE)) {
      return Optional.empty();
    } else {
      return Optional.of(minMax);
    }
  }

  /**
   * Get the spatial reference for this shapefile, returned as a {@link CoordinateReferenceSystem}.
   * Each library is tried in turn until one detects the CRS.
   *
   * @param p_FilePath
   * @throws IOException
   */
  static Optional<CoordinateReferenceSystem> getSpatialReference(String p_FilePath) throws IOException {
    Throwable throwable = null;
    Optional<CoordinateReferenceSystem> crs = Optional.empty();

    // Tried in this order and the first CRS found wins; a library that throws does not stop the
    // others from being tried.
    for (LibType type : new LibType[]{ LibType.GEOTOOLS, LibType.JEM, LibType.GDAL }) {
      try {
        crs = getSpatialReference(p_FilePath, type);
        if (crs.isPresent()) {
          log.debug(MoreObjects.toStringHelper("CRS detection passed ").add("method", type)
              .add("file", p_FilePath).toString());
          return crs;
        } else {
          log.debug(MoreObjects.toStringHelper("CRS detection failed ").add("method", type)
              .add("file", p_FilePath).toString());
        }
      } catch (Throwable t) {
        // Only the first failure is kept, so the reported cause comes from the earliest library
        // that threw, even if later ones threw as well.
        if (throwable == null) {
          throwable = t;
        }
      }
    }

    // A library that returned empty after another threw still ends in an exception here, because
    // any recorded throwable outranks an empty result.
    if (throwable instanceof IOException) {
      throw (IOException) throwable;
    }

    if (throwable != null) {
      throw new IOException(new StringBuilder("Unable to detect CRS for file: ").append(p_FilePath)
          .toString(), throwable);
    }

    return Optional.empty();
  }

  /**
   * Get the spatial reference for this shapefile, using the specified library, returned as a
   * {@link CoordinateReferenceSystem}.
   *
   * @param p_FilePath
   * @param p_DetectionMethod
   * @throws IOException
   */
  private static Optional<CoordinateReferenceSystem> getSpatialReference(String p_FilePath,
      LibType p_DetectionMethod) throws IOException {
    Preconditions.checkNotNull(p_FilePath, "Invalid file path provided.");
    Preconditions.checkNotNull(p_DetectionMethod, "Invalid library type provided.");
    Preconditions.checkArgument(new File(p_FilePath).exists(),
        "File path points to a nonexistent file.");

    switch (p_DetectionMethod) {
      case GDAL: {
        ogr.RegisterAll();

        // Neither the data source nor the layer or spatial reference is checked for null before
        // use; any failure surfaces as a thrown exception that the caller records.
        DataSource dataStore = ogr.Open(p_FilePath);
        Layer layer = dataStore.GetLayer(0);
        SpatialReference spatialRef = layer.GetSpatialRef();

        String wkt = spatialRef.ExportToPrettyWkt();
        CoordinateReferenceSystem crs = null;
        try {
          crs = GeotoolsCRSFactory.createGeotoolsCRS(wkt);
        } catch (Exception e) {
          String message = new StringBuilder("Unable to create CRS from WKT: ").append(wkt).toString();
          throw new IOException(message, e);
        }
        return Optional.ofNullable(crs);
      }

      case GEOTOOLS: {
        DataStore dataStore = null;
        try {
          dataStore = getDataStore(p_FilePath);

          String[] typeNames = dataStore.getTypeNames();
          String typeName;
          if (typeNames == null || (typeName = typeNames[0]) == null) {
            return Optional.empty();
          }

          SimpleFeatureType schema = dataStore.getSchema(typeName);
          if (schema == null) {
            return Optional.empty();
          }

          CoordinateReferenceSystem crs = schema.getCoordinateReferenceSystem();
          return Optional.ofNullable(crs);
        } finally {
          if (dataStore != null) {
            dataStore.dispose();
          }
        }
      }

      case JEM: {
        String wkt = getWKT(p_FilePath);
        CoordinateReferenceSystem crs = null;
        try {
          // Rename ESRI-specific parameters and strip METADATA blocks before parsing
          log.info("WKT (pre):  " + wkt);
          // The ESRI parameter name is renamed to the one the GeoTools WKT parser expects; any
          // other spelling passes through unchanged.
          wkt = wkt.replace("Central_Parallel", "latitude_of_origin");
          if (wkt.indexOf("METADATA[") >= 0) {
            // The pattern is greedy, so it removes from the first METADATA[ up to the last digit
            // followed by a closing bracket anywhere later in the string.
            wkt = wkt.replaceAll("METADATA\\[.*[0-9]\\]", "");
          }
          log.debug("WKT (post): " + wkt);
          crs = GeotoolsCRSFactory.createGeotoolsCRS(wkt);
        } catch (Exception e) {
          String message = new StringBuilder("Unable to create CRS from WKT: ").append(wkt).toString();
          log.error(message, e);
        }
        return Optional.ofNullable(crs);
      }

      default:
        throw new IllegalArgumentException("Unhandled library type.");
    }
  }

  private static String getWKT(String p_FilePath) throws IOException {
    Preconditions.checkNotNull(p_FilePath, "Invalid file path.");
    Preconditions.checkArgument(new File(p_FilePath).exists(), "File does not exist: %s", p_FilePath);

    // The sibling projection file is found by swapping the extension text, so a path whose
    // extension is not lowercase ".shp" maps to itself.
    String prjFile = p_FilePath.replaceFirst("\\.shp$", ".prj");
    Preconditions.checkArgument(new File(prjFile).exists(), "Projection file does not exist: %s",
        prjFile);

    // Open projection file
    Charset chars = Charset.forName("ISO-8859-1");
    CharsetDecoder decoder = chars.newDecoder();
    String wkt = "";

    // A plain FileInputStream makes Channels.newChannel return its FileChannel
    try (InputStream stream = new FileInputStream(prjFile);
        ReadableByteChannel channel = Channels.newChannel(stream);
        FileChannel fileChannel = (FileChannel) channel) {
      ByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
      buffer.position((int) fileChannel.position());
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      // Decoding stops when this buffer fills, so only the first 8192 characters of the projection
      // file are kept; ISO-8859-1 maps each byte to one character.
      CharBuffer charBuffer = CharBuffer.allocate(8192);
      decoder.decode(buffer, charBuffer, true);
      buffer.limit(buffer.capacity());
      charBuffer.flip();

      wkt = charBuffer.toString();
    }

    return wkt;
  }

  /**
   * Opens the model at the given URI.
   *
   * @param p_FilePath Local file path to the data source.
   * @return Model instance built from the file's geometries, attributes and CRS.
   * @throws Exception if an error occurs reading the file.
   */
  public static GeometryModel open(String p_FilePath) throws Exception {
    GeometryModel.Builder builder = GeometryModel.builder();
    DataStore dataStore = ShapefileUtil.getDataStore(p_FilePath);

    try {
      FeatureSource<SimpleFeatureType, SimpleFeature> featureSource =
          ShapefileUtil.getFeatureSource(dataStore);
      SimpleFeatureType schema = featureSource.getSchema();
      List<AttributeDescriptor> attributeDescriptors = schema.getAttributeDescriptors();

      // CRS
      Optional<CoordinateReferenceSystem> crs = ShapefileUtil.getSpatialReference(p_FilePath);
      // get() assumes some library found a CRS; an empty result throws NoSuchElementException, so
      // a shapefile without a usable projection cannot be opened.
      CerpCRS cerpCRS = CerpCRSFactory.getCerpCRSFromWKT(crs.get().toWKT());
      builder.withCRS(cerpCRS);

      // Attributes
      List<String> attributeNames = Lists.newArrayList();
      for (AttributeDescriptor attributeDescriptor : attributeDescriptors) {
        String attributeName = attributeDescriptor.getName().getLocalPart();
        attributeNames.add(attributeName);
      }
      builder.withAttributeNames(attributeNames);

      // Geoms
      FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection =
          featureSource.getFeatures();
      try (FeatureIterator<SimpleFeature> features = featureCollection.features()) {
        while (features.hasNext()) {
          SimpleFeature simpleFeature = features.next();

          Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();

          // Get the record and add it to the builder
          List<String> attributeValues = Lists.newArrayList();
          // Values are read by position, matching the order of attributeNames taken from the
          // schema descriptors above.
          for (int i = 0; i < attributeNames.size(); ++i) {
            Object attribute = simpleFeature.getAttribute(i);

            // Cannot convert geometries to string directly. Use geom type and shortened list of
            // coordinates instead.
            if (attribute instanceof Geometry) {
              Geometry geom = (Geometry) attribute;
              attributeValues.add(String.format("%s %s", geom.getGeometryType(),
                  ArrayUtils.toString(Logging.abbreviate(geom.getCoordinates()))));
            } else {
              attributeValues.add(String.valueOf(attribute));
            }
          }

          builder.withGeometry(geometry, attributeValues);
        }
      }
    } finally {
      // Disposed even when reading fails, so the data store does not stay open.
      dataStore.dispose();
    }

    return builder.build();
  }

}
