package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.util.NamedAnything;
import ucar.nc2.util.NamedObject;

/**
 * The Class VariablesTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class VariablesTest {
  /** The m_ date format. */
  private DateFormat m_DateFormat;
  /** The m_ SG date strings. */
  private List<String> m_SGDateStrings;
  /** The m_ SG file. */
  private File m_SGFile;
  /** The m_ string to date. */
  private Function<String, Date> m_StringToDate;
  /** The m_ types. */
  private Map<File, DataAccessType> m_Types;
  /** The m_ UG date strings. */
  private List<String> m_UGDateStrings;

  /**
   * Sets the up before class.
   */
  @BeforeClass
  public static void setUpBeforeClass() {
    // Runs once before any test: AllTests checks the required methods using both classes, and
    // raising the root logger to WARN suppresses INFO and DEBUG output from the libraries.
    AllTests.assertHasRequiredMethods(Variables.class, VariablesTest.class);
    Logger.getRootLogger().setLevel(Level.WARN);
  }

  /**
   * Sets up the test not before class.
   *
   * @throws Exception the exception
   */
  @Before
  public void setUp() throws Exception {
    m_SGFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "depth_test.nc").toFile();
    File uGFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "depth_ug_test.nc").toFile();
    // ImmutableMap.of keeps insertion order, so every loop over m_Types visits the structured-grid
    // file first; the two paths must differ, since duplicate keys make ImmutableMap.of throw.
    m_Types = ImmutableMap.of(m_SGFile, DataAccessType.STRUCTURED_GRID, uGFile, DataAccessType.UNSTRUCTURED_GRID);
    // The kk field is the 1-24 hour of day, so the expected strings must follow it rather than
    // 00-23; the quoted Z is literal text, so the zone comes only from the UTC setting on the next
    // line.
    m_DateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss'Z'");
    m_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    m_SGDateStrings = AllTests.getTestDates(DataAccessType.STRUCTURED_GRID);
    m_UGDateStrings = AllTests.getTestDates(DataAccessType.UNSTRUCTURED_GRID);
    // Both date tests use this with Lists.transform, which is a lazy view that calls apply on each
    // access; addAll copies the results at once, so each string is parsed once.
    m_StringToDate = new Function<String, Date>() {
      @Override
      public Date apply(String p_DateString) {
        try {
          return m_DateFormat.parse(p_DateString);
        } catch (ParseException e) {
          // Assert.fail throws AssertionError, so a bad expected string fails the test and the
          // null return is never reached.
          Assert.fail("Unable to parse string to date. " + e.getMessage());
        }
        return null;
      }
    };
  }

  /**
   * Tests getting the CRS information from the file.
   *
   * @throws Exception the exception
   */
  @Test
  public final void testGetCRS() throws Exception {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      try (
          NetcdfDataset ncDataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        List<Variable> allVariables = ncDataset.getVariables();
        for (Variable variable : allVariables) {
          String varName = NetcdfUtil.getName(variable);
          // Only "depth" should carry a CRS, and its WKT must name the 1983 North American datum;
          // every other variable in the file must give null.
          CerpCRS crs = Variables.getCRS(ncDataset, varName);
          if (Objects.equal(varName, "depth")) {
            Assert.assertNotNull(crs);
            Assert.assertTrue(varName, crs.getGeotoolsCRS().toWKT().contains("North American Datum 1983"));
          } else {
            Assert.assertEquals(varName, null, crs);
          }
        }
      }
    }
  }

  /**
   * Test get data variables.
   *
   * @throws Exception the exception
   */
  @Test
  public final void testGetDataVariables() throws Exception {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      List<Variable> dataVariables = Variables.getDataVariables(file.getAbsolutePath());
      // Each fixture holds exactly one data variable, so getLast on the one-element list returns
      // that variable, which must be "depth".
      Assert.assertEquals(1L, dataVariables.size());
      Assert.assertEquals("depth", NetcdfUtil.getName(Iterables.getLast(dataVariables)));
    }
  }

  /**
   * Tests getting date values from the data file.
   *
   * @throws Exception the exception
   */
  @Test
  public final void testGetDates() throws Exception {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      // getDates takes a path rather than an open dataset, so it opens and reads the file itself;
      // the dates are compared in order, index by index.
      List<Date> datesActual = Variables.getDates(file.getAbsolutePath(), "depth");
      List<Date> datesExpected = Lists.newArrayList();
      switch (entry.getValue()) {
        case STRUCTURED_GRID:
          datesExpected.addAll(Lists.transform(m_SGDateStrings, m_StringToDate));
          break;
        case UNSTRUCTURED_GRID:
          datesExpected.addAll(Lists.transform(m_UGDateStrings, m_StringToDate));
          break;
        // Any other type would leave the expected list empty, so the size check would then require
        // getDates to return no dates.
        default:
          break;
      }
      Assert.assertEquals(datesExpected.size(), datesActual.size());
      for (int ii = 0; ii < datesExpected.size(); ++ii) {
        Assert.assertEquals(datesExpected.get(ii), datesActual.get(ii));
      }
    }
  }

  /**
   * Tests getting date values as NamedObjects.
   *
   * @throws Exception the exception
   */
  @Test
  public final void testGetDatesAsNamedObjects() throws Exception {
    List<NamedObject> datesAsNamedObjectsSG = Lists.newArrayList();
    for (String dateString : m_SGDateStrings) {
      // Only the names are compared later, so the "date/time" description is never checked.
      datesAsNamedObjectsSG.add(new NamedAnything(dateString, "date/time"));
    }
    List<NamedObject> datesAsNamedObjectsUG = Lists.newArrayList();
    for (String dateString : m_UGDateStrings) {
      datesAsNamedObjectsUG.add(new NamedAnything(dateString, "date/time"));
    }
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      List<NamedObject> datesActual = Lists.newArrayList();
      try (
          NetcdfDataset ncDataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        // The time variable is found through the data variable "depth", and only its name is
        // passed on.
        Variable timeVar = NetcdfVarReader.getTimeVariable(ncDataset, "depth");
        // Range.closed(0, 1) includes both ends; the expected list holds every test string for the
        // grid type, so the test passes only when the number of names in that range equals the
        // number of strings. Names are formatted with m_DateFormat, so they must match the strings
        // character for character.
        datesActual.addAll(Variables.getDatesAsNamedObjects(ncDataset, NetcdfUtil.getName(timeVar), m_DateFormat,
            Range.closed(0, 1)));
      }
      List<NamedObject> datesExpected = Lists.newArrayList();
      switch (entry.getValue()) {
        case STRUCTURED_GRID:
          datesExpected.addAll(datesAsNamedObjectsSG);
          break;
        case UNSTRUCTURED_GRID:
          datesExpected.addAll(datesAsNamedObjectsUG);
          break;
        default:
          break;
      }
      Assert.assertEquals(datesExpected.size(), datesActual.size());
      for (int ii = 0; ii < datesExpected.size(); ++ii) {
        Assert.assertEquals(datesExpected.get(ii).getName(), datesActual.get(ii).getName());
      }
    }
  }

  /**
   * Tests getting date values from the NcML file.
   *
   * @throws Exception the exception
   */
  @Test
  public final void testGetDatesNcML() throws Exception {
    // Replacing the extension gives depth_test.ncml, which sits next to the structured-grid file.
    File file = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles",
        "depth_test.nc".replace(".nc", ".ncml")).toFile();
    List<Date> datesActual = Variables.getDates(file.getAbsolutePath(), "depth");
    List<Date> datesExpected = Lists.newArrayList();
    datesExpected.addAll(Lists.transform(m_SGDateStrings, m_StringToDate));
    // The NcML dataset is expected to give the structured-grid dates twice in a row, so n test
    // strings give 2n expected dates in that order.
    datesExpected.addAll(Lists.transform(m_SGDateStrings, m_StringToDate));
    Assert.assertEquals(datesExpected.size(), datesActual.size());
    for (int ii = 0; ii < datesExpected.size(); ++ii) {
      Assert.assertEquals(datesExpected.get(ii), datesActual.get(ii));
    }
  }

  /**
   * Test get fill value.
   *
   * @throws IOException the IO Exception
   */
  @Test
  public final void testGetFillValue() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      try (
          NetcdfDataset ncDataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        List<Variable> allVariables = ncDataset.getVariables();
        for (Variable variable : allVariables) {
          String varName = NetcdfUtil.getName(variable);
          // Expected fill values depend on the name: "depth" expects the float default, "x" and
          // "y" the double default, and every other variable the int default.
          if (Objects.equal(varName, "depth")) {
            Assert.assertEquals(varName, NetcdfVarCreator.NcDataType.FLOAT.fillValueDefault(),
                Variables.getFillValue(variable));
          } else if (Objects.equal(varName, "x") || Objects.equal(varName, "y")) {
            Assert.assertEquals(varName, NetcdfVarCreator.NcDataType.DOUBLE.fillValueDefault(),
                Variables.getFillValue(variable));
          } else {
            Assert.assertEquals(varName, NetcdfVarCreator.NcDataType.INT.fillValueDefault(),
                Variables.getFillValue(variable));
          }
        }
      }
    }
  }

  /**
   * Test has valid CRS.
   *
   * @throws IOException the IO Exception
   */
  @Test
  public final void testHasValidCRS() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      try (
          NetcdfDataset ncDataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        List<Variable> allVariables = ncDataset.getVariables();
        for (Variable variable : allVariables) {
          String varName = NetcdfUtil.getName(variable);
          // Every variable must pass, including those for which getCRS returns null in testGetCRS,
          // so hasValidCRS does not require a CRS to be attached to that variable.
          Assert.assertEquals(varName, true, Variables.hasValidCRS(ncDataset, varName));
        }
      }
    }
  }

  /**
   * Test is valid data variable.
   *
   * @throws IOException the IO Exception
   */
  @Test
  public final void testIsValidDataVariable() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      File file = entry.getKey();
      try (
          NetcdfDataset ncDataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        List<Variable> allVariables = ncDataset.getVariables();
        for (Variable variable : allVariables) {
          // Only "depth" may count as a valid data variable, which matches the single result
          // expected from getDataVariables.
          if (Objects.equal(NetcdfUtil.getName(variable), "depth")) {
            Assert.assertEquals(true, Variables.isValidDataVariable(ncDataset, variable));
          } else {
            Assert.assertEquals(false, Variables.isValidDataVariable(ncDataset, variable));
          }
        }
      }
    }
  }
}
