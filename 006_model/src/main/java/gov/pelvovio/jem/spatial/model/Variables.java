package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.ncml.Aggregation;
import ucar.nc2.util.NamedAnything;
import ucar.nc2.util.NamedObject;

/**
 * Provides utility methods operating on NetCDF variables.
 *
 */
public final class Variables {
  /**
   * Returns the spatial reference system of a variable within the dataset.
   *
   * @param p_NC a {@link NetcdfFile} to extract variable from
   * @param p_VariableName name of the variable
   * @return a {@link CerpCRS}, or null if the variable has no projection attributes
   * @throws Exception
   */
  public static CerpCRS getCRS(final NetcdfFile p_NC,
                               final String p_VariableName) throws Exception {
    // Both checks run before any lookup, so a bad argument fails fast, not as a "CRS not found"
    // error.
    Preconditions.checkNotNull(p_NC, "Dataset cannot be null.");
    gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_VariableName);

    final String MESSAGE_NO_ESRI_PE_STRING = "No esri_pe_string or grid_mapping attributes found for the variable";

    try {
      // Structured-grid lookup is tried first; any failure other than missing projection
      // attributes falls through to the unstructured-grid factory.
      return CerpCRSFactory.getCerpCRS(p_NC, p_VariableName);
    } catch (final Exception e) {
      // Missing projection attributes are told apart only by this message prefix, so a change to
      // the factory wording would turn a null return into an exception.
      if (e.getMessage() != null && e.getMessage().startsWith(MESSAGE_NO_ESRI_PE_STRING)) {
        return null;
      }
      // fall back to the unstructured grid CRS factory
      try {
        return CerpCRSFactoryUG.getCerpCRS(p_NC, p_VariableName);
      } catch (final Exception ee) {
        if (ee.getMessage() != null && ee.getMessage().startsWith(MESSAGE_NO_ESRI_PE_STRING)) {
          return null;
        } else {
          // The cause is dropped here, so callers see only this message.
          throw new Exception("CRS not found!");
        }
      }
    }

  }

  /**
   * Returns an immutable list of the variables that have a known access type and a CRS; a file
   * with none is treated as an error.
   */
  public static List<Variable> getDataVariables(final String p_FilePath) throws Exception {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath),
        "Invalid file path.");

    List<Variable> variableList = Lists.newArrayList();

    // The Variable objects outlive the dataset, which is closed when this block ends.
    try (NetcdfDataset dataset = NetcdfDatasets.openDataset(p_FilePath)) {
      NetcdfUtil.logCDL(dataset);

      for (Variable var : dataset.getVariables()) {
        if (isValidDataVariable(dataset, var)) {
          variableList.add(var);
        }
      }

      Preconditions.checkState(!variableList.isEmpty(),
          "File does not contain any valid data variables. Note: valid "
          + "variables must have a supported projection.");
    } catch (Exception e) {
      // Every failure, including the empty-list state check, is rewrapped as an IOException that
      // names the file.
      throw new IOException(
          "Couldn't find any data variables in file: " + p_FilePath,
          e);
    }

    return ImmutableList.copyOf(variableList);
  }

  /**
   * @param p_FilePath path of the NetCDF file
   * @param p_DataVariableName name of the data variable
   * @return the dates of the data variable
   * @throws Exception
   */
  public static List<Date> getDates(final String p_FilePath, final String p_DataVariableName)
      throws Exception
  {

    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath),
                                "Invalid file path.");
    gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariableName);

    return NetcdfVarReader.getDateList(p_FilePath, p_DataVariableName);
  }

  /**
   * @param p_NetcdfDataset an open NetCDF dataset
   * @param p_TimeVariableName name of time dimension variable (not data variable)
   * @param p_Formatter provides format string for dates
   * @param p_TimeRange a range of time dimension indices to include, or null for all
   * @return the formatted dates as named objects
   * @throws Exception
   */
  public static List<NamedObject> getDatesAsNamedObjects(final NetcdfDataset p_NetcdfDataset,
      final String p_TimeVariableName,
      final DateFormat p_Formatter,
      final Range<Integer> p_TimeRange) throws Exception
  {
    Preconditions.checkNotNull(p_NetcdfDataset, "Invalid dataset.");
    gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_TimeVariableName);
    Preconditions.checkNotNull(p_Formatter, "argument cannot be null.");

    // Category shared by every NamedAnything returned.
    final String NAMED_ANYTHING_DATE_TIME = "date/time";

    List<NamedObject> dateList = Lists.newArrayList();
    Optional<Aggregation> aggregationOpt = NetcdfVarReader.getAggregation(p_NetcdfDataset);


    if (aggregationOpt.isPresent()) {
      Aggregation aggregation = aggregationOpt.get();

      // get times from each of the underlying datasets
      int i = 0;

      for (Aggregation.Dataset dataset : aggregation.getDatasets()) {
        // Each member file is opened and closed on its own; any failure, including Errors, is
        // wrapped with its location.
        try (NetcdfFile ncFile = dataset.acquireFile(null)) {
          for (Date date : NetcdfVarReader.getDates(ncFile, p_TimeVariableName)) {

            if (p_TimeRange == null || p_TimeRange.contains(i) ) {
              dateList.add(new NamedAnything(p_Formatter.format(date), NAMED_ANYTHING_DATE_TIME));
            }

            i++;
          }
        } catch (Throwable t) {
          throw new IOException(
              MoreObjects.toStringHelper(dataset).add("location", dataset.getLocation())
                  .add("dataset", p_NetcdfDataset)
                  .toString(), t);
        }
      }
    } else {
      int i = 0;
      for (Date date : NetcdfVarReader.getDates(p_NetcdfDataset, p_TimeVariableName)) {
        if (p_TimeRange == null || p_TimeRange.contains(i) ) {
          dateList.add(new NamedAnything(p_Formatter.format(date), NAMED_ANYTHING_DATE_TIME));
        }

        i++;
      }
    }

    return dateList;
  }

  /**
   * Returns a fill value boxed to the variable's own type so it compares directly against values
   * read from it.
   */
  public static Comparable<? extends Number> getFillValue(Variable p_Variable) {
    Comparable<? extends Number> fillValue = Double.NaN;
    boolean noFillAttr = p_Variable.findAttributeIgnoreCase("_FillValue") == null;

    if (!noFillAttr) {
      Number numericValue = NetcdfVarReader.getFillValue(p_Variable);

      // If the attribute is present but unreadable, the result is Double.NaN whatever the data
      // type.
      if (numericValue == null) {
        return fillValue;
      }

      switch (p_Variable.getDataType()) {
        case SHORT:
          fillValue = numericValue.shortValue();
        break;
        case INT:
          fillValue = numericValue.intValue();
        break;
        case LONG:
          fillValue = numericValue.longValue();
        break;
        case FLOAT:
          fillValue = numericValue.floatValue();
        break;
        case DOUBLE:
          fillValue = numericValue.doubleValue();
        break;
        default:
          fillValue = numericValue.doubleValue();
      }
    } else {
      // With no _FillValue attribute, integer types use their maximum value and floating types use
      // NaN.
      switch (p_Variable.getDataType()) {
        case SHORT:
          fillValue = Short.MAX_VALUE;
        break;
        case INT:
          fillValue = Integer.MAX_VALUE;
        break;
        case LONG:
          fillValue = Long.MAX_VALUE;
        break;
        case FLOAT:
          fillValue = Float.NaN;
        break;
        case DOUBLE:
          fillValue = Double.NaN;
        break;
        default:
          fillValue = Double.NaN;
      }
    }

    return fillValue;
  }

  /**
   * Determines if a NetCDF variable has a valid projection.
   *
   * @param p_NC An opened dataset
   * @param p_VariableName variable name
   * @return true if the CRS lookup for the variable does not fail, false otherwise
   */
  public static boolean hasValidCRS(final NetcdfFile p_NC, final String p_VariableName) {
    Preconditions.checkNotNull(p_NC);
    gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_VariableName);

    try {
      getCRS(p_NC, p_VariableName);
      return true;
    } catch (final Exception e) {
      // A missing CRS is an expected result here, so it is logged only at debug level.
      log.debug(String.format("No CRS for variable: %s", p_VariableName), e);
      return false;
    }
  }

  /**
   * A variable is valid only when its access type is known and a CRS lookup succeeds; an
   * IOException also means not valid.
   */
  public static boolean isValidDataVariable(final NetcdfDataset p_Dataset, final Variable p_Variable) {
    Preconditions.checkNotNull(p_Dataset, "Dataset cannot be null.");
    Preconditions.checkNotNull(p_Variable, "Variable cannot be null.");
    String var = NetcdfUtil.getName(p_Variable);

    try {
      DataAccessType type = DataAccessType.getType(p_Dataset, var);

      if (Objects.equal(type, DataAccessType.UNKNOWN) || !hasValidCRS(p_Dataset, var)) {
        return false;
      }

      return true;
    } catch (IOException e) {
      log.debug(
          String.format("%s is not a valid data variable (%s)", var,
              e.getMessage()));
    }

    return false;
  }

  private static final Logger log = Logger.getLogger(Variables.class);

  private Variables() { }
}
