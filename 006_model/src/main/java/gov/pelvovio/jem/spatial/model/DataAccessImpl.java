/*
 * Reads one data variable from a NetCDF dataset and exposes its coordinates, dates, fill value,
 * coordinate reference system and per-cell values through DataAccess, while subclasses handle the
 * file's particular layout. The constructor does all setup in one pass: it parses the properties,
 * opens the dataset through the provider, calls determineCoordinateVariables so the subclass can
 * name the axes, resolves a CRS, caches the x and y coordinate lists and builds the date lists.
 * Each read here opens its own dataset through openNetcdfDataset and closes it with
 * try-with-resources. Subclasses supply cell IDs, counts, envelopes and geometry through the
 * protected setters and abstract hooks; buildSpatialIndex needs setCellIDs to have been called
 * first.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Properties;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.util.NamedAnything;
import ucar.nc2.util.NamedObject;

/**
 * Partial implementation of {@link DataAccess}. Common functionality has been
 * generalized here but still must be extended for uniquely formatted files.
 */
public abstract class DataAccessImpl implements DataAccess {

  private static final Logger log = Logger.getLogger(DataAccessImpl.class);
  
  /**
   * Edges per cell, set through setNumEdges, which only accepts values above 2.
   */
  private int m_CellEdges;
  /**
   * Supplied by the subclass through setCellIDs; until then getCellIDs fails with a
   * NullPointerException.
   */
  private Iterable<Integer> m_CellIDs;
  private final CRSTransformer m_CRSTransformer;
  /**
   * Null means no known range, which getDataRange reports as an empty Optional; filled from the
   * MIN_MAX property or setDataRange.
   */
  private MAMath.MinMax m_DataRange;
  /**
   * Produces a fresh dataset on each call; it opens m_FilePath unless the DATASET_PROVIDER
   * property supplies a Callable.
   */
  private Callable<NetcdfDataset> m_DatasetProvider;
  private final String m_DataVariableName;
  /**
   * The same instance formats the date names and parses them back in internalPrepareDates, so both
   * directions use one pattern and zone.
   */
  private final DateFormat m_DateFormat;
  /**
   * Positions in the time dimension; starts as the requested indices, defaults to every time step,
   * and is then narrowed to indices the time variable actually has.
   */
  private ImmutableList<Integer> m_DateIndexList;
  private ImmutableList<Date> m_DateListAsDates;
  private ImmutableList<String> m_DateListAsStrings;
  /**
   * One entry per time step across the closed span from the first to the last kept index, not one
   * per kept index.
   */
  private ImmutableList<NamedObject> m_DateNamedObjects;
  private final String m_FilePath;
  /**
   * Two forms of the fill value from different readers; isMissingValue compares against the Number
   * form.
   */
  private final Comparable<? extends Number> m_FillValue;
  private final Number m_FillValueNumber;
  /**
   * True only when the axis has at least two values and the first is smaller than the second.
   */
  private final boolean m_HasXCoordsAscending;
  private final boolean m_HasYCoordsAscending;
  private Envelope2D m_LatLonEnvelope;
  private Envelope2D m_NativeEnvelope;
  private final NetcdfVarCreator.NcDataType m_NcDataType;
  private int m_NumCells;
  private NetcdfVarCreator.NcTimeStep m_TimeStep;
  private String m_TimeVariableName;
  private String m_TimeVariableUnits;
  private final String m_Units;
  /**
   * X values in file order; Y values are stored reversed when the file's first two Y values
   * ascend, so file values 10, 20, 30 are held as 30, 20, 10.
   */
  private final ImmutableList<Number> m_XCoordinates;
  private String m_XVariableName;
  private String m_XVariableUnits;
  private final ImmutableList<Number> m_YCoordinates;
  private String m_YVariableName;
  private String m_YVariableUnits;

