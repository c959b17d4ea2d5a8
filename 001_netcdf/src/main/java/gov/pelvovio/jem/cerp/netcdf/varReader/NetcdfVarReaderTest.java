/*
 * Tests NetcdfVarReader against small NetCDF files written to temporary paths, plus one fixture
 * file for the bounding box. setUp fills one array per data type. createTemporalDataset and
 * createAtemporalDataset write one file per data type (LONG skipped) from those arrays, reopen it
 * and hand it to a callback. In the callback each test calls one reader method and compares the
 * result with what was written. Expected dates come from AllTests.getDates, the same list the
 * writer used, so a date method passes only if it gives back those exact dates. NcML aggregations
 * built from one written file cover the aggregation checks.
 */
package gov.pelvovio.jem.cerp.netcdf.varReader;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.constants.AttrVal;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.ncml.NcMLReader;
import ucar.nc2.units.DateUnit;

/**
 * Runs the tests in alphabetical order of method name, so the order is the same on every run; each
 * test still gets fresh fields from setUp.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfVarReaderTest {

    /**
     * Per data type, a 1 x 1 array holding the single value 0. It is written as the whole contents
     * of each atemporal file and later used as the expected read result.
     */
    private Map<NcDataType, Array> m_AtemporalData;
    /**
     * The same name is given to the data variable in every file these tests write and is used for
     * every reader lookup, so changing it changes both sides at once.
     */
    private String m_DataVarName;
    /**
     * Number of time steps in each temporal file, and the length of the temporal arrays and of
     * every expected date list; setUp sets it to 2000.
     */
    private int m_Size;
    // Data by NcDataType
    private Map<NcDataType, Array> m_TemporalData;
    /**
     * Name of the time coordinate. testIsTimeAggregation expects only an aggregation over this
     * dimension to count as temporal, and testIsTimeVariable expects only the variable with this
     * name to be a time variable.
     */
    private String m_TVarName;
    /**
     * Names of the x and y coordinates, checked against what getXVariable, getYVariable,
     * isXVariable and isYVariable report.
     */
    private String m_XVarName;
    private String m_YVarName;

    /**
     * Make sure all methods are accounted for.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        final Class<?> classToTest = NetcdfVarReader.class;
        final Class<?> testingClass = NetcdfVarReaderTest.class;
        // Runs once before any test in the class; if this check throws, JUnit reports the class's
        // tests as failed without running them.
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    /**
     * Writes one atemporal file per data type other than LONG, each with a single data variable
     * over (y, x) and no time axis, then calls p_Callback with the reopened file. Errors while
     * writing fail the test with the exception message. Errors while reading are caught as
     * Throwable, so AssertionErrors thrown inside the callback are caught too. Both kinds are
     * reported again with the file path.
     */
    private final void createAtemporalDataset(final Consumer<NetcdfFile> p_Callback) {

        for (final NcDataType dataType : NcDataType.values()) {

            // Skip for long data type because we aren't testing long.
            if (dataType.equals(NcDataType.LONG)) {
                continue;
            }

            // The long name is the lower-case type name with 2 appended, e.g. DOUBLE gives
            // "double2", which keeps it apart from the temporal files' "...1" names.
            final String d2Name = dataType.toString().toLowerCase() +
                              2;

            // The try-with-resources below closes the writer before the same path is reopened for
            // reading, so the callback sees the finished file.
            final String path = AllTests.getTempFilePath();

            // Write the file.
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {

                final Variable x = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", 1, false);
                final Variable y = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", 1, false);

                // Coordinates in the order y then x, which matches the {1, 1} shape passed to
                // writeDataVariable below.
                final List<Variable> coordsNoTime = Lists.newArrayList(y, x);

                // The type's own default fill value is stored on the variable; testGetFillValue
                // later expects getFillValue to return exactly this value.
                final Variable d2 = NetcdfVarCreator.createDataVariable(w,
                                                                        dataType,
                                                                        m_DataVarName,
                                                                        d2Name,
                                                                        "cm",
                                                                        coordsNoTime,
                                                                        dataType.fillValueDefault());
                // Only Exception is caught around the write, so a failure of this assertion
                // propagates as an AssertionError rather than the "Unable to write" message.
                Assert.assertNotNull(d2);

                // Every variable is declared before create(), and data is written only after it;
                // every file built in this test follows that order.
                w.create();

                // Writes the storage of this type's setUp array with shape {1, 1}, so the file
                // holds the single value 0.
                NetcdfVarWriter.writeDataVariable(w,
                                                  m_DataVarName,
                                                  m_AtemporalData.get(dataType).getStorage(),
                                                  new int[]{1, 1},
                                                  false);

            } catch (final Exception e) {
                Assert.fail(String.format("Unable to write to file: %s",
                                          e.getMessage()));
            }

            // Read the file.
            try (NetcdfFile r = NetcdfFiles.open(path)) {

                // Checks that the variable exists before the callback runs, so a missing variable
                // fails here instead of as a NullPointerException inside a test.
                final Variable d2 = r.findVariable(m_DataVarName);
                Assert.assertNotNull(d2);

                // Call the test function.
                p_Callback.accept(r);

            } catch (final Throwable e) {
                e.printStackTrace();

                // The path is included so the failing data type's file can be found on disk.
                Assert.fail(String.format("Test failure from file (%s): %s",
                                          path,
                                          e.getMessage()));
            }
        }
    }

    /**
     * Builds NcML text for an aggregation over p_AggregationDimName whose only member is the first
     * file written by createTemporalDataset with daily steps. createTemporalDataset still writes
     * and checks a file for every data type; the callback keeps only the first location. A lambda
     * can only capture effectively final locals, so the StringBuilder serves as a mutable holder
     * for the path.
     */
    private final String createNcML(final String p_AggregationDimName)
            throws ParserConfigurationException, TransformerException {

        final StringBuilder path = new StringBuilder();
        createTemporalDataset(NcTimeStep.days, x -> {
            // Only the first file's location is kept; later data types' files add nothing, so a
            // single path string results.
            if (path.length() == 0) {
                path.append(x.getLocation());
            }
        });

        // The list holds exactly one path, so the aggregation has a single member file.
        final String ncml = NetcdfUtil.createNcMLAggregation(p_AggregationDimName, Lists.newArrayList(path.toString()));
        return ncml;
    }

    /**
     * Writes one temporal file per data type other than LONG, with a time coordinate of m_Size
     * dates spaced by p_TimeStep, and passes each reopened file to p_Callback. Every file uses the
     * same date list, and that list is what the date tests expect back. Failures are handled as in
     * createAtemporalDataset: write errors fail with the exception message, and read-side
     * Throwables, including assertions in the callback, fail with the path.
     */
    private final void createTemporalDataset(final NcTimeStep p_TimeStep,
                                             final Consumer<NetcdfFile> p_Callback) {

        // Computed once and shared by every data type's file; its first element and its size
        // define the time variable below.
        final List<Date> dates = AllTests.getDates(p_TimeStep, m_Size);

        tests: for (final NcDataType dataType : NcDataType.values()) {

            // Skip for long data type because we aren't testing long.
            if (dataType.equals(NcDataType.LONG)) {
                // The label names the only loop, so this behaves like a plain continue.
                continue tests;
            }

            // E.g. DOUBLE gives "double1".
            final String d1Name = dataType.toString()
                                          .toLowerCase() +
                              1;

            final String path = AllTests.getTempFilePath();

            // Write the file.
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {

                final Variable time = NetcdfVarCreator.createTimeVariable(w, m_TVarName, dates.get(0), dates.size(), p_TimeStep, true);
                // Stores the time step's text in an attribute named after the enum's simple name,
                // "NcTimeStep". testGetDateUnit and testGetTimeStepNetcdfFileString read it back
                // and parse it with NcTimeStep.valueOf, so the stored text must be a constant's
                // name.
                w.addVariableAttribute(time, new Attribute(NcTimeStep.class.getSimpleName(), p_TimeStep.toString()));
                final Variable x = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", 1, false);
                final Variable y = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", 1, false);

                // Time comes first, so the data variable's shape is {m_Size, 1, 1}, matching the
                // shape written below.
                final List<Variable> coordsWithTime = Lists.newArrayList(time, y, x);

                final Variable d1 = NetcdfVarCreator.createDataVariable(w,
                                                                        dataType,
                                                                        m_DataVarName,
                                                                        d1Name,
                                                                        "cm",
                                                                        coordsWithTime,
                                                                        dataType.fillValueDefault());
                Assert.assertNotNull(d1);

                w.create();

                // The time values written are the indexes that getDateIndexes derives from the
                // shared date list for this step.
                NetcdfVarWriter.writeTimeVariable(w, NetcdfUtil.getName(time), NetcdfVarWriter.getDateIndexes(dates, p_TimeStep));

                final int[] shape = new int[]{m_Size, 1, 1};
                // Writes element i = i for all m_Size steps; testReadCompleteData and the readData
                // tests compare against these values.
                NetcdfVarWriter.writeDataVariable(w, m_DataVarName, m_TemporalData.get(dataType).getStorage(), shape, false);

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to write to file: %s",
                                          e.getMessage()));
            }

            // Read the file.
            try (NetcdfFile r = NetcdfFiles.open(path)) {

                // Read in the array.
                final Variable tVar = r.findVariable(m_TVarName);
                // Reads the time values back and requires all m_Size of them before any test logic
                // runs, so a short time axis fails here.
                final Array tData = tVar.read();
                Assert.assertEquals(m_Size, tData.getSize());

                final Variable d1 = r.findVariable(m_DataVarName);
                Assert.assertNotNull(d1);

                // Call the test function.
                p_Callback.accept(r);

            } catch (final Throwable e) {
                e.printStackTrace();

                Assert.fail(String.format("Test failure from file (%s): %s",
                                          path,
                                          e.getMessage()));
            }
        }
    }

    /**
     * @throws Exception
     */
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works on its own freshly built arrays and names.
        m_Size = 2_000;

        m_DataVarName = "dataVar";
        m_TVarName = "time";
        m_XVarName = "x";
        m_YVarName = "y";

        // Setup temporal data.
        m_TemporalData = Maps.newHashMap();
        m_AtemporalData = Maps.newHashMap();
        // Arrays are built for every NcDataType, LONG included, although the dataset builders
        // never write a LONG file.
        for (final NcDataType dataType : NcDataType.values()) {

            // Temporal data.
            final Array temporalData = Array.factory(dataType.getDataType(), new int[]{m_Size, 1, 1});
            for (int i = 0; i < m_Size; i++) {
                // Element i is set to i through setObject, so each type's array holds 0 to 1999 in
                // its own element type.
                temporalData.setObject(i, i);
            }

            m_TemporalData.put(dataType, temporalData);

            // Atemporal data.
            final Array atemporalData = Array.factory(dataType.getDataType(), new int[]{1, 1});
            // The 1 x 1 array has a single element, so this loop runs once and stores 0.
            for (int i = 0; i < atemporalData.getSize(); i++) {
                atemporalData.setObject(i, i);
            }

            m_AtemporalData.put(dataType, atemporalData);
        }
    }

    @Test
    public final void testCreateDates() throws Exception {
        // Offsets 0, 1, ..., 1999, one per expected date, in order.
        final int[] indices = new int[m_Size];
        for (int i = 0; i < m_Size; i++) {
            indices[i] = i;
        }

        // Wraps the int[] as a one-dimensional INT array of length m_Size, the form createDates
        // takes its offsets in.
        final Array offsets = Array.factory(DataType.INT, new int[]{m_Size}, indices);

        final TimeZone timeZone = TimeZone.getTimeZone("UTC");

        // The reference time is formatted in UTC, so the unit string names the same instant as
        // expectedDates.get(0).
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(timeZone);

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            final List<Date> expectedDates = AllTests.getDates(timeStep, timeZone, m_Size);
            // Create the date variable.
            final String since = dateFormat.format(expectedDates.get(0));
            // The unit is the step's text, "since", then the first expected date, so offset 0
            // should map to expectedDates.get(0) and offset i to the i-th expected date.
            final DateUnit dateUnit = new DateUnit(String.format("%s since %s", timeStep, since));
            final List<Date> actualDates = Lists.newArrayList(NetcdfVarReader.createDates(dateUnit, timeZone, offsets));

            // Make sure we get dates out and that they match.
            Assert.assertEquals(expectedDates.size(), actualDates.size());

            for (int i = 0; i < actualDates.size(); i++) {

                final Date expected = expectedDates.get(i);
                final Date actual = actualDates.get(i);

                // The step name is the assertion message, so a failure shows which time step
                // broke.
                Assert.assertEquals(timeStep.toString(), expected, actual);
            }
        }
    }

    @Test
    public final void testCreateDates2() throws Exception {
        // Seeded from the clock, so the offsets differ from run to run. nextInt(m_Size) draws
        // values from 0 to 1999 with repeats possible, so createDates is tested on unordered and
        // duplicated offsets, not just a running count.
        final Random random = new Random(System.currentTimeMillis());

        final int[] indices = new int[m_Size];
        for (int i = 0; i < m_Size; i++) {
            indices[i] = random.nextInt(m_Size);
        }

        final Array offsets = Array.factory(DataType.INT, new int[]{m_Size}, indices);

        final TimeZone timeZone = TimeZone.getTimeZone("UTC");

        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(timeZone);

        for (final NcTimeStep timeStep : NcTimeStep.values()) {

            // getCalendarField maps the step to the Calendar field that cal.add advances for that
            // step.
            final int field = AllTests.getCalendarField(timeStep);

            final List<Date> expectedDates = Lists.newArrayList();

            final Calendar cal = Calendar.getInstance();
            cal.setTimeZone(timeZone);

            // The reference date is the epoch; each expected date is the epoch advanced by
            // indices[i] units of the step's field.
            final Date refDate = new Date(0);
            for (int i = 0; i < m_Size; i++) {
                // Reset before each add, so every offset is measured from the epoch rather than
                // added on to the previous date.
                cal.setTime(refDate);
                cal.add(field, indices[i]);

                // Manually apply a time zone time offset.
                final long timeInMillis = cal.getTimeInMillis();
                // Subtracts the zone's offset at that instant. With UTC the offset is 0 and the
                // date is unchanged, so this matters only if timeZone is changed.
                final Date date = new Date(timeInMillis - timeZone.getOffset(timeInMillis));
                expectedDates.add(date);
            }

            // Create the date variable.
            final String since = dateFormat.format(refDate);
            final DateUnit dateUnit = new DateUnit(String.format("%s since %s", timeStep, since));
            final List<Date> actualDates = Lists.newArrayList(NetcdfVarReader.createDates(dateUnit, timeZone, offsets));

            // Make sure we get dates out and that they match.
            Assert.assertEquals(expectedDates.size(), actualDates.size());

            for (int i = 0; i < actualDates.size(); i++) {

                final Date expected = expectedDates.get(i);
                final Date actual = actualDates.get(i);

                Assert.assertEquals(timeStep.toString(), expected, actual);
            }
        }
    }

    /**
     * Shared driver for the date-list tests. For each time step it writes the temporal files and
     * applies p_DateReader to each one. The returned list must equal AllTests.getDates for that
     * step, element by element. Exceptions thrown inside the callback become a failure with a
     * generic message.
     */
    private final void testDates(final Function<NetcdfFile, List<Date>> p_DateReader) {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            // Computed outside the callback, because the same expected list serves every data
            // type's file for this step.
            final List<Date> expectedDates = AllTests.getDates(timeStep, m_Size);

            createTemporalDataset(timeStep, x -> {

                try {
                    final List<Date> actualDates = p_DateReader.apply(x);

                    // Make sure we get dates out and that they match.
                    Assert.assertEquals(expectedDates.size(), actualDates.size());

                    for (int i = 0; i < actualDates.size(); i++) {

                        final Date expected = expectedDates.get(i);
                        final Date actual = actualDates.get(i);

                        Assert.assertEquals(timeStep.toString(), expected, actual);
                    }

                } catch (final Exception e) {
                    final String message = String.format("Unable to get date list from file.");
                    e.printStackTrace();
                    Assert.fail(message);
                }
            });
        }
    }

    @Test
    public final void testGetAggregation() {

        // Builds an aggregation over each of the three dimension names in turn; getAggregation
        // must find one for all three, time or not.
        for (final String dim : new String[]{m_XVarName, m_YVarName, m_TVarName}) {

            try {
                // The outer catch covers NcML creation and the inner catch covers reading, each
                // with its own failure message.
                final String ncml = createNcML(dim);

                // The NcML is parsed from memory; getBytes uses the platform default charset.
                try (NetcdfFile r = NcMLReader.readNcML(new ByteArrayInputStream(ncml.getBytes()), null)) {
                    Assert.assertTrue(NetcdfVarReader.getAggregation(r).isPresent());

                } catch (final Exception e) {
                    final String message = String.format("Unable to read data. Cause: %s", e.getMessage());
                    Assert.fail(message);
                }
            } catch (final Exception e) {
                final String message = String.format("Unable to create NcML. Cause: %s", e.getMessage());
                Assert.fail(message);
            }
        }
    }

    @Test
    public final void testGetBoundingBox() throws IOException, NoSuchAuthorityCodeException, FactoryException {
        // Uses a fixture file from the data directory instead of a generated one, so the expected
        // corner values below belong to that file's contents.
        final String path = AllTests.getDataDirectory() + "/week1.nc";
        final String variable = "w001001";

        try (NetcdfFile r = NetcdfFiles.open(path)) {
            final Optional<ReferencedEnvelope> boundingBoxOpt = NetcdfVarReader.getBoundingBox(r, "w001001");
            Assert.assertTrue(boundingBoxOpt.isPresent());

            final ReferencedEnvelope referencedEnvelope = boundingBoxOpt.get();

            // A delta of Double.MIN_NORMAL is far smaller than the spacing between doubles near 81
            // or 25, so each comparison is effectively exact.
            Assert.assertEquals(-81.55571704101563, referencedEnvelope.getMinX(), Double.MIN_NORMAL);
            Assert.assertEquals(-81.51716381835995, referencedEnvelope.getMaxX(), Double.MIN_NORMAL);
            Assert.assertEquals(25.93726391601525, referencedEnvelope.getMinY(), Double.MIN_NORMAL);
            Assert.assertEquals(25.971671630859376, referencedEnvelope.getMaxY(), Double.MIN_NORMAL);
        }
    }

    @Test
    public final void testGetDateListNetcdfFileString() {
        // Dates are looked up through the data variable's name, so the reader has to reach the
        // time coordinate starting from the data variable.
        testDates(x -> {
            try {
                final List<Date> actualDates = NetcdfVarReader.getDateList(x, m_DataVarName);
                return actualDates;
            } catch (final Exception e) {
                final String message = String.format("Unable to get date list from file.");
                e.printStackTrace();
                Assert.fail(message);
            }

            // Assert.fail always throws, but the compiler cannot see that, so the lambda still
            // needs a return value on this path.
            return Lists.newArrayList();
        });
    }

    @Test
    public final void testGetDateListNetcdfFileStringAtemporal() {
        createAtemporalDataset(x -> {
            try {
                // A file without a time coordinate must give an empty list rather than an
                // exception.
                Assert.assertEquals(0, NetcdfVarReader.getDateList(x, m_DataVarName).size());
            } catch (final Exception e) {
                final String message = String.format("Unable to get date list from file.");
                e.printStackTrace();
                Assert.fail(message);
            }
        });
    }

    @Test
    public final void testGetDateListStringString() {
        testDates(x -> {
            try {
                // Opens the file again by its path string while the callback's own handle is still
                // open, covering the overload that takes a location.
                final List<Date> actualDates = NetcdfVarReader.getDateList(x.getLocation(), m_DataVarName);
                return actualDates;
            } catch (final Exception e) {
                final String message = String.format("Unable to get date list from file.");
                e.printStackTrace();
                Assert.fail(message);
            }

            return Lists.newArrayList();
        });
    }

    @Test
    public final void testGetDates() {

        testDates(x -> {
            try {
                // Passes the time variable's own name instead of the data variable's; the result
                // must be the same date list.
                final List<Date> actualDates = NetcdfVarReader.getDateList(x, m_TVarName);
                return actualDates;
            } catch (final Exception e) {
                final String message = String.format("Unable to get date list from file.");
                e.printStackTrace();
                Assert.fail(message);
            }

            return Lists.newArrayList();
        });
    }

    @Test
    public final void testGetDatesLocal() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            final TimeZone defaultTz = TimeZone.getDefault();
            // Expected dates are built in the JVM's default zone, so getDatesLocal must apply that
            // same zone for the comparison to hold on any machine.
            final List<Date> expectedDates = AllTests.getDates(timeStep, defaultTz, m_Size);

            createTemporalDataset(timeStep, x -> {

                try {
                    final List<Date> actualDates = Lists.newArrayList(NetcdfVarReader.getDatesLocal(x, m_TVarName));

                    // Make sure we get dates out and that they match.
                    Assert.assertEquals(expectedDates.size(), actualDates.size());

                    for (int i = 0; i < actualDates.size(); i++) {

                        final Date expected = expectedDates.get(i);
                        final Date actual = actualDates.get(i);

                        Assert.assertEquals(timeStep.toString(), expected, actual);
                    }

                } catch (final Exception e) {
                    final String message = String.format("Unable to get date list from file.");
                    e.printStackTrace();
                    Assert.fail(message);
                }
            });
        }
    }

    @Test
    public final void testGetDateUnit() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            createTemporalDataset(timeStep, x -> {

                try {
                    final Variable timeVariable = x.findVariable(m_TVarName);
                    final Attribute timeStepAttribute = timeVariable.findAttribute(NcTimeStep.class.getSimpleName());
                    final String timeStepAttributeValue = timeStepAttribute.getStringValue();
                    // valueOf throws IllegalArgumentException if the stored text is not a
                    // constant's name; the catch below turns that into a failure. This checks the
                    // attribute written in createTemporalDataset.
                    NcTimeStep.valueOf(timeStepAttributeValue);

                    final DateUnit actual = NetcdfVarReader.getDateUnit(x, m_TVarName);
                    // The unit's time-unit text must equal the step's toString, the same text
                    // stored in the attribute.
                    Assert.assertEquals(timeStep.toString(), actual.getTimeUnitString());

                } catch (final Exception e) {
                    final String message = String.format("Unable to get date list from file.");
                    e.printStackTrace();
                    Assert.fail(message);
                }
            });
        }
    }

    @Test
    public final void testGetFillValue() {

        // Fill values are checked on temporal and atemporal files for every data type except LONG.
        createTemporalDataset(NcTimeStep.days, x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);
            Assert.assertNotNull(dataVariable);

            // The expected value is the default fill value for the variable's type, which is what
            // createDataVariable received. assertEquals(Object, Object) uses equals, so the
            // returned Number must match in boxed type as well as value.
            final Number expected = NcDataType.fromDataType(dataVariable.getDataType())
                                              .fillValueDefault();
            final Number actual = NetcdfVarReader.getFillValue(dataVariable);

            Assert.assertEquals(expected, actual);
        });

        createAtemporalDataset(x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);
            Assert.assertNotNull(dataVariable);

            final Number expected = NcDataType.fromDataType(dataVariable.getDataType())
                                              .fillValueDefault();
            final Number actual = NetcdfVarReader.getFillValue(dataVariable);

            Assert.assertEquals(expected, actual);
        });

    }

    @Test
    public final void testGetFillValueDefault() {

        createTemporalDataset(NcTimeStep.days, x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);
            Assert.assertNotNull(dataVariable);

            final Number expected = NcDataType.fromDataType(dataVariable.getDataType())
                                              .fillValueDefault();
            // getFillValueDefault must return the same per-type default that was stored as the
            // fill value.
            final Number actual = NetcdfVarReader.getFillValueDefault(dataVariable);

            Assert.assertEquals(expected, actual);
        });

        createAtemporalDataset(x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);
            Assert.assertNotNull(dataVariable);

            final Number expected = NcDataType.fromDataType(dataVariable.getDataType())
                                              .fillValueDefault();
            final Number actual = NetcdfVarReader.getFillValue(dataVariable);

            Assert.assertEquals(expected, actual);
        });
    }

    @Test
    public final void testGetTimeStepCollection() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {

            createTemporalDataset(timeStep, x -> {
                try {
                    final NcTimeStep expected = timeStep;

                    // The step is inferred from the dates alone, without reading the attribute.
                    final List<Date> dateList = NetcdfVarReader.getDateList(x, m_TVarName);
                    final NcTimeStep actual = NetcdfVarReader.getTimeStep(dateList);

                    Assert.assertEquals(expected, actual);

                } catch (final Exception e) {
                    final String message = String.format("Unable to get date list from file.");
                    e.printStackTrace();
                    Assert.fail(message);
                }
            });
        }
    }

    @Test
    public final void testGetTimeStepNetcdfFileString() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {

            createTemporalDataset(timeStep, x -> {
                try {
                    final Variable timeVariable = x.findVariable(m_TVarName);
                    final Attribute timeStepAttribute = timeVariable.findAttribute(NcTimeStep.class.getSimpleName());
                    final String timeStepAttributeValue = timeStepAttribute.getStringValue();
                    // The expected step comes from the attribute written by createTemporalDataset,
                    // which holds this loop's timeStep.
                    final NcTimeStep expected = NcTimeStep.valueOf(timeStepAttributeValue);

                    final NcTimeStep actual = NetcdfVarReader.getTimeStep(x, m_TVarName);

                    Assert.assertEquals(expected, actual);

                } catch (final Exception e) {
                    final String message = String.format("Unable to get date list from file.");
                    e.printStackTrace();
                    Assert.fail(message);
                }
            });
        }
    }

    @Test
    public final void testGetTimeVariable() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {

            createTemporalDataset(timeStep, x -> {
                try {
                    // Looked up from the data variable's name; the result must be the coordinate
                    // named m_TVarName.
                    final Variable timeVariable = NetcdfVarReader.getTimeVariable(x, m_DataVarName);
                    Assert.assertNotNull(timeVariable);

                    Assert.assertEquals(m_TVarName, NetcdfUtil.getName(timeVariable));

                } catch (final Exception e) {
                    final String message = String.format("Unable to get date list from file.");
                    e.printStackTrace();
                    Assert.fail(message);
                }
            });
        }
    }

    @Test
    public final void testGetXVariable() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {

            createTemporalDataset(timeStep, x -> {
                // Looked up by the data variable's name; the result must be the variable named
                // m_XVarName, whether or not the file has a time axis.
                final Variable var = NetcdfVarReader.getXVariable(x, m_DataVarName);
                Assert.assertNotNull(var);

                Assert.assertEquals(m_XVarName, NetcdfUtil.getName(var));
            });
        }

        createAtemporalDataset(x -> {
            final Variable var = NetcdfVarReader.getXVariable(x, m_DataVarName);
            Assert.assertNotNull(var);

            Assert.assertEquals(m_XVarName, NetcdfUtil.getName(var));
        });
    }

    @Test
    public final void testGetYVariable() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {

            createTemporalDataset(timeStep, x -> {
                // The same check for y, on both temporal and atemporal files.
                final Variable var = NetcdfVarReader.getYVariable(x, m_DataVarName);
                Assert.assertNotNull(var);

                Assert.assertEquals(m_YVarName, NetcdfUtil.getName(var));
            });
        }

        createAtemporalDataset(x -> {
            final Variable var = NetcdfVarReader.getYVariable(x, m_DataVarName);
            Assert.assertNotNull(var);

            Assert.assertEquals(m_YVarName, NetcdfUtil.getName(var));
        });
    }

    @Test
    public final void testGetZVariable() {

        // Builds its own single DOUBLE file, because the shared dataset builders add no z
        // coordinate.
        final NcDataType dataType = NcDataType.DOUBLE;
        final String zVarName = "z";
        final String zUnits = "m";

        final String path = AllTests.getTempFilePath();

        try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {

            final Variable x = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", 1, false);
            final Variable y = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", 1, false);
            final Variable zVar = NetcdfVarCreator.createGenericCoordVariable(w,
                                                                              "z",
                                                                              "projection_z_coordinate",
                                                                              "z coordinate of projection",
                                                                              "m",
                                                                              m_Size,
                                                                              dataType);
            Assert.assertNotNull(zVar);

            // z comes first in the data variable's coordinate list, ahead of y and x, the position
            // that time takes in the temporal files.
            final List<Variable> coords = Lists.newArrayList(zVar, y, x);
            // Create the data variable using other data.
            final Variable d1 = NetcdfVarCreator.createDataVariable(w,
                                                                    dataType,
                                                                    m_DataVarName,
                                                                    m_DataVarName,
                                                                    "cm",
                                                                    coords,
                                                                    dataType.fillValueDefault());
            // Only the file's structure is created and no values are written, since the test
            // checks only the z lookup.
            Assert.assertNotNull(d1);

            // Perform the creation.
            w.create();
        } catch (final Exception e) {
            final String message = String.format("Unable to create variable %s for data type: %s. Cause: %s",
                                                 zVarName,
                                                 dataType,
                                                 e.getMessage());
            Assert.fail(message);
        }

        try (NetcdfFile r = NetcdfFiles.open(path)) {
            // Reopens the file after the writer has closed; getZVariable must find z from the data
            // variable's name.
            final Variable var = NetcdfVarReader.getZVariable(r, m_DataVarName);
            Assert.assertNotNull(var);

        } catch (final Exception e) {
            final String message = String.format("Unable to create variable %s for data type: %s. Cause: %s",
                                                 zVarName,
                                                 dataType,
                                                 e.getMessage());
            Assert.fail(message);
        }
    }

    @Test
    public final void testIsLatLong() {

        // The first entry is the plain string "dataVar", which is not among the degree units;
        // every later entry comes from the AttrVal degree lists.
        final List<String> geoAttrs = Lists.newArrayList(m_DataVarName);
        geoAttrs.addAll(AttrVal.UNITS_DEGREES);
        geoAttrs.addAll(AttrVal.UNITS_DEGREES_EAST);
        geoAttrs.addAll(AttrVal.UNITS_DEGREES_NORTH);

        for (final String geoAttr : geoAttrs) {

            final String path = AllTests.getTempFilePath();

            // Write the file.
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {

                // Each entry is passed as the third argument of createXVariable, where other files
                // pass "m", giving one x variable named m_DataVarName per file.
                final Variable var = NetcdfVarCreator.createXVariable(w, m_DataVarName, geoAttr, 1, false);
                Assert.assertNotNull(var);

                w.create();

            } catch (final Exception e) {
                Assert.fail(String.format("Unable to write to file: %s",
                                          e.getMessage()));
            }

            // Read the file.
            try (NetcdfFile r = NetcdfFiles.open(path)) {

                final Variable var = r.findVariable(m_DataVarName);
                Assert.assertNotNull(var);

                // isLatLong must be false exactly when the entry equals m_DataVarName and true for
                // every AttrVal entry.
                Assert.assertEquals(!geoAttr.equals(m_DataVarName),
                                    NetcdfVarReader.isLatLong(var));

            } catch (final Throwable e) {
                e.printStackTrace();

                Assert.fail(String.format("Test failure from file (%s): %s",
                                          path,
                                          e.getMessage()));
            }
        }
    }

    @Test
    public final void testIsTimeAggregation() {

        // The same three aggregations as in testGetAggregation; here only the one over m_TVarName
        // may count as a time aggregation.
        for (final String dim : new String[]{m_XVarName, m_YVarName, m_TVarName}) {
            try {
                final String ncml = createNcML(dim);

                try (NetcdfFile r = NcMLReader.readNcML(new ByteArrayInputStream(ncml.getBytes()), null)) {
                    Assert.assertEquals(dim.equals(m_TVarName),
                                        NetcdfVarReader.isTimeAggregation(r));

                } catch (final Exception e) {
                    final String message = String.format("Unable to read data. Cause: %s", e.getMessage());
                    Assert.fail(message);
                }
            } catch (final Exception e) {
                final String message = String.format("Unable to create NcML. Cause: %s", e.getMessage());
                Assert.fail(message);
            }
        }
    }

    @Test
    public final void testIsTimeVariable() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            createTemporalDataset(timeStep, x -> {
                // Checks every variable in the file, coordinates and data alike, so isTimeVariable
                // must be true for the time coordinate only.
                final List<Variable> variables = x.getVariables();
                for (final Variable var : variables) {

                    Assert.assertEquals(NetcdfUtil.getName(var).equals(m_TVarName),
                                        NetcdfVarReader.isTimeVariable(var));
                }
            });
        }

        // Atemporal files have no variable named m_TVarName, so isTimeVariable must be false for
        // every variable in them.
        createAtemporalDataset(x -> {
            final List<Variable> variables = x.getVariables();
            for (final Variable var : variables) {

                Assert.assertEquals(NetcdfUtil.getName(var).equals(m_TVarName),
                                    NetcdfVarReader.isTimeVariable(var));
            }
        });
    }

    @Test
    public final void testIsXVariable() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            createTemporalDataset(timeStep, x -> {
                final List<Variable> variables = x.getVariables();
                for (final Variable var : variables) {

                    // True only for the variable named m_XVarName; the time, y and data variables
                    // must all be rejected.
                    Assert.assertEquals(NetcdfUtil.getName(var).equals(m_XVarName),
                                        NetcdfVarReader.isXVariable(var));
                }
            });
        }

        createAtemporalDataset(x -> {
            final List<Variable> variables = x.getVariables();
            for (final Variable var : variables) {

                Assert.assertEquals(NetcdfUtil.getName(var).equals(m_XVarName),
                                    NetcdfVarReader.isXVariable(var));
            }
        });
    }

    @Test
    public final void testIsYVariable() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            createTemporalDataset(timeStep, x -> {
                final List<Variable> variables = x.getVariables();
                for (final Variable var : variables) {

                    // True only for the variable named m_YVarName, in files with and without time.
                    Assert.assertEquals(NetcdfUtil.getName(var).equals(m_YVarName),
                                        NetcdfVarReader.isYVariable(var));
                }
            });
        }

        createAtemporalDataset(x -> {
            final List<Variable> variables = x.getVariables();
            for (final Variable var : variables) {

                Assert.assertEquals(NetcdfUtil.getName(var).equals(m_YVarName),
                                    NetcdfVarReader.isYVariable(var));
            }
        });
    }

    @Test
    public final void testMakeDateUnitString() {
        // Fields without leading zeros and an hour of 24 must become zero-padded ISO text with a Z
        // suffix at 00:00:00 on the same date; hour 24 is not rolled over into the next day.
        final String toFormat = "days since 1965-1-1 24:0:00";
        final String expected = "days since 1965-01-01T00:00:00Z";

        final String actual = NetcdfVarReader.makeDateUnitString(toFormat);
        Assert.assertEquals(expected, actual);
    }

    @Test
    public final void testReadCompleteData() {

        createTemporalDataset(NcTimeStep.days, x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            // The expected array is found by mapping the stored variable's type back to
            // NcDataType, so each file is compared with the array it was written from.
            final Array expected = m_TemporalData.get(NcDataType.fromDataType(dataVariable.getDataType()));

            try {
                final Array actual = NetcdfVarReader.readCompleteData(x, m_DataVarName);

                Assert.assertEquals(expected.getSize(), actual.getSize());
                // Elements are compared with getObject and equals, so each element must match in
                // type as well as value.
                for (int i = 0; i < expected.getSize(); i++) {
                    Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read complete data: %s", e.getMessage()));
            }
        });

        createAtemporalDataset(x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            final Array expected = m_AtemporalData.get(NcDataType.fromDataType(dataVariable.getDataType()));

            try {
                final Array actual = NetcdfVarReader.readCompleteData(x, m_DataVarName);

                Assert.assertEquals(expected.getSize(), actual.getSize());
                for (int i = 0; i < expected.getSize(); i++) {
                    Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read complete data: %s", e.getMessage()));
            }
        });
    }

    @Test
    public final void testReadDataNetcdfFileStringIntArrayIntArray() {

        createTemporalDataset(NcTimeStep.days, x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            try {
                // The origin skips time index 0 and the size covers the remaining 1999 steps, so
                // element 0 of the result should hold the value 1.
                final int[] origin = new int[]{1, 0, 0};
                final int[] size = new int[]{m_Size - 1, 1, 1};

                // Range(1, m_Size - 1) includes both ends, giving indices 1 to 1999, and Range(1)
                // is the single index 0; together they match the origin and size above.
                final List<Range> ranges = Lists.newArrayList(new Range(1, m_Size - 1), new Range(1), new Range(1));
                // copy() gives the expected section its own storage starting at its first element,
                // so element i lines up with element i of the read result.
                final Array expected = m_TemporalData.get(NcDataType.fromDataType(dataVariable.getDataType()))
                                                     .section(ranges)
                                                     .copy();

                final Array actual = NetcdfVarReader.readData(x, m_DataVarName, origin, size);

                Assert.assertEquals(expected.getSize(), actual.getSize());
                for (int i = 0; i < expected.getSize(); i++) {
                    Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read complete data: %s", e.getMessage()));
            }
        });

        createAtemporalDataset(x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            try {
                // Reads the whole 1 x 1 array; the expected section covers the same single cell
                // starting at index 0, so no copy is made.
                final int[] origin = new int[]{0, 0};
                final int[] size = new int[]{1, 1};

                final List<Range> ranges = Lists.newArrayList(new Range(1), new Range(1));
                final Array expected = m_AtemporalData.get(NcDataType.fromDataType(dataVariable.getDataType()))
                                                      .section(ranges);

                final Array actual = NetcdfVarReader.readData(x, m_DataVarName, origin, size);

                Assert.assertEquals(expected.getSize(), actual.getSize());
                for (int i = 0; i < expected.getSize(); i++) {
                    Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read complete data: %s", e.getMessage()));
            }
        });
    }

    @Test
    public final void testReadDataNetcdfFileStringSection() {

        createTemporalDataset(NcTimeStep.days, x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            try {

                // The same selection as the origin-and-size test, given as a Section, so both
                // readData overloads must return the same values.
                final List<Range> ranges = Lists.newArrayList(new Range(1, m_Size - 1), new Range(1), new Range(1));
                final Section section = new Section(ranges);

                final Array expected = m_TemporalData.get(NcDataType.fromDataType(dataVariable.getDataType()))
                                                     .section(ranges)
                                                     .copy();

                final Array actual = NetcdfVarReader.readData(x, m_DataVarName, section);

                Assert.assertEquals(expected.getSize(), actual.getSize());
                for (int i = 0; i < expected.getSize(); i++) {
                    Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read complete data: %s", e.getMessage()));
            }
        });

        createAtemporalDataset(x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            try {
                // The whole atemporal array as a one-cell section, origin 0 in both dimensions.
                final List<Range> ranges = Lists.newArrayList(new Range(1), new Range(1));
                final Section section = new Section(ranges);

                final Array expected = m_AtemporalData.get(NcDataType.fromDataType(dataVariable.getDataType()))
                                                      .section(ranges);

                final Array actual = NetcdfVarReader.readData(x, m_DataVarName, section);

                Assert.assertEquals(expected.getSize(), actual.getSize());
                for (int i = 0; i < expected.getSize(); i++) {
                    Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read complete data: %s", e.getMessage()));
            }
        });
    }
}
