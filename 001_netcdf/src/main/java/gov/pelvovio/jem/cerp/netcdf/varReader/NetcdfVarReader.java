/*
 * Reads metadata and data from NetCDF files with the NetCDF-Java library. It turns time coordinate
 * variables into Date arrays and classifies their time step. It finds time, x, y and z coordinate
 * variables from dimension attributes, builds a WGS84 bounding box and resolves fill values. It
 * also reads whole or partial variable arrays, unpacking scaled values for plain files. All
 * members are static and share only the logger. Time reading runs getDates, then getDateUnit
 * (which normalises the units text through makeDateUnitString), then createDates. Time
 * aggregations are split into their member datasets, and several readers lock on the passed
 * NetcdfFile object so concurrent callers on one file take turns around lookups and reads.
 */
package gov.pelvovio.jem.cerp.netcdf.varReader;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.constants.AttrVal;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import ucar.ma2.Array;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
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
import ucar.nc2.units.SimpleUnit;
import ucar.nc2.units.TimeUnit;
import ucar.unidata.geoloc.LatLonPoint;
import ucar.unidata.geoloc.LatLonRect;

/**
 * Pure static helper with no instance state; every method takes the file or variable it works on
 * as an argument.
 */
public final class NetcdfVarReader {

  private static Logger log = Logger.getLogger(NetcdfVarReader.class);

  /**
   * Second attribute name tried by getFillValue, after _FillValue.
   */
  public static final String MISSING_VALUE_ATTRIBUTE_NAME = "missing_value";
  /**
   * Shared message for every null NetcdfFile precondition in this class, readers included.
   */
  private static final String NULL_NETCDF_ERROR = "NetCDF file writer cannot be null.";

