/*
 * Groups the package's JUnit test classes into one suite that runs them in the order listed, with
 * log4j configured once before the first class runs. It also offers static helpers that the tests
 * share: a check that a test class has the methods its subject requires, a mapping from a time
 * step to a Calendar field, evenly spaced dates starting at the epoch, the test data directory,
 * fixed remote catalog and dataset identifiers, and a throwaway .nc file path.
 */
package gov.pelvovio.jem.cerp.netcdf;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.constants.CRSTypeTest;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRSTest;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformerTest;
import gov.pelvovio.jem.cerp.netcdf.crs.DatumPointTest;
import gov.pelvovio.jem.cerp.netcdf.crs.WKTUnitParserTest;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactoryTest;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpDatumFactoryTest;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactoryTest;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.ProjectionParamMappingFactoryTest;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.ProjectionsTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.AlbersEqualAreaTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.GeographicTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertAzimuthalEqualAreaTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertConformalTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator1SPTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator2SPTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.OrthographicTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMappingTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.RotatedPoleTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.StereographicTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.TransverseMercatorTest;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.VerticlePerspectiveTest;
import gov.pelvovio.jem.cerp.netcdf.iosp.GridCoverageIOSPTest;
import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtilTest;
import gov.pelvovio.jem.cerp.netcdf.reader.NetcdfReaderTest;
import gov.pelvovio.jem.cerp.netcdf.remote.MirroredStatusTest;
import gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExtTest;
import gov.pelvovio.jem.cerp.netcdf.util.DatasetOuterDimensionTest;
import gov.pelvovio.jem.cerp.netcdf.util.DatesTest;
import gov.pelvovio.jem.cerp.netcdf.util.GDALBootstrapTest;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtilTest;
import gov.pelvovio.jem.cerp.netcdf.util.PreconditionsTest;
import gov.pelvovio.jem.cerp.netcdf.util.UnitsConverterTest;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorCERPGlobalAttrsTest;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIospTest;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorNcDataTypeTest;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorNcTimeStepTest;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorTest;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReaderTest;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriterTest;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriterTest;
import gov.pelvovio.jem.internal.test.Tests;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner executes these classes in the listed order, starting with preconditions and
 * constants and moving from CRS code through creators, writers and readers to the remote tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    // preconditions and constants tests
    PreconditionsTest.class, CRSTypeTest.class,

    // crs package tests
    CerpCRSTest.class, CoordinateTransformerTest.class, DatumPointTest.class,
    WKTUnitParserTest.class,

    // factory and mapping package tests
    CerpCRSFactoryTest.class, CerpDatumFactoryTest.class, GeotoolsCRSFactoryTest.class,
    ProjectionsTest.class, ProjectionParamMappingFactoryTest.class,
    GeographicTest.class, AlbersEqualAreaTest.class, LambertAzimuthalEqualAreaTest.class,
    LambertConformalTest.class, Mercator1SPTest.class, Mercator2SPTest.class,
    OrthographicTest.class, ProjectionParameterMappingTest.class, RotatedPoleTest.class,
    StereographicTest.class, TransverseMercatorTest.class, VerticlePerspectiveTest.class,

    // helper classes tests
    NetcdfVarCreatorCERPGlobalAttrsTest.class, NetcdfVarCreatorNcDataTypeTest.class,
    NetcdfVarCreatorNcTimeStepTest.class, DatasetOuterDimensionTest.class,
    AggregationExistingExtTest.class,

    // varCreator package tests
    NetcdfVarCreatorTest.class, NetcdfVarCreatorIospTest.class,

    // varWriter package tests
    NetcdfVarWriterTest.class,

    // varReader package tests
    NetcdfVarReaderTest.class,

    // units tests
    UnitsConverterTest.class,

    // NetcdfWriter tests
    NetcdfWriterTest.class,

    // util tests
    DatesTest.class, NetcdfUtilTest.class, NetcdfIospUtilTest.class, GDALBootstrapTest.class,

    // netcdf grid coverage iosp tests
    GridCoverageIOSPTest.class,

    // netcdf file reader classes
    NetcdfReaderTest.class,

    //remote tests
    MirroredStatusTest.class

})
public class AllTests {