  /**
   * You must extend and explicitly call this from the constructor of your
   * implementing class.
   * 
   * @param p_Properties Required properties:
   *        {@link gov.pelvovio.jem.spatial.model.DataAccessInit#FILE_PATH},
   *        {@link gov.pelvovio.jem.spatial.model.DataAccessInit#VARIABLE_NAME}.
   *        Optional properties:
   *        {@link gov.pelvovio.jem.spatial.model.DataAccessInit#DATE_INDICES},
   *        {@link gov.pelvovio.jem.spatial.model.DataAccessInit#MIN_MAX},
   *        {@link gov.pelvovio.jem.spatial.model.DataAccessInit#DATASET_PROVIDER}.
   * @throws Exception if the file or its variables cannot be read
   */
  public DataAccessImpl(Properties p_Properties) throws Exception {
    // Fails with IllegalArgumentException before any property is read.
    Preconditions.checkArgument(p_Properties != null, 
        "Supplied properties are null.");
    
    Object filePathObj = p_Properties.get(DataAccessInit.FILE_PATH);
    // The factory turns the property object into a path; a null or empty result stops construction
    // here.
    m_FilePath = DataAccessFactory.getFilePath(filePathObj);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_FilePath), 
        "File path is required but not provided.");

    String dataVariableName = (String) p_Properties.getRequiredCast(
        DataAccessInit.VARIABLE_NAME);

    Object dateIndicesObj = p_Properties.get(DataAccessInit.DATE_INDICES);
    // For an unrecognised type, such as a String, setDateIndexList assigns nothing, so the field
    // keeps its default null and the check below rejects it.
    setDateIndexList(dateIndicesObj);
    Preconditions.checkArgument(m_DateIndexList != null, 
        "Unable to convert to date indices list: %s", dateIndicesObj);
    m_DataRange = (MAMath.MinMax) p_Properties.getOptionalCast(DataAccessInit.MIN_MAX);
    log.info(MoreObjects.toStringHelper("Created data access ")
        .add("variable", dataVariableName).add("file", m_FilePath)
        .toString());

    // UTC is fixed so the same instant renders the same text whatever the JVM's default zone.
    m_DateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss'Z'");
    m_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Empty defaults matter for static files: that branch of internalPrepareDates never fills
    // m_DateListAsDates, so it stays this empty list.
    m_DateListAsDates = ImmutableList.of();
    m_DateNamedObjects = ImmutableList.of();
    m_DateListAsStrings = ImmutableList.of();
    
    // The lambda reads m_FilePath, which is already assigned above.
    m_DatasetProvider = () -> NetcdfDatasets.openDataset(m_FilePath);
    Object datasetProvider = p_Properties.get(DataAccessInit.DATASET_PROVIDER);
    // Any other value type is ignored and the default provider stays in place.
    if (datasetProvider instanceof Callable) {
      m_DatasetProvider = (Callable<NetcdfDataset>)datasetProvider;
    }
    
    // This handle is closed when the constructor ends; the helpers called inside open their own
    // datasets.
    try (NetcdfDataset nc = openNetcdfDataset()) {
      Variable dataVariable = nc.findVariable(dataVariableName);
      Preconditions.checkNotNull(dataVariable, 
          "Data variable '%s' not found.", dataVariableName);
      m_DataVariableName = dataVariableName;
      m_NcDataType = NetcdfVarCreator.NcDataType.fromDataType(
          dataVariable.getDataType());
      
      // The subclass hook must call the x and y name and unit setters, checked just below; setting
      // a time variable name is what makes the data temporal.
      determineCoordinateVariables();
      Preconditions.checkState(this.getXVariableName() != null, 
          "Coordinate variables not properly determined (x).");
      Preconditions.checkState(this.getYVariableName() != null, 
          "Coordinate variables not properly determined (y).");
      Preconditions.checkState(this.getXVariableUnits() != null, 
          "Coordinate variable units not properly determined (x).");
      Preconditions.checkState(this.getYVariableUnits() != null, 
          "Coordinate variable units not properly determined (y).");
      
      // An empty list means every step: a time variable of size 5 gives [0, 1, 2, 3, 4], and no
      // time variable gives [0].
      if (m_DateIndexList.isEmpty()) {
        if (this.getTimeVariableName() == null) {
          m_DateIndexList = ImmutableList.of(0);
        } else {
          m_DateIndexList = ImmutableList.copyOf(ContiguousSet.create(
              Range.closedOpen(0, (int)this.getTimeVariable(nc).getSize()), 
              DiscreteDomain.integers()));
        }
      }
      
      // CRS resolution tries three sources in order: the data variable's own attributes, then
      // plain WGS84 when both axes are latitude/longitude, then a scan of every variable for a
      // projection.
      CerpCRS crs = createCRS();
      if (crs != null) {
        m_CRSTransformer = new CRSTransformer(crs);
      } else if (NetcdfVarReader.isLatLong(this.getXVariable(nc)) && 
          NetcdfVarReader.isLatLong(this.getYVariable(nc))) {
        log.info("Attempting to create CRS manually using WGS84.");
        m_CRSTransformer = new CRSTransformer();
      } else {
        // look for any variable that describes a projection
        Set<CerpCRS> crsSet = Sets.newHashSet();
        for (Variable v : nc.getVariables()) {
          try {
            // checkNotNull turns a null factory result into an exception, so such variables are
            // logged and skipped like any other failure.
            crsSet.add(Preconditions.checkNotNull(CerpCRSFactoryUG
                .getCerpCRS(v, "m"), "Can't create CerpCRS"));
          } catch (Throwable t) {
            log.warn("Not a projection variable: " + v, t);
          }
        }
        // With several projection variables, which one is taken depends on HashSet iteration
        // order.
        if (crsSet.size() >= 1) {
          m_CRSTransformer = new CRSTransformer(crsSet.iterator().next());
        } else {
            m_CRSTransformer = null;
        }
      }
      // A null transformer from every branch ends construction with IllegalStateException.
      Preconditions.checkState(this.getCRSTransformer() != null, 
          "Unable to determine coordinate reference system! Please "
                  + "ensure data variable has proper attributes.");
      
      m_FillValue = Variables.getFillValue(dataVariable);
      m_FillValueNumber = NetcdfVarReader.getFillValue(dataVariable);
      
      
      Array xCoords = null;
      Array yCoords = null;
      
      // Any failure reading either axis is rethrown with both variable names attached, keeping the
      // original as the cause.
      try {
        xCoords = this.getXCoordsArray();
        yCoords = this.getYCoordsArray();
      } catch (Throwable t) {
        throw new Exception(MoreObjects.toStringHelper("Couldn't read "
            + "coordinate variable information from file.")
            .add("xVar", this.getXVariable(nc))
            .add("yVar", this.getYVariable(nc))
            .toString(), t);
      }
      
      // Only the first two values decide the direction; a single-value axis counts as not
      // ascending.
      m_HasXCoordsAscending = xCoords.getSize() >= 2 
          && xCoords.getDouble(0) < xCoords.getDouble(1);
      m_HasYCoordsAscending = yCoords.getSize() >= 2 
          && yCoords.getDouble(0) < yCoords.getDouble(1);
      
      if (this.hasYCoordsAscending()) {
        // flip reverses dimension 0, so the Y list built below runs in the reversed order.
        yCoords = yCoords.flip(0);
      }
      
      ImmutableList.Builder<Number> xBuilder = ImmutableList.builder();
      Index xIndex = xCoords.getIndex();
      // Index.set(i) with one argument walks a one-dimensional array; each element must be a
      // Number or the cast throws ClassCastException.
      for (int i = 0; i < xCoords.getSize(); i++) {
          Object object = xCoords.getObject(xIndex.set(i));
          xBuilder.add((Number) Number.class.cast(object));
      }
      m_XCoordinates = xBuilder.build();
      
      ImmutableList.Builder<Number> yBuilder = ImmutableList.builder();
      Index yIndex = yCoords.getIndex();
      for (int i = 0; i < yCoords.getSize(); i++) {
          Object object = yCoords.getObject(yIndex.set(i));
          yBuilder.add((Number) Number.class.cast(object));
      }
      m_YCoordinates = yBuilder.build();
      
      log.info("Coordinate variables: " + this.getXVariableName() + "(" + 
          this.getXCoordinates().size() + "), " + this.getYVariableName() + 
          "(" + this.getYCoordinates().size() + ")");
      
      // Must follow determineCoordinateVariables, because hasTemporalData depends on the time
      // variable name that hook sets.
      this.internalPrepareDates();
      if (this.hasTemporalData()) {
        Preconditions.checkState(this.getTimeVariableUnits() != null, "Coordinate variable units not properly determined (time).");
      }
      
      String unitsString = dataVariable.getUnitsString();
      // A variable without units yields an empty string, so getUnits never returns null.
      m_Units = (unitsString != null) ? unitsString : "";
    }
  }

  /**
   * Builds one geometry per cell ID through createGeometry and hands each to spatialIndexInsert,
   * logging the elapsed milliseconds; cell IDs must already be set.
   */
  protected void buildSpatialIndex() {
    long currentTimeMillis = System.currentTimeMillis();
    this.getCellIDs().map(this::createGeometry).forEach(this::spatialIndexInsert);
    log.info(String.format("Build spatial index (%sms)", 
        System.currentTimeMillis() - currentTimeMillis));
  }
  
  /**
   * Looks up a CRS attached to the data variable in a separately opened dataset; a null result
   * makes the constructor try the fallbacks.
   */
  protected CerpCRS createCRS() throws Exception {
    try (NetcdfDataset nc = this.openNetcdfDataset()) {
      return Variables.getCRS(nc, m_DataVariableName);
    }
  }
  
  protected abstract DataAccessGeometry createGeometry(int p_CellIndex);
  
  protected abstract void determineCoordinateVariables() throws Exception;

  /**
   * Identity is file path, variable name and date index list only, so two subclass instances with
   * the same triple compare equal; hashCode uses the same three fields.
   */
  @Override
  public boolean equals(Object p_Obj) {
    if (this == p_Obj) {
      return true;
    }
    
    if (!(p_Obj instanceof DataAccessImpl)) {
      return false;
    }
    
    DataAccessImpl other = (DataAccessImpl)p_Obj;
    if (Objects.equal(m_FilePath, other.m_FilePath) && 
        Objects.equal(m_DataVariableName, other.m_DataVariableName) && 
        Objects.equal(m_DateIndexList, other.m_DateIndexList)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public Stream<Integer> getCellIDs() {
    return StreamSupport.stream(Preconditions.checkNotNull(m_CellIDs)
        .spliterator(), false);
  }
  
  @Override
  public Object getCoordinatesAs1DJavaArray(
      Class<? extends Number> p_WantType, Dim p_Axis) {
    Variable var = null;
    
    try (NetcdfDataset nc = this.openNetcdfDataset()) {
      switch(p_Axis) {
        case X:
          var = this.getXVariable(nc);
          break;
        case Y:
          var = this.getYVariable(nc);
          break;
        default:
          throw new IllegalArgumentException(String.format(
              "Invalid axis: %s.", p_Axis));
      }
      
      Array array = var.read(new int[1], new int[] {(int)var.getSize()});
      DataType dataType = DataType.getType(p_WantType);
      return array.get1DJavaArray(dataType.getPrimitiveClassType());  
    } catch (Throwable t) {
      log.error(MoreObjects.toStringHelper("Unable to read information from "
          + "variable.").add("dataAccess", this)
          .add("variable", (var != null) ? var : "null")
          .add("size", (var != null) ? var.getSize() : "null")
          .toString(), t);
    }
    
    return null;
  }

  @Override
  public CerpCRS getCRS() {
    return this.getCRSTransformer().getNativeCerpCRS();
  }

  @Override
  public CRSTransformer getCRSTransformer() {
    return m_CRSTransformer;
  }

  protected abstract DataAccessGeometry getDataAccessGeometry(
      DimSpec p_Origin);
  
  @Override
  public Optional<MAMath.MinMax> getDataRange() {
    return Optional.ofNullable(m_DataRange);
  }

  protected Variable getDataVariable(NetcdfDataset p_NC) {
    return p_NC.findVariable(this.getDataVariableName());
  }

  @Override
  public String getDataVariableName() {
    return m_DataVariableName;
  }
  
  @Override
  public String getDateAsString(int p_DateIndex) {
    // The argument is a position in the named date list, not a raw time index in the file;
    // out-of-range positions throw IndexOutOfBoundsException.
    return m_DateNamedObjects.get(p_DateIndex).toString();
  }

  @Override
  public ImmutableList<Integer> getDateIndexList() {
    return m_DateIndexList;
  }

  @Override
  public ImmutableList<Date> getDateListAsDates() {
    return m_DateListAsDates;
  }

  @Override
  public ImmutableList<String> getDateListAsStrings() {
    return m_DateListAsStrings;
  }

  @Override
  public Optional<NetcdfVarCreator.NcTimeStep> getDateTimeStep() {
    return Optional.ofNullable(m_TimeStep);
  }

  @Override
  public Comparable<? extends Number> getFillValue() {
    return m_FillValue;
  }

  @Override
  public Number getFillValueNumber() {
    return m_FillValueNumber;
  }

  protected abstract Stream<DataAccessGeometry> getGeometry();
  
  @Override
  public Geometry getGeometry(DimSpec p_Origin) {
    return this.getDataAccessGeometry(p_Origin).getGeometry();
  }

  @Override
  public Optional<DimSpec> getGridIndex(Coordinate p_Coordinate) {
    Stream<DataAccessGeometry> result = this.newGeometryQuery()
        .forNativeCoordinate(p_Coordinate).execute();
    Optional<DataAccessGeometry> findFirst = result.findFirst();
    
    if (findFirst.isPresent()) {
      return Optional.of(findFirst.get().getCellIndex());
    } else {
      return Optional.empty();
    }
  }

  @Override
  public NetcdfVarCreator.NcDataType getNcDataType() {
    return m_NcDataType;
  }

  @Override
  public int getNumCells() {
    return m_NumCells;
  }

  @Override
  public int getNumEdges() {
    return m_CellEdges;
  }
  
  protected Variable getTimeVariable(NetcdfDataset p_NC) {
    return p_NC.findVariable(this.getTimeVariableName());
  }

  @Override
  public String getTimeVariableName() {
    return m_TimeVariableName;
  }
  
  @Override
  public String getTimeVariableUnits() {
    return m_TimeVariableUnits;
  }
  
  @Override
  public String getUnits() {
    return m_Units;
  }
  
  @Override
  public Number[] getValuesAt(DimSpec p_Index, IProgressMonitor p_Monitor) {
    return getValuesAt(p_Index, 0, getDateIndexList().size(), p_Monitor);
  }
  
  @Override
  public Number[] getValuesAt(List<DimSpec> p_Indices, int p_DateIndex, IProgressMonitor p_Monitor) {
    Preconditions.checkArgument(p_DateIndex >= 0 && p_DateIndex < getDateIndexList().size(), "Invalid start date index: %s (%s - %s).", p_DateIndex, 0, getDateIndexList().size());

    Number[] values = new Number[p_Indices.size()];
    for (int i = 0; i < p_Indices.size(); ++i) {
      values[i] = getValuesAt(p_Indices.get(i), p_DateIndex, 1, p_Monitor)[0];
    }
    return values;
  }
  
  @Override
  public ImmutableList<Callable<Number>> getValuesAt(List<DimSpec> p_Indices, ValueAggregationMethod p_ValueCalculationMethod, IProgressMonitor p_Monitor) {
    Preconditions.checkArgument(p_Monitor != null, "Progress monitor cannot be null.");

    final ValueAggregationMethod valueCalcMethod = p_ValueCalculationMethod;
    final List<DimSpec> coordIndices = p_Indices;

    if (coordIndices.isEmpty()) {
      return null;
    }

    ImmutableList.Builder<Callable<Number>> builder = ImmutableList.builder();
    for (int timeIndex = 0; timeIndex < getDateIndexList().size(); ++timeIndex) {
      final int tIndex = timeIndex;
      builder.add(new Callable<Number>() {
        /** Cached result of the first calculation */
        private Number value = null;

        @Override
        public Number call() throws Exception {
          // Only a non-null result is cached, so a null value is recomputed on each call.
          if (this.value == null) {
            // Passes a null monitor to the aggregating overload even though this method itself
            // requires a monitor.
            this.value = getValuesAt(coordIndices, tIndex, 1, valueCalcMethod, null)[0];
          }

          return this.value;
        }

      });
    }

    return builder.build();
  }
  
  @Override
  public List<Number> getXCoordinates() {
    return ImmutableList.copyOf(m_XCoordinates);
  }
  
  private Array getXCoordsArray() throws Exception {
    // Reads the entire x variable into memory; the dataset is closed before the array is used.
    try (NetcdfDataset nc = this.openNetcdfDataset()) {
      return this.getXVariable(nc).read();
    }
  }

  protected Variable getXVariable(NetcdfDataset p_NC) throws InvalidRangeException {
    return p_NC.findVariable(this.getXVariableName());
  }

  @Override
  public String getXVariableName() {
    return m_XVariableName;
  }

  @Override
  public String getXVariableUnits() {
    return m_XVariableUnits;
  }

  @Override
  public List<Number> getYCoordinates() {
    return ImmutableList.copyOf(m_YCoordinates);
  }
  
  private Array getYCoordsArray() throws Exception {
    try (NetcdfDataset nc = this.openNetcdfDataset()) {
      return this.getYVariable(nc).read();
    }
  }
  
  protected Variable getYVariable(NetcdfDataset p_NC) throws InvalidRangeException {
    return p_NC.findVariable(this.getYVariableName());
  }

  @Override
  public String getYVariableName() {
    return m_YVariableName;
  }

  @Override
  public String getYVariableUnits() {
    return m_YVariableUnits;
  }

  @Override
  public int hashCode() {
    // Matches equals so equal instances hash alike.
    return Objects.hashCode(m_FilePath, m_DataVariableName, m_DateIndexList);
  }
  
  @Override
  public boolean hasTemporalData() {
    if (this.getTimeVariableName() != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean hasXCoordsAscending() {
    return m_HasXCoordsAscending;
  }

  @Override
  public boolean hasYCoordsAscending() {
    return m_HasYCoordsAscending;
  }
  
  protected Envelope2D internalGetBoundingEnvelopeLatLon() {
    return m_LatLonEnvelope;
  }

  protected Envelope2D internalGetBoundingEnvelopeNative() {
    return m_NativeEnvelope;
  }

  /**
   * Fills the date lists from the time variable, or builds a single placeholder date for static
   * data.
   */
  private void internalPrepareDates() throws Exception {
    if (this.hasTemporalData()) {
      try {
        try (NetcdfDataset nc = this.openNetcdfDataset()) {
          Variable tVariable = this.getTimeVariable(nc);
          this.setTimeVariableUnits(tVariable.getUnitsString());
          // Valid indices are 0 up to but excluding the time dimension size.
          final Range<Integer> validTimeRange = Range.closedOpen(0, 
              ((Long)tVariable.getSize()).intValue());

          // drop requested indices that lie outside the time dimension
          m_DateIndexList = ImmutableList.copyOf(
              Iterables.filter(m_DateIndexList, 
              i -> validTimeRange.contains(i)));

          Integer firstIndex = Iterables.getFirst(m_DateIndexList, 0);
          Integer lastIndex = Iterables.getLast(m_DateIndexList);
          log.info(String.format("Date index range: [%s, %s]", 
              firstIndex, lastIndex));

          String tShortName = NetcdfUtil.getName(tVariable);
          // Dates are built for the closed span first to last, so [3, 7] produces five named
          // dates, for steps 3 through 7.
          m_DateNamedObjects = ImmutableList.copyOf(Variables
              .getDatesAsNamedObjects(nc, tShortName, m_DateFormat,
              Range.closed(firstIndex, lastIndex)));

          ImmutableList.Builder<Date> datesBuilder = ImmutableList.builder();
          ImmutableList.Builder<String> dateStringsBuilder = ImmutableList.builder();
          
          for (NamedObject dateNamedObject : m_DateNamedObjects) {
            // Each name is parsed back with the same format that produced it, giving the Date list
            // one entry per named date.
            datesBuilder.add(m_DateFormat.parse(dateNamedObject.getName()));
            dateStringsBuilder.add(dateNamedObject.toString());
          }
          
          m_DateListAsDates = datesBuilder.build();
          m_DateListAsStrings = dateStringsBuilder.build();
          // A time step that cannot be determined stops construction with a NullPointerException
          // carrying this message.
          m_TimeStep = Preconditions.checkNotNull(NetcdfVarReader
              .getTimeStep(nc, tShortName), 
              "Unable to reliably determine time step.");

          log.info(String.format("Formatted start and end dates: %s; %s", 
              Iterables.get(m_DateListAsStrings, 0),
              Iterables.getLast(m_DateListAsStrings)));
        }
      } catch (Exception e) {
        log.error("Unable to prepare date list.", e);
        throw e;
      }
    } else {
      log.info("Static file");
      // Static data gets one pseudo-date, index [0]; m_TimeStep stays null and the Date list stays
      // empty.
      NamedAnything anything = new NamedAnything("Entire Data", "date/time");
      m_DateIndexList = ImmutableList.of(0);
      m_DateNamedObjects = ImmutableList.of(anything);
      m_DateListAsStrings = ImmutableList.of(anything.toString());
    }
  }

  /**
   * Subclasses store their computed envelopes here; null is rejected.
   */
  protected void internalSetBoundingEnvelopeLatLon(Envelope2D p_LatLonEnvelope) {
    Preconditions.checkNotNull(p_LatLonEnvelope, "Field cannot be null.");
    m_LatLonEnvelope = p_LatLonEnvelope;
  }

  protected void internalSetBoundingEnvelopeNative(Envelope2D p_NativeEnvelope) {
    Preconditions.checkNotNull(p_NativeEnvelope, "Field cannot be null.");
    m_NativeEnvelope = p_NativeEnvelope;
  }

  @Override
  public boolean isIdentifyObjectTypeSupported(GeometryType p_Type) {
    // Exactly five geometry types are supported; any other value returns false.
    switch(p_Type) {
      case MULTILINE:
        return true;
      case MULTIPOINT:
        return true;
      case MULTIPOLYGON:
        return true;
      case POINT:
        return true;
      case POLYGON:
        return true;
      default:
        return false;
    }    
  }
  
  @Override
  public boolean isMissingValue(Number p_Value) {
    // A value is missing when it is null, equals the file's fill value, or is a general fill value
    // per Numbers. Number.equals is type-sensitive, so Integer -9999 does not equal Double
    // -9999.0.
    if (p_Value != null && !p_Value.equals(getFillValueNumber()) && 
        !Numbers.isFillValue(p_Value)) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public NetcdfDataset openNetcdfDataset() throws IOException {
    try {
      return m_DatasetProvider.call();
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
  
  /**
   * The Iterable is kept as given and re-iterated by every getCellIDs call.
   */
  protected void setCellIDs(Iterable<Integer> p_CellIDs) {
    Preconditions.checkNotNull(p_CellIDs, "Field cannot be null.");
    m_CellIDs = p_CellIDs;
  }

  public void setDataRange(Optional<MAMath.MinMax> p_DataRange) {
    // An empty Optional clears any stored range.
    m_DataRange = p_DataRange.orElse(null);
  }
  
  /**
   * Accepts int[], Integer[], a Collection of Integer, or a bounded Integer Range;
   * Range.closedOpen(2, 5) gives [2, 3, 4]. Null gives an empty list, meaning all steps.
   */
  private void setDateIndexList(Object p_DateIndicesObj) {
    if (p_DateIndicesObj == null) {
      m_DateIndexList = ImmutableList.of();
    } else if (p_DateIndicesObj instanceof int[]) {
      int[] cast = int[].class.cast(p_DateIndicesObj);
      m_DateIndexList = ImmutableList.copyOf(ArrayUtils.toObject(cast));
    } else if (p_DateIndicesObj instanceof Integer[]) {
      Integer[] cast = Integer[].class.cast(p_DateIndicesObj);
      m_DateIndexList = ImmutableList.copyOf(cast);
    } else if (p_DateIndicesObj instanceof Collection) {

      Collection<?> collection = (Collection<?>) p_DateIndicesObj;
      if (collection.isEmpty()) {
        m_DateIndexList = ImmutableList.of();
      } else if (Iterables.get(collection, 0) instanceof Integer) {
        Collection<Integer> cast = (Collection<Integer>) p_DateIndicesObj;
        m_DateIndexList = ImmutableList.copyOf(cast);
      } else {
        throw new IllegalArgumentException(
            "Collection must be of type Integer.");
      }
    } else if (p_DateIndicesObj instanceof Range) {

      Range<?> cast = (Range<?>) p_DateIndicesObj;
      if (!cast.hasLowerBound() || !cast.hasUpperBound() || 
          !(cast.lowerEndpoint() instanceof Integer) || 
          !(cast.upperEndpoint() instanceof Integer)) {
        throw new IllegalArgumentException(
            "Date index range should be bounded and of type Integer.");
      } else {
        Range<Integer> range = (Range<Integer>) p_DateIndicesObj;
        // ContiguousSet honours open ends, so Range.open(2, 5) gives [3, 4].
        m_DateIndexList = ImmutableList.copyOf(
            ContiguousSet.create(range, DiscreteDomain.integers()));
      }
    }
  }

  protected void setNumCells(int p_NumCells) {
    // Zero and negative counts are rejected.
    boolean condition = p_NumCells > 0;
    Preconditions.checkArgument(condition, 
        "Number of cells must be non-zero");
    m_NumCells = p_NumCells;
  }

  protected void setNumEdges(int p_CellEdges) {
    // At least three edges are required, so triangles are the smallest accepted cell.
    boolean condition = p_CellEdges > 2;
    Preconditions.checkArgument(condition, 
        "Number of cell edges must be greater than 2.");
    m_CellEdges = p_CellEdges;
  }

  /**
   * Leaving this null, which is not checked, marks the data as static.
   */
  protected void setTimeVariableName(String p_TimeVariableName) {
    m_TimeVariableName = p_TimeVariableName;
  }
  
  protected void setTimeVariableUnits(String p_TimeVariableUnits) {
    // Null units become an empty string; the same rule holds for the x and y unit setters.
    m_TimeVariableUnits = (String)MoreObjects.firstNonNull(
        p_TimeVariableUnits, "");
  }
  
  protected void setXVariableName(String p_XVariableName) {
    // Axis names cannot be null; the constructor also checks they were set.
    Preconditions.checkNotNull(p_XVariableName, "Field cannot be null.");
    m_XVariableName = p_XVariableName;
  }
  
  protected void setXVariableUnits(String p_XVariableUnits) {
    m_XVariableUnits = (String)MoreObjects.firstNonNull(
        p_XVariableUnits, "");
  }

  protected void setYVariableName(String p_YVariableName) {
    Preconditions.checkNotNull(p_YVariableName, "Field cannot be null.");
    m_YVariableName = p_YVariableName;
  }

  protected void setYVariableUnits(String p_YVariableUnits) {
    m_YVariableUnits = (String)MoreObjects.firstNonNull(
        p_YVariableUnits, "");
  }
  
  /**
   * Called once per cell geometry by buildSpatialIndex.
   */
  protected abstract void spatialIndexInsert(DataAccessGeometry p_Geometry);

  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
        .add("file", m_FilePath)
        .add("variable", m_DataVariableName);

    // Temporal data adds the first and last kept index and the first and last date strings.
    if (this.hasTemporalData()) {
      helper.add("dateIndexList", String.format("%s - %s", 
          m_DateIndexList.get(0), 
          m_DateIndexList.get(m_DateIndexList.size()-1)));
      helper.add("startDate", m_DateListAsStrings.get(0));
      helper.add("endDate", 
          m_DateListAsStrings.get(m_DateListAsStrings.size()-1));
    }
    
    return helper.toString();
  }
  
}