  /**
   * Builds one Date per offset by counting from the unit's reference date. Units of exactly "1
   * months" or "1 years" are added as calendar fields instead of being handed to
   * DateUnit.makeDate. The time zone argument is not read by the body. The result has the same
   * length and order as p_Offsets.
   */
  public static Date[] createDates(DateUnit p_DateUnit, TimeZone p_TimeZone, Array p_Offsets) {

    // getSize returns a long; the int cast assumes fewer than 2^31 time steps.
    Date[] dates = new Date[(int) p_Offsets.getSize()];
    TimeUnit timeUnit = p_DateUnit.getTimeUnit();

    // Only a unit value of exactly 1.0 qualifies, so a unit such as "3 months since ..." takes the
    // makeDate branch below.
    boolean isMonths
        = timeUnit.getUnitString().equals("months")
            && Double.compare(timeUnit.getValue(), 1.0) == 0;
    boolean isYears
        = timeUnit.getUnitString().equals("years")
            && Double.compare(timeUnit.getValue(), 1.0) == 0;

    // Calendar arithmetic adds real months and years of varying length. From a reference of
    // 2000-01-31, an offset of 1 month gives 2000-02-29, because Calendar pins the day to the
    // month's last valid day.
    if ((isYears || isMonths)) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      // makeDate(0) yields the unit's own reference instant, which is the base for every offset in
      // the loop.
      Date refDate = p_DateUnit.makeDate(0);
      for (int i = 0; i < p_Offsets.getSize(); i++) {
        // The calendar is reset to the reference on each pass, so each offset is absolute from the
        // origin and not cumulative.
        calendar.setTime(refDate);
        // getInt converts each offset to int, so a fractional offset such as 1.5 months is added
        // as 1.
        int offset = p_Offsets.getInt(i);
        if (isYears) {
          calendar.add(Calendar.YEAR, offset);
        } else if (isMonths) {
          calendar.add(Calendar.MONTH, offset);
        }
        dates[i] = calendar.getTime();
      }
    } else {
      // For all other units each offset goes straight through DateUnit; getInt drops any
      // fractional part here as well.
      for (int i = 0; i < p_Offsets.getSize(); i++) {
        dates[i] = p_DateUnit.makeDate(p_Offsets.getInt(i));
      }
    }
    return dates;
  }

  /**
   * Returns the NcML aggregation behind a NetcdfDataset. It returns empty for a plain NetcdfFile
   * or a dataset that has no aggregation. isTimeAggregation, getDates and getDateUnit call this.
   */
  public static Optional<Aggregation> getAggregation(NetcdfFile p_NetcdfFile) {

    if (p_NetcdfFile instanceof NetcdfDataset) {
      NetcdfDataset dataset = (NetcdfDataset) p_NetcdfFile;

      Aggregation aggregation = dataset.getAggregation();

      if (aggregation != null) {
        Preconditions.checkState(
            aggregation instanceof Aggregation,
            "Unsupported or unexpected aggregation type: %s",
            aggregation.getClass());

        return Optional.of((Aggregation) aggregation);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns the lon/lat extent of a data variable in EPSG:4326. Four geospatial_* attributes on
   * the variable take precedence. Without them, the extent is taken from the grid coordinate
   * system, with degenerate or dateline-crossing ranges widened to the full globe. It returns
   * empty when the variable, the EPSG factory or the grid cannot be found.
   */
  public static Optional<ReferencedEnvelope> getBoundingBox(
      NetcdfFile p_NetcdfFile,
      String p_DataVariableName)
      throws IOException, NoSuchAuthorityCodeException, FactoryException {

    // The file is reopened by location as an enhanced dataset so it can be wrapped as a grid
    // feature dataset. The caller's instance is not used past this point, and both opened
    // resources are closed by try-with-resources.
    String location = p_NetcdfFile.getLocation();

    try (final NetcdfDataset nc = NetcdfDatasets.openDataset(location)) {
      try (final GridDataset gds = (GridDataset) FeatureDatasetFactoryManager.wrap(FeatureType.GRID, nc, null, null)) {
        Variable variable = nc.findVariable(p_DataVariableName);
        if (variable == null) {
          return Optional.empty();
        }

        // The EPSG authority factory is looked up at runtime; with no factory available the method
        // returns empty instead of throwing.
        CRSAuthorityFactory factory = ReferencingFactoryFinder
            .getCRSAuthorityFactory("EPSG", null);
        if (factory == null) {
          return Optional.empty();
        }

        // EPSG code 4326 is the WGS84 geographic system, so the envelope is always in degrees.
        CoordinateReferenceSystem crs = factory.createCoordinateReferenceSystem("4326");

        double minLon;
        double maxLon;
        double minLat;
        double maxLat;

        Attribute geospatialLonMinAttr = variable.findAttribute("geospatial_lon_min");
        Attribute geospatialLonMaxAttr = variable.findAttribute("geospatial_lon_max");
        Attribute geospatialLatMinAttr = variable.findAttribute("geospatial_lat_min");
        Attribute geospatialLatMaxAttr = variable.findAttribute("geospatial_lat_max");

        // All four attributes must be present; if any one is missing, the whole box comes from the
        // grid instead, even when the others exist.
        if (geospatialLatMaxAttr != null && geospatialLatMinAttr != null && geospatialLonMaxAttr != null && geospatialLonMinAttr != null) {
          minLon = geospatialLonMinAttr.getNumericValue().doubleValue();
          maxLon = geospatialLonMaxAttr.getNumericValue().doubleValue();
          minLat = geospatialLatMinAttr.getNumericValue().doubleValue();
          maxLat = geospatialLatMaxAttr.getNumericValue().doubleValue();
          ReferencedEnvelope referencedEnvelope = new ReferencedEnvelope(minLon, maxLon, minLat, maxLat, crs);

          return Optional.of(referencedEnvelope);
        } else {
          String variableName = NetcdfUtil.getName(variable);
          // The grid is found by the variable's name as returned by NetcdfUtil, not by the raw
          // p_DataVariableName.
          GeoGrid geoGrid = gds.findGridByName(variableName);

          if (geoGrid == null) {
            return Optional.empty();
          }

          GridCoordSystem coordSys = geoGrid.getCoordinateSystem();

          if (coordSys == null) {
            return Optional.empty();
          }

          // NetCDF-Java returns the lat/lon box of the grid's coordinate system, expressed as
          // lower-left and upper-right points.
          LatLonRect latLonRect = coordSys.getLatLonBoundingBox();

          LatLonPoint lowerLeft = latLonRect.getLowerLeftPoint();
          LatLonPoint upperRight = latLonRect.getUpperRightPoint();
          minLon = lowerLeft.getLongitude();
          maxLon = upperRight.getLongitude();
          minLat = lowerLeft.getLatitude();
          maxLat = upperRight.getLatitude();

          // Fall back to the full globe extent for boxes crossing the dateline or with inverted bounds.
          if (latLonRect.crossDateline() || minLon >= maxLon) {
            minLon = -180.0;
            maxLon = 180.0;
          }
          // Latitude is handled separately from longitude. For example, minLat 10 and maxLat 10
          // become -90..90 while a valid longitude range is kept.
          if (minLat >= maxLat) {
            minLat = -90.0;
            maxLat = 90.0;
          }

          // NaN bounds are replaced one at a time by the matching global limit, so a box with only
          // minLon NaN becomes -180..maxLon.
          minLon = Double.isNaN(minLon) ? -180.0 : minLon;
          minLat = Double.isNaN(minLat) ? -90.0 : minLat;
          maxLon = Double.isNaN(maxLon) ? 180.0 : maxLon;
          maxLat = Double.isNaN(maxLat) ? 90.0 : maxLat;

          ReferencedEnvelope referencedEnvelope = new ReferencedEnvelope(minLon, maxLon, minLat, maxLat, crs);
          return Optional.of(referencedEnvelope);
        }
      }
    }
  }

  /**
   * Finds the data variable's time coordinate and converts its values to UTC dates. It returns an
   * empty list when the variable has no time dimension. Invalid names fail the preconditions, and
   * read failures propagate to the caller.
   */
  public static List<Date> getDateList(NetcdfFile p_NetcdfFile, String p_DataVariableName)
      throws Exception {

    Preconditions.checkNotNull(p_NetcdfFile, "Invalid NetCDF file.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVariableName), "Variable name must be specified.");
    Preconditions.checkArgument(NetcdfUtil.isValidNetcdfObjectName(p_DataVariableName), "Variable name '%s' is not a valid NetCDF variable name.", p_DataVariableName);

    // getTimeVariable looks up the data variable directly, so the name must exist in the file.
    final Variable timeVar = getTimeVariable(p_NetcdfFile, p_DataVariableName);

    if (timeVar == null) {
      return Lists.newArrayList();
    }

    Date[] timeVals = getDates(p_NetcdfFile, NetcdfUtil.getName(timeVar));

    // Arrays.asList gives a fixed-size list backed by the array, whereas the empty result above is
    // a growable list.
    return Arrays.asList(timeVals);
  }

  /**
   * Opens the file by path and closes it before returning. Any Throwable inside the try, including
   * read errors, is logged and turned into an empty list. Callers therefore cannot tell a failure
   * from a variable with no time dimension. The argument checks run before the try and still
   * throw.
   */
  public static List<Date> getDateList(String p_FilePath, String p_DataVariableName)
      throws Exception {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath), "Invalid file path.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVariableName), "Variable name must be specified.");
    Preconditions.checkArgument(NetcdfUtil.isValidNetcdfObjectName(p_DataVariableName), "Variable name '%s' is not a valid NetCDF variable name.", p_DataVariableName);

    try (final NetcdfDataset nc = NetcdfDatasets.openDataset(p_FilePath)) {
      final Variable timeVar = getTimeVariable(nc, p_DataVariableName);

      if (timeVar == null) {
        return Lists.newArrayList();
      }

      Date[] timeVals = getDates(nc, NetcdfUtil.getName(timeVar));
      return Arrays.asList(timeVals);

    } catch (Throwable t) {
      log.error("Unable to retrieve date list.", t);
    }
    // Reached only after the catch; the successful path returns from inside the try.
    return Lists.newArrayList();
  }

  /**
   * @param p_TimeVariableName
   * @return datetimes in UTC
   * @throws Exception
   */
  public static Date[] getDates(NetcdfFile p_NetcdfFile, String p_TimeVariableName)
      throws Exception {

    // Both preconditions run before getDateUnit, which repeats them.
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_TimeVariableName), "Invalid variable name provided.");

    Array offsets = null;
    // The unit is fetched before the lock below; getDateUnit takes the same lock itself.
    DateUnit dUnit = getDateUnit(p_NetcdfFile, p_TimeVariableName);

    // The lookup and read are done under the file's monitor, so they do not interleave with other
    // methods here that lock the same object.
    synchronized (p_NetcdfFile) {
      final Variable var
          = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_TimeVariableName),
          "The variable name %s could not be found.", p_TimeVariableName);

      offsets = var.read();
    }

    // For an aggregation along a time dimension, each member may have its own reference date. The
    // aggregate offsets read above are used only to size the result, and each member's own offsets
    // are converted with that member's unit.
    if (isTimeAggregation(p_NetcdfFile)) {
      // The members' time lengths must add up to the aggregate's length. A larger total overruns
      // the array, and a smaller total leaves trailing null entries.
      Date[] alldates = new Date[(int) offsets.getSize()];
      int dIndex = 0;

      // isTimeAggregation returned true only when getAggregation was present, so get() cannot be
      // empty here.
      Aggregation aggregation = getAggregation(p_NetcdfFile).get();
      List<Aggregation.Dataset> datasets = aggregation.getDatasets();

      for (Aggregation.Dataset dataset : datasets) {
        // acquireFile(null) opens the member file, and try-with-resources releases it after its
        // dates are copied.
        try (NetcdfFile ncFile = dataset.acquireFile(null)) {
          dUnit = getDateUnit(ncFile, p_TimeVariableName);

          synchronized (ncFile) {
            final Variable var
                = Preconditions.checkNotNull(ncFile.findVariable(p_TimeVariableName),
                "The variable name %s could not be found.", p_TimeVariableName);

            offsets = var.read();
          }

          // Dates are appended in member order, so the result follows the aggregation's dataset
          // list.
          Date[] dates = createDates(dUnit, TimeZone.getTimeZone("UTC"), offsets);

          for (Date date : dates) {
            alldates[dIndex++] = date;
          }
        }
      }
      return alldates;
    } else {
      // A non-aggregated file uses the unit and offsets read above directly.
      Date[] dates = createDates(dUnit, TimeZone.getTimeZone("UTC"), offsets);
      return dates;
    }
  }

  /**
   * Converts the time variable like getDates, then shifts each date back by the JVM default zone's
   * offset at that instant. For a zone at UTC+2 in effect, a stored 12:00 UTC becomes 10:00 UTC.
   * Only the variable in the given file is read; aggregation members are not split.
   */
  public static Date[] getDatesLocal(NetcdfFile p_NetcdfFile, String p_TimeVariableName)
      throws Exception {

    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_TimeVariableName), "Invalid variable name provided.");

    Array offsets = null;
    DateUnit dUnit = getDateUnit(p_NetcdfFile, p_TimeVariableName);

    synchronized (p_NetcdfFile) {
      final Variable var
          = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_TimeVariableName),
          "The variable name %s could not be found.", p_TimeVariableName);

      offsets = var.read();
    }

    // The offset is evaluated per date in the loop below, so daylight saving changes within the
    // series are applied date by date.
    TimeZone tz = TimeZone.getDefault();
    Date[] dateList = NetcdfVarReader.createDates(dUnit, tz, offsets);
    for (int j = 0; j < offsets.getSize(); j++) {
      dateList[j] = new Date(dateList[j].getTime() - tz.getOffset(dateList[j].getTime()));
    }
    return dateList;
  }

  /**
   * @param p_TimeVariableName
   * @return DateUnit
   * @throws Exception
   */
  public static DateUnit getDateUnit(NetcdfFile p_NetcdfFile, String p_TimeVariableName)
      throws Exception {

    // Returns the parsed units attribute of a time variable. For a time aggregation the units come
    // from the first member dataset, which getDates then overrides per member. A missing variable
    // or units attribute fails the null check.
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_TimeVariableName), "Invalid variable name provided.");

    Variable var;
    Attribute attr = null;

    synchronized (p_NetcdfFile) {
      var = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_TimeVariableName),
          "The variable name %s could not be found.", p_TimeVariableName);

      // This check runs while the outer file's monitor is held; the first member file is opened
      // and closed inside the lock.
      if (isTimeAggregation(p_NetcdfFile)) {
        Aggregation aggregation = getAggregation(p_NetcdfFile).get();
        List<Aggregation.Dataset> datasets = aggregation.getDatasets();

        // datasets.get(0) requires at least one member dataset.
        try (NetcdfFile ncFile = datasets.get(0).acquireFile(null)) {
          var = Preconditions.checkNotNull(ncFile.findVariable(p_TimeVariableName),
              "The variable name %s could not be found.", p_TimeVariableName);
        }
      }

      // var is either the outer variable or the first member's, depending on the branch above; the
      // lookup is name-based in both cases.
      attr = Preconditions.checkNotNull(var.findAttribute("units"),
          "The attribute name %s for the variable %s could not be found.", "units", p_TimeVariableName);
    }

    String stringValue = attr.getStringValue();
    // makeDateUnitString repairs loosely formatted reference dates that DateUnit would reject. Its
    // empty result for unrecognised text makes the DateUnit constructor throw.
    DateUnit dUnit = new DateUnit(makeDateUnitString(stringValue));
    return dUnit;
  }

  /**
   * Resolves a variable's fill value. It checks _FillValue first, then missing_value, matching
   * names case-insensitively. It takes the attribute's numeric value, otherwise parses its text
   * for the variable's numeric type. It falls back to the type default when neither attribute
   * yields a number.
   */
  public static Number getFillValue(Variable p_DataVariable) {

    Preconditions.checkArgument(p_DataVariable != null, "Provided variable is null.");

    String[] fillAttributes = new String[]{"_FillValue", MISSING_VALUE_ATTRIBUTE_NAME};

    for (String attribute : fillAttributes) {

      // Names are matched case-insensitively, so an attribute spelled _fillvalue is also found.
      Attribute fillValueAttribute = p_DataVariable.findAttributeIgnoreCase(attribute);

      if (fillValueAttribute != null) {

        // Get attribute as stringValue.
        String stringValue = fillValueAttribute.getStringValue();

        try {
          // Test getting attribute as number value.
          Number fillValue = fillValueAttribute.getNumericValue();

          // A numeric attribute wins outright. The string parse below is only used when the
          // attribute holds text, for example "-9999" on a SHORT variable yields the Short -9999.
          if (fillValue != null) {
            return fillValue;

          } else if (stringValue != null) {

            // Parse fill value based on data type.
            switch (p_DataVariable.getDataType()) {
              // Each case parses with the Java type matching the variable's type, so text that
              // does not fit that type (e.g. "300" for BYTE) throws and is logged below.
              case BYTE:
                return Byte.parseByte(stringValue);
              case SHORT:
                return Short.parseShort(stringValue);
              case INT:
                return Integer.parseInt(stringValue);
              case LONG:
                return Long.parseLong(stringValue);
              case FLOAT:
                return Float.parseFloat(stringValue);
              case DOUBLE:
                return Double.parseDouble(stringValue);
              // Non-numeric types such as CHAR or STRING drop through, and the next attribute name
              // is tried.
              default:
                // Do nothing.
            }
          }

        } catch (Exception e) {
          // A parse failure only logs a warning; the loop continues with missing_value and then
          // the type default.
          log.warn(String.format("Couldn't convert from attribute %s to number.", stringValue), e);
        }
      }

    }

    return getFillValueDefault(p_DataVariable);
  }

  /**
   * Default fill value for the variable's NetCDF data type, as defined by NcDataType.fromDataType.
   */
  public static Number getFillValueDefault(final Variable p_DataVariable) {
    Preconditions.checkArgument(p_DataVariable != null, "Provided variable is null.");

    return NcDataType.fromDataType(p_DataVariable.getDataType()).fillValueDefault();
  }

  /**
   * Determines the time step from the smallest gap between consecutive dates.
   *
   * @param p_Dates
   * @return
   */
  public static NcTimeStep getTimeStep(Collection<Date> p_Dates) {

    // Sorting into a TreeSet orders the dates and collapses duplicates, so a repeated date never
    // produces a zero gap. An empty collection makes first() throw NoSuchElementException.
    SortedSet<Date> dates = Sets.newTreeSet(p_Dates);
    // With one distinct date no gap is measured, numSeconds stays Long.MAX_VALUE, and the result
    // is years.
    long numSeconds = Long.MAX_VALUE;

    Date ref = dates.first();
    Instant refInstant = ref.toInstant();
    boolean isFirst = true;

    // Walks neighbouring pairs of the sorted set, keeping the smallest gap in whole seconds.
    for (Date date : dates) {
      if (isFirst) {
        isFirst = false;
        continue;
      }

      numSeconds = Math.min(Math.abs(ChronoUnit.SECONDS.between(refInstant, date.toInstant())), numSeconds);
      ref = date;
      refInstant = ref.toInstant();
    }

    final int second = 1;
    final int minute = 60;
    final int hour = 60 * 60;
    final int day = 60 * 60 * 24;
    // A "month" here is a fixed 28 days (2,419,200 s), so any gap of 28 days or more counts as
    // monthly or longer.
    final int month = 60 * 60 * 24 * 28;
    // A "year" is twelve 28-day months, 336 days (29,030,400 s). A 365-day gap is therefore years
    // and a 300-day gap is months.
    final int year = 60 * 60 * 24 * 28 * 12;

    // The thresholds are checked from finest to coarsest, and the first one the gap falls below
    // decides the step.
    if (numSeconds < minute) {
      return NcTimeStep.seconds;
    }

    if (numSeconds < hour) {
      return NcTimeStep.minutes;
    }

    // Subtract an hour for Daylight saving time
    // Some daily precision files are not exactly 1 day.
    if (numSeconds < day - 3600) {
      return NcTimeStep.hours;
    }

    // Gaps from 82,800 s (23 h) up to just under 28 days are days. A 23-hour gap caused by a
    // daylight saving change is therefore still daily.
    if (numSeconds < month) {
      return NcTimeStep.days;
    }

    if (numSeconds < year) {
      return NcTimeStep.months;
    }

    return NcTimeStep.years;
  }

  /**
   * Classifies the time step from the unit text of the time variable instead of from the data
   * values. The match is on substrings of DateUnit.toString() in lower case, and the first match
   * wins.
   */
  public static NcTimeStep getTimeStep(NetcdfFile p_NetcdfFile, String p_TimeVariableName)
      throws Exception {

    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

    DateUnit dUnit = getDateUnit(p_NetcdfFile, p_TimeVariableName);
    // The string includes the numeric prefix and reference date that DateUnit renders, not only
    // the unit word.
    String stringValue = dUnit.toString().toLowerCase();

    // Order matters: "sec" and "min" are tested before "mo", and "day" before "mo". So "minutes
    // since ..." gives minutes, and "months since ..." is reached only when the earlier words are
    // absent.
    if (stringValue.contains("sec")) {
      return NcTimeStep.seconds;
    } else if (stringValue.contains("min")) {
      return NcTimeStep.minutes;
    } else if (stringValue.contains("hour") || stringValue.contains("hr")) {
      return NcTimeStep.hours;
    } else if (stringValue.contains("day")) {
      return NcTimeStep.days;
    } else if (stringValue.contains("mo")) {
      return NcTimeStep.months;
    } else if (stringValue.contains("year") || stringValue.contains("yr")) {
      return NcTimeStep.years;
    }
    // Thrown when none of the unit substrings appears.
    throw new IllegalArgumentException(String.format("Unable to parse %s as NcTimeStep", stringValue));

  }

  /**
   * Gets the first time coordinate variable found in the variable dimensions.
   *
   * @param p_NetcdfFile
   * @param p_DataVariableName Name of Data Variable to get variable of.
   * @return the Variable if time coordinate variable is found,
   *         or null if no time coordinate variable exists.
   */
  public static Variable getTimeVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) {

    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVariableName), "Invalid variable name provided.");

    // Unlike the x, y and z lookups, this result is used without a null check, so the data
    // variable must exist.
    final Variable dataVar = p_NetcdfFile.findVariable(p_DataVariableName);

    // Dimensions are scanned in the variable's declared order and the first match is returned. A
    // dimension with no same-named coordinate variable yields null, which isTimeVariable rejects.
    for (Dimension curDim : dataVar.getDimensions()) {

      final Variable coordVar = p_NetcdfFile.findVariable(NetcdfUtil.getName(curDim));

      if (NetcdfVarReader.isTimeVariable(coordVar)) {
        return coordVar;
      }
    }
    return null;
  }

  /**
   * Gets the first x coordinate variable found in the variable dimensions.
   *
   * @param p_NetcdfFile
   * @param p_DataVariableName Name of Data Variable to get variable of.
   * @return the Variable of x coordinate variable is found; or null if no x coordinate variable exists.
   */
  public static Variable getXVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) {
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVariableName), "Invalid variable name provided.");

    // A missing data variable fails here with the name in the message. The loop then returns the
    // first dimension's coordinate variable that isXVariable accepts.
    final Variable dataVar
        = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_DataVariableName),
        "The variable name %s could not be found.", p_DataVariableName);

    for (Dimension curDim : dataVar.getDimensions()) {

      final Variable coordVar = p_NetcdfFile.findVariable(NetcdfUtil.getName(curDim));

      if (NetcdfVarReader.isXVariable(coordVar)) {
        return coordVar;
      }
    }
    return null;
  }

  /**
   * Gets the first y coordinate variable found in the variable dimensions.
   *
   * @param p_NetcdfFile
   * @param p_DataVariableName Name of Data Variable to get variable of.
   * @return the Variable of y coordinate variable is found; or null if no y coordinate variable exists.
   */
  public static Variable getYVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) {
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVariableName), "Invalid variable name provided.");

    // Same lookup as getXVariable, but each coordinate variable is tested with isYVariable.
    final Variable dataVar
        = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_DataVariableName),
        "The variable name %s could not be found.", p_DataVariableName);

    for (Dimension curDim : dataVar.getDimensions()) {

      final Variable coordVar = p_NetcdfFile.findVariable(NetcdfUtil.getName(curDim));

      if (NetcdfVarReader.isYVariable(coordVar)) {
        return coordVar;
      }
    }
    return null;
  }

  /**
   * Gets the first z coordinate variable found in the variable dimensions.
   *
   * @param p_NetcdfFile
   * @param p_DataVariableName Name of Data Variable to get variable of.
   * @return the Variable of z coordinate variable is found; or null if no z coordinate variable exists.
   */
  public static Variable getZVariable(NetcdfFile p_NetcdfFile, String p_DataVariableName) {
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVariableName), "Invalid variable name provided.");

    final Variable dataVar
        = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_DataVariableName),
        "The variable name %s could not be found.", p_DataVariableName);

    // Same dimension scan as getXVariable, but the z tests are inlined and include the "positive"
    // attribute and unit compatibility.
    for (Dimension curDim : dataVar.getDimensions()) {

      final Variable coordVar = p_NetcdfFile.findVariable(NetcdfUtil.getName(curDim));

      // Only scalar or one-dimensional coordinate variables are candidates; two-dimensional
      // auxiliary coordinates are skipped.
      if (coordVar != null && coordVar.getDimensions().size() <= 1) {

        // The tests below run in a fixed order, and the variable matches on the first one that
        // passes: standard_name, then axis, then positive, then units, then long_name.
        final Attribute stdNameAttr = coordVar.findAttribute("standard_name");
        if (stdNameAttr != null && stdNameAttr.isString()) {
          final String stringValue = stdNameAttr.getStringValue();
          for (String value : AttrVal.STANDARD_NAME_Z_VALUES) {
            if (stringValue.equalsIgnoreCase(value)) {
              return coordVar;
            }
          }
        }

        final Attribute axisAttr = coordVar.findAttribute("axis");
        if (axisAttr != null && axisAttr.isString()) {
          final String stringValue = axisAttr.getStringValue();
          for (String value : AttrVal.AXIS_Z_VALUES) {
            if (stringValue.equalsIgnoreCase(value)) {
              return coordVar;
            }
          }
        }

        // The value of "positive" is compared case-insensitively with each entry of
        // AttrVal.POSITIVE_VALUES.
        final Attribute positiveAttr = coordVar.findAttribute("positive");
        if (positiveAttr != null && positiveAttr.isString()) {
          final String stringValue = positiveAttr.getStringValue();
          for (String value : AttrVal.POSITIVE_VALUES) {
            if (stringValue.equalsIgnoreCase(value)) {
              return coordVar;
            }
          }
        }

        final Attribute unitsAttr = coordVar.findAttribute("units");
        if (unitsAttr != null && unitsAttr.isString()) {
          final String stringValue = unitsAttr.getStringValue();

          // An exact, case-sensitive hit in the units list is checked first, before the slower
          // compatibility test.
          if (AttrVal.UNITS_Z_VALUES.contains(stringValue)) {
            return coordVar;
          }

          // SimpleUnit.isCompatible accepts units convertible to a listed one, so a scaled form of
          // a listed unit matches even when it is not in the list itself.
          for (String value : AttrVal.UNITS_Z_VALUES) {
            if (SimpleUnit.isCompatible(stringValue, value)) {
              return coordVar;
            }
          }
        }

        final Attribute longNameAttr = coordVar.findAttribute("long_name");
        if (longNameAttr != null && longNameAttr.isString()) {
          final String stringValue = longNameAttr.getStringValue();
          for (String value : AttrVal.LONG_NAME_Z_VALUES) {
            if (stringValue.equalsIgnoreCase(value)) {
              return coordVar;
            }
          }
        }
      }
    }
    // null when no dimension of the variable has a z-like coordinate variable.
    return null;
  }

  /**
   * Checks if the Coordinate Variable is a Latitude/Longitude Coordinate Variable by simply checking if units
   * attribute
   * is in the list of valid degrees values.
   *
   * @param p_CoordVariable Coordinate Variable to check
   * @return true if p_CoordVariable is a lat/long coordinate variable, false otherwise
   */
  public static boolean isLatLong(Variable p_CoordVariable) {

    // A null variable fails fast here, whereas the is*Variable checks below return false for null.
    Preconditions.checkNotNull(p_CoordVariable, "Coordinate variable cannot be null.");

    final Attribute unitsAttr = p_CoordVariable.findAttribute("units");

    if (unitsAttr != null && unitsAttr.isString()) {
      final String stringValue = unitsAttr.getStringValue();
      // Membership is an exact, case-sensitive string match against the three AttrVal degree
      // lists; a units attribute that is missing or not a string gives false.
      return (AttrVal.UNITS_DEGREES_EAST.contains(stringValue)
          || AttrVal.UNITS_DEGREES_NORTH.contains(stringValue)
          || AttrVal.UNITS_DEGREES.contains(stringValue));
    }
    return false;
  }

  /**
   * True only when the file is an aggregated dataset whose aggregation dimension has a same-named
   * variable that isTimeVariable accepts. getDates and getDateUnit use this to decide whether to
   * read member datasets individually.
   */
  public static boolean isTimeAggregation(NetcdfFile p_NetcdfFile) {
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

    Optional<Aggregation> aggregationOpt = getAggregation(p_NetcdfFile);

    if (aggregationOpt.isPresent()) {
      Aggregation aggregation = aggregationOpt.get();

      if (NetcdfVarReader.isTimeVariable(p_NetcdfFile.findVariable(aggregation.getDimensionName()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if the Variable is a Time Coordinate Variable by seeing if the DateUnit constructor does not throw an
   * exception.
   *
   * @param p_Variable
   * @return
   */
  public static boolean isTimeVariable(Variable p_Variable) {

    // Only variables with zero or one dimension are considered, so two-dimensional time arrays are
    // never detected.
    if (p_Variable != null && p_Variable.getDimensions().size() <= 1) {

      // See if the variable can create a DateUnit and trust that works for finding the variable.
      try {
        // Prefixing "0 " makes the units text a full DateUnit expression. "hours since 1990-01-01"
        // becomes "0 hours since 1990-01-01", and any exception from parsing means the variable is
        // not a time coordinate.
        new DateUnit("0 " + p_Variable.getUnitsString());

        return true;
      } catch (Exception e) {
        Preconditions.checkNotNull(e);
        return false;
      }
    }
    return false;
  }

  /**
   * Checks if the Variable is an x although this does not rule out that it could be a y coordinate, therefore, we
   * don't
   * want to rule it out.
   *
   * @param p_Variable Variable to check, if a coordinate variable.
   * @return true if it is a x type variable
   */
  public static boolean isXVariable(Variable p_Variable) {

    // Null or multi-dimensional variables are never x.
    if (p_Variable != null && p_Variable.getDimensions().size() <= 1) {

      // Tests run in order: standard_name, axis, units, long_name. Name and axis comparisons
      // ignore case.
      final Attribute stdNameAttr = p_Variable.findAttribute("standard_name");
      if (stdNameAttr != null && stdNameAttr.isString()) {
        final String stringValue = stdNameAttr.getStringValue();

        for (String value : AttrVal.STANDARD_NAME_X_VALUES) {
          if (stringValue.equalsIgnoreCase(value)) {
            return true;
          }
        }
      }

      final Attribute axisAttr = p_Variable.findAttribute("axis");
      if (axisAttr != null && axisAttr.isString()) {
        final String stringValue = axisAttr.getStringValue();

        for (String value : AttrVal.AXIS_X_VALUES) {
          if (stringValue.equalsIgnoreCase(value)) {
            return true;
          }
        }
      }

      final Attribute unitsAttr = p_Variable.findAttribute("units");
      if (unitsAttr != null && unitsAttr.isString()) {
        final String stringValue = unitsAttr.getStringValue();

        // Units are compared exactly and case-sensitively against the degrees-east list only;
        // plain degrees do not mark a variable as x.
        if (AttrVal.UNITS_DEGREES_EAST.contains(stringValue)) {
          return true;
        }
      }

      final Attribute longNameAttr = p_Variable.findAttribute("long_name");
      if (longNameAttr != null && longNameAttr.isString()) {
        final String stringValue = longNameAttr.getStringValue();

        for (String value : AttrVal.LONG_NAME_X_VALUES) {
          if (stringValue.equalsIgnoreCase(value)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks if the Variable is a y although this does not rule out that it could be a x coordinate, therefore, we
   * don't
   * want to rule it out.
   *
   * @param p_Variable Variable to check, if a coordinate variable.
   * @return true if it is a y type variable
   */
  public static boolean isYVariable(Variable p_Variable) {

    // Mirror of isXVariable using the y lists, so a variable can pass both tests when its
    // attributes match both.
    if (p_Variable != null && p_Variable.getDimensions().size() <= 1) {

      final Attribute stdNameAttr = p_Variable.findAttribute("standard_name");
      if (stdNameAttr != null && stdNameAttr.isString()) {
        final String stringValue = stdNameAttr.getStringValue();

        for (String value : AttrVal.STANDARD_NAME_Y_VALUES) {
          if (stringValue.equalsIgnoreCase(value)) {
            return true;
          }
        }
      }

      final Attribute axisAttr = p_Variable.findAttribute("axis");
      if (axisAttr != null && axisAttr.isString()) {
        final String stringValue = axisAttr.getStringValue();

        for (String value : AttrVal.AXIS_Y_VALUES) {
          if (stringValue.equalsIgnoreCase(value)) {
            return true;
          }
        }
      }

      final Attribute unitsAttr = p_Variable.findAttribute("units");
      if (unitsAttr != null && unitsAttr.isString()) {
        final String stringValue = unitsAttr.getStringValue();

        // Only the degrees-north list is checked, with exact, case-sensitive matching.
        if (AttrVal.UNITS_DEGREES_NORTH.contains(stringValue)) {
          return true;
        }
      }

      final Attribute longNameAttr = p_Variable.findAttribute("long_name");
      if (longNameAttr != null && longNameAttr.isString()) {
        final String stringValue = longNameAttr.getStringValue();

        for (String value : AttrVal.LONG_NAME_Y_VALUES) {
          if (stringValue.equalsIgnoreCase(value)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the units text unchanged if DateUnit already parses it. Otherwise it rebuilds a
   * four-token "unit since date time" string into ISO form with zero-padded parts. Any other token
   * count gives an empty string.
   */
  public static String makeDateUnitString(String p_DateString) {
    // Test to see if DateUnit can process the string,
    try {
      // Test passed, return the string unchanged.
      new DateUnit("0 " + p_DateString);

      return p_DateString;

    } catch (Exception e) {
      Preconditions.checkNotNull(e);
    }

    // Stays empty unless the text splits on single spaces into exactly four tokens.
    String returnString = "";

    /*
     *  A potential input might be "days since 0293-6-15 15:0:0"; its date and time parts are zero padded
     *  and joined into "days since 0293-06-15T15:00:00Z".
     */
    String[] tokens = p_DateString.split(" ");

    // Then split those tokens.
    if (tokens.length == 4) {
      // Only a date with three dash-separated parts is rewritten; other forms pass through
      // unchanged into the result.
      String[] yymmdd = tokens[2].split("-");

      if (yymmdd.length == 3) {
        String year = yymmdd[0];
        String month = yymmdd[1];
        String day = yymmdd[2];

        // A two-digit year is read as 19xx, so "85-1-2" becomes "1985-01-02". Years of other
        // lengths are kept as written.
        if (year.length() == 2) {
          year = "19" + year;
        }

        if (month.length() == 1) {
          month = "0" + month;
        }

        if (day.length() == 1) {
          day = "0" + day;
        }

        tokens[2] = year + "-" + month + "-" + day;
      }

      // The time token is rewritten only when it has three colon-separated parts.
      String[] hhmmss = tokens[3].split(":");

      if (hhmmss.length == 3) {
        String hour = hhmmss[0];
        String minute = hhmmss[1];
        String second = hhmmss[2];

        if (hour.length() == 1) {
          hour = "0" + hour;
        } else if (hour.equals("24")) {
          // Hour "24" becomes "00" on the same date, without advancing the day.
          hour = "00";
        }

        if (minute.length() == 1) {
          minute = "0" + minute;
        }

        if (second.length() == 1) {
          second = "0" + second;
        }

        tokens[3] = hour + ":" + minute + ":" + second;
      }

      // The date and time are joined with "T" and suffixed with "Z", so the reference time is read
      // as UTC.
      returnString = tokens[0] + " " + tokens[1] + " " + tokens[2] + "T" + tokens[3] + "Z";
    }

    return returnString.trim();
  }

  /**
   * Simply tries to read the complete data. Throws an exception if it fails.
   *
   * @param p_NetcdfFile
   * @param p_VariableName
   * @return
   * @throws Exception
   */
  public static Array readCompleteData(NetcdfFile p_NetcdfFile, String p_VariableName)
      throws Exception {

    // Reads every value of the variable in one call. Plain files with a scale_factor attribute
    // return unpacked values; everything else returns the values as stored or as already enhanced
    // by the dataset.
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_VariableName), "Invalid variable name provided.");

    Array array = null;

    synchronized (p_NetcdfFile) {
      final Variable var
          = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_VariableName),
          "The variable name %s could not be found.", p_VariableName);

      // Only a plain NetcdfFile is wrapped. A NetcdfDataset is read as it is, with whatever
      // enhancement it was opened with.
      if (!(p_NetcdfFile instanceof NetcdfDataset) && var.findAttribute("scale_factor") != null) {
        Set<NetcdfDataset.Enhance> enhance = Sets.newHashSet();
        enhance.add(NetcdfDataset.Enhance.ScaleMissing);
        // ScaleMissing applies scale_factor and add_offset and handles missing values, so the
        // array returned holds physical values.
        NetcdfDataset netcdfDataset = NetcdfDatasets.enhance(p_NetcdfFile, enhance, null);

        final Variable varDataSet =
            Preconditions.checkNotNull(netcdfDataset.findVariable(p_VariableName),
                "The variable name %s could not be found.", p_VariableName);

        array = varDataSet.read();

      } else {
        // Without a scale_factor attribute the raw stored values are returned.
        array = var.read();
      }
    }
    return array;
  }

  /**
   * Simply tries to read based on the given origin and size. Throws an exception if it fails.
   *
   * @param p_NetcdfFile
   * @param p_VariableName
   * @return
   * @throws Exception
   */
  public static Array readData(NetcdfFile p_NetcdfFile, String p_VariableName, int[] p_Origin, int[] p_Size)
      throws Exception {

    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_VariableName), "Invalid variable name provided.");

    final Variable var
        = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_VariableName),
        "The variable name %s could not be found.", p_VariableName);

    // A size of -1 means reading up to the end of that dimension.
    boolean getNewShape = false;
    // Any -1 in p_Size means "to the end of this dimension", and it triggers a lookup of the
    // variable's full shape.
    for (int element : p_Size) {
      if (element == -1) {
        getNewShape = true;
        break;
      }
    }
    // Set this new Size array.
    if (getNewShape) {
      int[] newShape = var.getShape();
      for (int i = 0; i < p_Size.length; i++) {
        if (p_Size[i] == -1) {
          // The resolved size is written back into the caller's p_Size array. With shape [10, 180,
          // 360], origin [2, 0, 0] and size [-1, 1, -1], p_Size becomes [8, 1, 360].
          p_Size[i] = newShape[i] - p_Origin[i];
        }
      }
    }

    // Same unpacking rule as readCompleteData. This branch runs outside the synchronized block
    // below.
    if (!(p_NetcdfFile instanceof NetcdfDataset) && var.findAttribute("scale_factor") != null) {
      Set<NetcdfDataset.Enhance> enhance = Sets.newHashSet();
      enhance.add(NetcdfDataset.Enhance.ScaleMissing);
      NetcdfDataset netcdfDataset = NetcdfDatasets.enhance(p_NetcdfFile, enhance, null);

      final Variable varDataSet =
          Preconditions.checkNotNull(netcdfDataset.findVariable(p_VariableName),
              "The variable name %s could not be found.", p_VariableName);

      Array array = varDataSet.read(p_Origin, p_Size);
      return array;
    }

    // Only the raw read of a plain or dataset variable happens under the file's monitor.
    synchronized (p_NetcdfFile) {
      return var.read(p_Origin, p_Size);
    }
  }

  /**
   * Simply tries to read using the section index. If the NetcdfFile instance is not a NetcdfDataset and the
   * variable has a scale_factor attribute, the file is enhanced with scale/offset first. Throws an exception if it
   * fails.
   *
   * @param p_NetcdfFile  NetCDF file to read the variable data from.
   * @param p_VariableName  Name of the variable to read the data for.
   * @param p_Section  Section instance indicating the origin and size to read the data for.
   * @return the data for the variable
   * @throws Exception if there is failure with reading the data.
   */
  public static Array readData(NetcdfFile p_NetcdfFile, String p_VariableName, Section p_Section)
      throws Exception {
    // Section-based variant of readData; unlike the origin/size form it has no -1 handling, so the
    // section must already be fully specified.
    Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_VariableName), "Invalid variable name provided.");
    Preconditions.checkNotNull(p_Section, "Section cannot be null.");

    // Here both the enhancement branch and the plain read happen inside the file's monitor.
    synchronized (p_NetcdfFile) {
      final Variable var
          = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_VariableName),
          "The variable name %s could not be found.", p_VariableName);

      if (!(p_NetcdfFile instanceof NetcdfDataset) && var.findAttribute("scale_factor") != null) {
        Set<NetcdfDataset.Enhance> enhance = Sets.newHashSet();
        enhance.add(NetcdfDataset.Enhance.ScaleMissing);
        NetcdfDataset netcdfDataset = NetcdfDatasets.enhance(p_NetcdfFile, enhance, null);

        final Variable varDataSet =
            Preconditions.checkNotNull(netcdfDataset.findVariable(p_VariableName),
                "The variable name %s could not be found.", p_VariableName);

        Array array = varDataSet.read(p_Section);
        return array;
      }
      // Reached for NetcdfDataset inputs and for variables without scale_factor; returns values as
      // stored or as the dataset enhances them.
      return var.read(p_Section);
    }
  }
}