  /**
   * Set up before running the test suite.
   */
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // BasicConfigurator attaches a console appender to the root logger, and each call attaches one
    // more.
    BasicConfigurator.configure();
  }
  // Sets up logging and forces GeoTools to x/y axis order, then delegates to Tests; a
  // NoSuchMethodException becomes a JUnit failure with its message.
  public static void assertHasRequiredMethods(final Class<?> p_ClassToTest,
      final Class<?> p_TestingClass) {
    try {
      // Invoked directly because a test class run on its own never passes through this suite's
      // @BeforeClass.
      setUpBeforeClass();
    } catch (final Exception e) {
      e.printStackTrace();
      Assert.fail("Unable to set up tests: " + e.getMessage());
    }
    // This is a JVM-wide system property, so it stays in effect for every test that runs later in
    // the same JVM.
    System.setProperty("org.geotools.referencing.forceXY", "true");
    try {
      Tests.assertHasRequiredMethods(p_ClassToTest, p_TestingClass);
    } catch (final NoSuchMethodException e) {
      Assert.fail(e.getMessage());
    }
  }
  // Converts a time step into the Calendar field that getDates advances with Calendar.add. For
  // example, days map to DAY_OF_YEAR, so adding 1 to Dec 31 rolls over into the next year. Any
  // step not listed here fails the test.
  public static int getCalendarField(final NetcdfVarCreator.NcTimeStep p_TimeStep) {
    int field = -1;

    switch (p_TimeStep) {
      case days:
        field = Calendar.DAY_OF_YEAR;
        break;
      case hours:
        field = Calendar.HOUR_OF_DAY;
        break;
      case minutes:
        field = Calendar.MINUTE;
        break;
      case months:
        field = Calendar.MONTH;
        break;
      case seconds:
        field = Calendar.SECOND;
        break;
      case years:
        field = Calendar.YEAR;
        break;
      default:
        Assert.fail("Unhandled date index type.");
        break;
    }

    return field;
  }
  // The relative path is resolved against the working directory, so the result depends on where
  // the tests are launched.
  public static String getDataDirectory() {
    return new File("test/dataFiles/").getAbsolutePath();
  }
  // Convenience overload that uses UTC as the target zone.
  public static List<Date> getDates(final NetcdfVarCreator.NcTimeStep p_TimeStep, final int p_NumDates) {
    return getDates(p_TimeStep, TimeZone.getTimeZone("UTC"), p_NumDates);
  }
  // Returns p_NumDates instants one step apart, starting from the epoch. A count of zero or less
  // yields an empty list.
  public static List<Date> getDates(final NetcdfVarCreator.NcTimeStep p_TimeStep, final TimeZone p_TimeZone,
      final int p_NumDates) {
    final int field = getCalendarField(p_TimeStep);
    final List<Date> dates = Lists.newArrayList();

    final Calendar cal = Calendar.getInstance();
    // The calendar stays in UTC whatever p_TimeZone is, so steps such as months follow UTC
    // calendar rules. The zone only affects the result through the offset applied below.
    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    cal.setTime(new Date(0L));

    for (int i = 0; i < p_NumDates; i++) {
      final long timeInMillis = cal.getTimeInMillis();
      // Subtracting the zone offset makes each date read as the same wall-clock time in
      // p_TimeZone. For example, with UTC-5 the offset is -18000000 ms, so the first date is 05:00
      // UTC, which is midnight local time. The offset is looked up per instant, so daylight-saving
      // shifts are applied date by date.
      final Date date = new Date(timeInMillis - p_TimeZone.getOffset(timeInMillis));
      dates.add(date);
      cal.add(field, 1);
    }

    return dates;
  }
  // Returns a fixed network address, so any test that uses it needs network access.
  public static String getRemoteCatalog() {
    return "https://thredds.example/thredds/tds/catalog/data/mirrored/mirror.example_thredds_catalog/dem/catalog.xml";
  }
  // The dataset path sits beneath the same mirrored directory that appears in the catalog path.
  public static String getRemoteDatasetID() {
    return "data/mirrored/mirror.example_thredds_catalog/dem/eden_dem_cm_oc11.nc";
  }
  // Creates an empty file in the default temp directory and returns its absolute path. The file
  // already exists when the path is returned, and an IOException fails the test.
  public static String getTempFilePath() {
    File file = null;
    try {
      file = File.createTempFile("gov.pelvovio.jem.cerp.netcdf", ".nc");
    } catch (final IOException e) {
      Assert.fail("Unable to create temporary file: " + e.getMessage());
      return null;
    }
    // The deletion happens only when the JVM terminates normally.
    file.deleteOnExit();
    return file.getAbsolutePath();
  }

}
