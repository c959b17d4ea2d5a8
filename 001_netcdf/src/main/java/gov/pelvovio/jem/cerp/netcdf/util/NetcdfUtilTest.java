/*
 * Checks the static helpers of NetcdfUtil by building small netCDF files at temp paths, running a
 * helper on them, then reopening the result and comparing values, attributes and dimensions. Two
 * builders, createAtemporalDataset and createTemporalDataset, write files from the fields set in
 * setUp and pass an open reader to a callback, where most tests do their work. Aggregation checks
 * open the week*.nc files in the shared data directory, record the expected coordinates, dates,
 * data and CRS from each, and compare them with the joined dataset. Thin wrappers are checked
 * against Mockito mocks that verify a single delegated call.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.CopyOption;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.assertj.core.api.Assertions;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.iosp.IOServiceProvider;

/**
 * Tests run in ascending method-name order. The shared Random is seeded once per class, so this
 * order also fixes which test gets which draws within one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfUtilTest
{
    /**
     * Logs the exception from a failing update or attribute helper before Assert.fail replaces it
     * with a plain message.
     */
    private static final Logger log = Logger.getLogger(NetcdfUtilTest.class);

    /**
     * Seeded from the clock in setUpBeforeClass and shared by all tests for the temporal data, the
     * missing-data sample and the last-modified date. Values therefore differ between runs, and a
     * failure may not repeat with the same numbers.
     */
    private static Random random;

    /**
     * Testing tolerance for decimal values.
     */
    private static final double TOLERANCE = 1e-7;

    /**
     * Copy all values from netCDF variable to list.
     *
     * @throws IOException
     */
    private static void copyValues(final Variable p_FromVariable,
                                   final List<Number> p_ToList,
                                   final boolean p_Clear) throws IOException
    {
        // Callers choose per call whether to clear. X and Y lists are cleared so that only the
        // latest file's coordinates remain. Data values are appended across files (p_Clear false)
        // to build the expected concatenation in file order.
        if (!p_ToList.isEmpty() && p_Clear)
        {
            p_ToList.clear();
        }

        // Reads the whole variable into memory whatever its rank. Index i below walks the array in
        // its canonical row-major order, so a (t, y, x) variable of shape 2x2x2 becomes one list
        // of 8 entries: t=0 first, then t=1.
        final Array read = p_FromVariable.read();

        for (int i = 0; i < read.getSize(); i++)
        {
            // Every element is stored as a Float whatever the variable's type, so all later
            // comparisons on these lists are float comparisons, even for double or integer
            // variables.
            p_ToList.add(read.getFloat(i));
        }
    }

    /**
     * Opens every file in the test data directory whose name starts with "week" and ends with
     * ".nc", in the order File.listFiles returns them. The expected lists and the aggregator input
     * are both built from this one list, so they share that order. The caller owns the opened
     * files.
     */
    protected static List<NetcdfFile> getAggregationFiles() throws IOException
    {
        final List<File> inputFiles = Arrays.asList(new File(AllTests.getDataDirectory())
                                                            .listFiles((dir, name) -> name.startsWith("week") && name.endsWith(".nc")));

        final List<NetcdfFile> netcdfFiles = inputFiles.stream()
                                                       .map(x -> {
                                                           try
                                                           {
                                                               // Opened as a plain NetcdfFile rather than a
                                                               // dataset. The aggregation checks later expect each
                                                               // of these handles to be released once the aggregate
                                                               // is closed.
                                                               return NetcdfFiles.open(x.getAbsolutePath());
                                                           }
                                                           catch (Exception e)
                                                           {
                                                               e.printStackTrace();
                                                               // Assert.fail throws an AssertionError, so the
                                                               // return below is never reached; it exists only to
                                                               // satisfy the lambda's return type.
                                                               Assert.fail(String.format("Unable to open file %s: %s",
                                                                                         x,
                                                                                         e.getMessage()));
                                                               return null;
                                                           }
                                                       })
                                                       .collect(Collectors.toList());

        return netcdfFiles;
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        final Class<?> classToTest = NetcdfUtil.class;
        final Class<?> testingClass = NetcdfUtilTest.class;

        // Passes the class under test and this test class to AllTests.assertHasRequiredMethods
        // once, before any test in the class runs.
        AllTests.assertHasRequiredMethods(classToTest, testingClass);

        // A clock seed gives new random data on each run. Seeding with a constant here would make
        // every run draw the same values.
        NetcdfUtilTest.random = new Random(System.currentTimeMillis());
    }

    /**
     * Shared check for an aggregator that joins the week files along their time dimension. It
     * builds the expectations from each open file, applies p_Aggregator to the files and the time
     * variable's name, and compares x, y, dates, the flattened data variable and its CRS. It then
     * requires every input file's IOSP to be null, meaning the inputs were released when the
     * aggregate closed.
     */
    protected static void testAggregation(final BiFunction<List<NetcdfFile>, String, NetcdfDataset> p_Aggregator) throws IOException, Exception
    {
        // Holds the open input files so their handles can be checked after the aggregate is
        // closed.
        final List<NetcdfFile> ncFiles = Lists.newArrayList();

        final List<Date> expectedDates = Lists.newArrayList();
        final List<Number> expectedXValues = Lists.newArrayList();
        final List<Number> expectedYValues = Lists.newArrayList();
        final List<Number> expectedValues = Lists.newArrayList();

        // Taken from each file that has a 3-D variable, so the last such file's CRS is the one the
        // aggregate must equal.
        CerpCRS expectedCRS = null;

        // Set from the first time variable seen. Every later file must use the same short name,
        // because the aggregator and getDates are both given this one name.
        String timeDim = null;
        String dataVarName = null;

        for (final NetcdfFile dataset : getAggregationFiles())
        {
            ncFiles.add(dataset);

            Variable dataVariable = null;

            for (final Variable v : dataset.getVariables())
            {
                // The checks run in order: time, x, y, then any other variable with exactly three
                // dimensions counts as the data variable. If a file has several 3-D variables, the
                // last one wins.
                if (NetcdfVarReader.isTimeVariable(v))
                {
                    final String shortName = NetcdfUtil.getName(v);

                    if (timeDim == null)
                    {
                        timeDim = shortName;
                    }
                    else
                    {
                        Assert.assertEquals(timeDim, shortName);
                    }
                }
                else if (NetcdfVarReader.isXVariable(v))
                {
                    // Cleared for each file, so only the last file's x values are kept. The
                    // aggregate is expected to hold a single copy of x, not one copy per file.
                    copyValues(v, /* To */expectedXValues, /* Clear */true);
                }
                else if (NetcdfVarReader.isYVariable(v))
                {
                    copyValues(v, /* To */expectedYValues, /* Clear */true);
                }
                else if (v.getDimensions().size() == 3)
                {
                    dataVariable = v;
                    dataVarName = NetcdfUtil.getName(dataVariable);

                    // The CRS is read per file and must be present. Each read overwrites the
                    // previous one, so only the last file's CRS reaches the final equality check.
                    expectedCRS = CerpCRSFactory.getCerpCRS(dataset, dataVarName);
                    Assert.assertNotNull(String.format("Unable to get CRS from: %s", dataset.getLocation()),
                                         expectedCRS);
                }
            }

            // Each input file must contain a 3-D data variable; otherwise copyValues below would
            // have nothing to read.
            Assert.assertNotNull(dataVariable);

            // Dates are appended in file order, so two files of 7 steps each give 14 expected
            // dates. The aggregate must list them in exactly this order.
            expectedDates.addAll(Arrays.asList(NetcdfVarReader.getDates(dataset, timeDim)));

            // Appended without clearing, so the expected data is each file's flattened array
            // placed one after another. With time as the first dimension, this is also the
            // aggregate's flattened order.
            copyValues(dataVariable, /* To */expectedValues, /* Clear */false);
        }

        // Try-with-resources closes the aggregate before the release check on the inputs below.
        // Closing it here is what the final loop depends on.
        try (final NetcdfDataset dataset = p_Aggregator.apply(ncFiles, timeDim))
        {
            // Only the x and y variables are compared inside this loop; the time and data
            // variables are checked separately below.
            for (final Variable v : dataset.getVariables())
            {
                if (NetcdfVarReader.isXVariable(v))
                {
                    final List<Number> actualXValues = Lists.newArrayList();
                    copyValues(v, /* To */actualXValues, /* Clear */true);

                    Assert.assertEquals(expectedXValues.size(), actualXValues.size());

                    for (int x = 0; x < expectedXValues.size(); x++)
                    {
                        // Coordinates are compared as floats within TOLERANCE, matching how
                        // copyValues stored them.
                        Assert.assertEquals(expectedXValues.get(x).floatValue(),
                                            actualXValues.get(x).floatValue(),
                                            TOLERANCE);
                    }
                }
                else if (NetcdfVarReader.isYVariable(v))
                {
                    final List<Number> actualYValues = Lists.newArrayList();
                    copyValues(v, /* To */actualYValues, /* Clear */true);

                    Assert.assertEquals(expectedYValues.size(), actualYValues.size());

                    for (int y = 0; y < expectedYValues.size(); y++)
                    {
                        Assert.assertEquals(expectedYValues.get(y).floatValue(),
                                            actualYValues.get(y).floatValue(),
                                            TOLERANCE);
                    }
                }
            }

            // Dates are read from the aggregate by the same time variable name recorded from the
            // inputs.
            final List<Date> actualDates = Arrays.asList(NetcdfVarReader.getDates(dataset, timeDim));

            Assert.assertEquals("Date sizes", expectedDates.size(), actualDates.size());

            for (int tIndex = 0; tIndex < expectedDates.size(); tIndex++)
            {
                // Dates must match exactly, down to the millisecond, because Date.equals is used.
                Assert.assertEquals(String.format("t=%s", tIndex), expectedDates.get(tIndex), actualDates.get(tIndex));
            }

            final List<Number> actualValues = Lists.newArrayList();
            // The data variable is looked up by the name recorded from the inputs, so the
            // aggregate must keep that short name.
            copyValues(dataset.findVariable(dataVarName), /* To */actualValues, /* Clear */true);

            Assert.assertEquals(expectedValues.size(), actualValues.size());

            for (int dvIndex = 0; dvIndex < expectedValues.size(); dvIndex++)
            {
                // An element-by-element float comparison over the whole joined array. The dvIndex
                // in the message locates the first mismatch in flattened order.
                Assert.assertEquals(String.format("dvIndex=%s", dvIndex),
                                    expectedValues.get(dvIndex).floatValue(),
                                    actualValues.get(dvIndex).floatValue(),
                                    TOLERANCE);
            }

            final CerpCRS actualCRS = CerpCRSFactory.getCerpCRS(dataset, dataVarName);

            Assert.assertNotNull(String.format("Unable to get CRS from: %s", dataset.getLocation()), actualCRS);
            // Relies on CerpCRS equality, so the aggregate must carry the same CRS metadata for
            // the data variable as the inputs do.
            Assert.assertEquals(expectedCRS, actualCRS);
        }

        for (final NetcdfFile ncFile : ncFiles)
        {
            final IOServiceProvider iosp = ncFile.getIosp();

            // A null IOSP is taken to mean the input file was closed when the aggregate was
            // closed.
            Assert.assertNull("File handle not released.", iosp);
        }
    }

    /**
     * Builds the same expectations as testAggregation, but first writes the aggregate to a temp
     * file with copyNetcdfFile, then runs the checks on that file after reopening it. This shows
     * that a copy of the aggregate keeps its coordinates, dates, data and CRS.
     */
    protected static void testAggregationFromCopy(final BiFunction<List<NetcdfFile>, String, NetcdfDataset> p_Aggregator) throws IOException, Exception
    {
        final List<NetcdfFile> ncFiles = Lists.newArrayList();

        final List<Date> expectedDates = Lists.newArrayList();
        final List<Number> expectedXValues = Lists.newArrayList();
        final List<Number> expectedYValues = Lists.newArrayList();
        final List<Number> expectedValues = Lists.newArrayList();

        CerpCRS expectedCRS = null;

        String timeDim = null;
        String dataVarName = null;

        for (final NetcdfFile dataset : getAggregationFiles())
        {
            ncFiles.add(dataset);

            Variable dataVariable = null;

            for (final Variable v : dataset.getVariables())
            {
                if (NetcdfVarReader.isTimeVariable(v))
                {
                    final String shortName = NetcdfUtil.getName(v);

                    if (timeDim == null)
                    {
                        timeDim = shortName;
                    }
                    else
                    {
                        Assert.assertEquals(timeDim, shortName);
                    }
                }
                else if (NetcdfVarReader.isXVariable(v))
                {
                    copyValues(v, /* To */expectedXValues, /* Clear */true);
                }
                else if (NetcdfVarReader.isYVariable(v))
                {
                    copyValues(v, /* To */expectedYValues, /* Clear */true);
                }
                else if (v.getDimensions().size() == 3)
                {
                    dataVariable = v;
                    dataVarName = NetcdfUtil.getName(dataVariable);

                    expectedCRS = CerpCRSFactory.getCerpCRS(dataset, dataVarName);
                    Assert.assertNotNull(String.format("Unable to get CRS from: %s", dataset.getLocation()),
                                         expectedCRS);
                }
            }

            Assert.assertNotNull(dataVariable);

            expectedDates.addAll(Arrays.asList(NetcdfVarReader.getDates(dataset, timeDim)));

            copyValues(dataVariable, /* To */expectedValues, /* Clear */false);
        }

        // The copy's destination comes from AllTests, so each run writes to its own temp path.
        final String tempFilePath = AllTests.getTempFilePath();
        final File tempFile = new File(tempFilePath);

        // The aggregate is closed as soon as the copy is written. The checks below therefore read
        // only from disk, and the inputs are already released by the final loop.
        try (final NetcdfDataset dataset = p_Aggregator.apply(ncFiles, timeDim))
        {
            NetcdfUtil.copyNetcdfFile(dataset, tempFile);
        }

        // Opened through NetcdfDatasets.openDataset, so the copy is read as a NetcdfDataset, the
        // same type the aggregator returns.
        try (final NetcdfDataset dataset = NetcdfDatasets.openDataset(tempFilePath))
        {
            for (final Variable v : dataset.getVariables())
            {
                if (NetcdfVarReader.isXVariable(v))
                {
                    final List<Number> actualXValues = Lists.newArrayList();
                    copyValues(v, /* To */actualXValues, /* Clear */true);

                    Assert.assertEquals(expectedXValues.size(), actualXValues.size());

                    for (int x = 0; x < expectedXValues.size(); x++)
                    {
                        Assert.assertEquals(expectedXValues.get(x).floatValue(),
                                            actualXValues.get(x).floatValue(),
                                            TOLERANCE);
                    }
                }
                else if (NetcdfVarReader.isYVariable(v))
                {
                    final List<Number> actualYValues = Lists.newArrayList();
                    copyValues(v, /* To */actualYValues, /* Clear */true);

                    Assert.assertEquals(expectedYValues.size(), actualYValues.size());

                    for (int y = 0; y < expectedYValues.size(); y++)
                    {
                        Assert.assertEquals(expectedYValues.get(y).floatValue(),
                                            actualYValues.get(y).floatValue(),
                                            TOLERANCE);
                    }
                }
            }

            final List<Date> actualDates = Arrays.asList(NetcdfVarReader.getDates(dataset, timeDim));

            Assert.assertEquals("Date sizes", expectedDates.size(), actualDates.size());

            for (int tIndex = 0; tIndex < expectedDates.size(); tIndex++)
            {
                Assert.assertEquals(String.format("t=%s", tIndex), expectedDates.get(tIndex), actualDates.get(tIndex));
            }

            final List<Number> actualValues = Lists.newArrayList();
            // The copy must keep the data variable under the same short name; the values are
            // compared in flattened order below.
            copyValues(dataset.findVariable(dataVarName), /* To */actualValues, /* Clear */true);

            Assert.assertEquals(expectedValues.size(), actualValues.size());

            for (int dvIndex = 0; dvIndex < expectedValues.size(); dvIndex++)
            {
                Assert.assertEquals(String.format("dvIndex=%s", dvIndex),
                                    expectedValues.get(dvIndex).floatValue(),
                                    actualValues.get(dvIndex).floatValue(),
                                    TOLERANCE);
            }

            final CerpCRS actualCRS = CerpCRSFactory.getCerpCRS(dataset, dataVarName);

            Assert.assertNotNull(String.format("Unable to get CRS from: %s", dataset.getLocation()), actualCRS);
            // The CRS has to survive the copy as well, which requires the copy to keep the
            // metadata CerpCRSFactory reads.
            Assert.assertEquals(expectedCRS, actualCRS);
        }

        for (final NetcdfFile ncFile : ncFiles)
        {
            final IOServiceProvider iosp = ncFile.getIosp();

            // The inputs must be released here too, even though the only thing done with the
            // aggregate was copying it.
            Assert.assertNull("File handle not released.", iosp);
        }
    }

    /**
     * Applies p_DefaultFillValue to a zero of each NcDataType's boxed class. The result must equal
     * that type's fillValueDefault in both class and value. For SHORT, the sample is Short 0, and
     * the result must be a Short equal to NcDataType.SHORT.fillValueDefault().
     */
    private static final void testGetFillValueDefault(final Function<Number, Number> p_DefaultFillValue)
    {
        // Converted per type below, so the sample's runtime class matches the data type. A
        // function keyed on the class or on the value gets what it needs.
        final Number value = 0;

        for (final NcDataType dataType : NcDataType.values())
        {
            final Number expected = dataType.fillValueDefault();
            Number sample = null;

            switch (dataType)
            {
                case BYTE:
                    sample = value.byteValue();
                    break;
                case DOUBLE:
                    sample = value.doubleValue();
                    break;
                case FLOAT:
                    sample = value.floatValue();
                    break;
                case INT:
                    sample = value.intValue();
                    break;
                case LONG:
                    sample = value.longValue();
                    break;
                case SHORT:
                    sample = value.shortValue();
                    break;
                // Any NcDataType constant without a case above fails here, so adding a constant to
                // the enum needs a matching case.
                default:
                    Assert.fail("Unhandled data type.");
                    break;
            }

            final Number actual = p_DefaultFillValue.apply(sample);

            // Comparing class names first reports a type mismatch, such as Integer against Long,
            // with the class names rather than as an unequal value.
            Assert.assertEquals(expected.getClass().getSimpleName(), actual.getClass().getSimpleName());
            // Uses Number.equals, so the value must be the same boxed type and exactly equal; no
            // tolerance applies.
            Assert.assertEquals(dataType.toString(), expected, actual);
        }
    }

    /**
     * One 1x1 array per NcDataType, rebuilt in setUp. Each holds the single value 0 of its type
     * and is the data written by createAtemporalDataset.
     */
    private Map<NcDataType, Array> m_AtemporalData;

    /**
     * Short name of the data variable in every built file. Copy checks and min/max map lookups
     * find the variable by this name.
     */
    private String m_DataVarName;


    /**
     * Size of array that will be used in testing.
     */
    private int m_Size;

    /**
     * Emptied in setUp and filled only for DOUBLE by populateTemporalData. It must be read after
     * createTemporalDataset so that it matches the file just written.
     */
    private Map<NcDataType, Array> m_TemporalData;

    /**
     * The time, x and y names below are the keys testCalculateMinMaxes uses to pick entries from
     * the min/max map.
     */
    private String m_TVarName;

    private String m_XVarName;

    private String m_YVarName;

    /**
     * Requires every variable of p_Expected to exist in p_Actual under the same short name, with
     * the same size and equal values element by element. Extra variables in p_Actual are ignored.
     * When ADD_MIN_MAX is among the options, each variable with more than one dimension must also
     * carry min and max attributes; 1-D coordinate variables are exempt.
     */
    private void checkVariableData(final NetcdfFile p_Expected,
                                   final NetcdfFile p_Actual,
                                   final CopyOption... p_CopyOptions) throws IOException
    {
        // Duplicate options collapse in the set. An empty varargs means only values are compared.
        final Set<CopyOption> opts = Sets.newHashSet(p_CopyOptions);

        for (final Variable expectedVariable : p_Expected.getVariables())
        {
            final String varName = NetcdfUtil.getName(expectedVariable);
            final Variable actualVariable = p_Actual.findVariable(varName);

            Assert.assertNotNull(String.format("Missing variable: %s", varName),
                                 actualVariable);
            Assert.assertEquals(expectedVariable.getSize(), actualVariable.getSize());

            final Array expectedArray = expectedVariable.read();
            final Array actualArray = actualVariable.read();

            Assert.assertEquals(expectedArray.getSize(), actualArray.getSize());

            for (int i = 0; i < expectedArray.getSize(); i++)
            {
                final Object expected = expectedArray.getObject(i);
                final Object actual = actualArray.getObject(i);

                // Equality of boxed objects: a Float and a Double with the same value are not
                // equal. The copy therefore has to keep each variable's data type as well as its
                // exact values.
                Assert.assertEquals(expected, actual);
            }

            // Only presence is checked here. testCopyNetcdfFileAddMinMaxValues checks the actual
            // numbers.
            if (opts.contains(CopyOption.ADD_MIN_MAX) && expectedVariable.getDimensions().size() > 1)
            {
                Assert.assertNotNull(actualVariable.findAttribute("min"));
                Assert.assertNotNull(actualVariable.findAttribute("max"));
            }
        }
    }

    /**
     * For each NcDataType except LONG, writes a new temp file with x and y coordinates of length
     * 1, a 2-D (y, x) data variable of that type and the standard global attributes. It then
     * reopens the file read-only and passes it to p_Callback. The callback runs once per type, so
     * a caller that loops over CopyOption gets one file per option and type. The reader is closed
     * after the callback returns.
     */
    private final void createAtemporalDataset(final Consumer<NetcdfFile> p_Callback)
    {
        for (final NcDataType dataType : NcDataType.values())
        {
            // No file is built for LONG, so no callback covers that type, even though setUp builds
            // a LONG array.
            if (dataType.equals(NcDataType.LONG))
            {
                continue;
            }

            final String d2Name = dataType.toString().toLowerCase() + "2";

            // A new path for each type keeps the files for different types from overwriting each
            // other.
            final String path = AllTests.getTempFilePath();

            try (final NetcdfWriter w = NetcdfWriter.writerFor(path))
            {
                // Both coordinates have length 1 to match the 1x1 data array written below.
                final Variable x = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", 1, false);
                final Variable y = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", 1, false);

                // Listing y before x makes the data variable's dimensions (y, x).
                final List<Variable> coordsNoTime = Lists.newArrayList(y, x);
                final Variable d2 = NetcdfVarCreator.createDataVariable(w,
                                                                        dataType,
                                                                        m_DataVarName,
                                                                        d2Name,
                                                                        "cm",
                                                                        coordsNoTime,
                                                                        dataType.fillValueDefault());

                // createDataVariable must return the defined variable. The later write finds it by
                // m_DataVarName.
                Assert.assertNotNull(d2);

                // All definitions, these global attributes included, come before create(). Data
                // writes follow it, the order this writer is used in throughout.
                NetcdfVarCreator.addStandardGlobalAttributes(w, "app", "appver", "inst");

                w.create();

                // Writes the storage of this type's 1x1 array. The int array {1, 1} matches that
                // array's 1x1 shape.
                NetcdfVarWriter.writeDataVariable(w,
                                                  m_DataVarName,
                                                  m_AtemporalData.get(dataType).getStorage(),
                                                  new int[] { 1, 1 },
                                                  false);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to write to file."));
            }

            // Reopened only after the writer's try-with-resources has closed it, so the reader
            // sees the finished file.
            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                final Variable d2 = r.findVariable(m_DataVarName);
                Assert.assertNotNull(String.format("Data variable %s not found.", m_DataVarName), d2);

                // The callback gets a reader that is still open. It must not keep the reader past
                // its return, because the reader closes when this block ends.
                p_Callback.accept(r);
            }
            catch (final Throwable e)
            {
                // Throwable is caught, so assertion failures inside the callback are reported
                // again with the file path and message. The original stack trace is printed first.
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        }
    }

    /**
     * Writes one temp file with time, y and x coordinates of m_Size each (50 after setUp) and a
     * DOUBLE data variable over (time, y, x) filled from m_TemporalData. It then reopens the file
     * and passes it to p_Callback. x runs from 0 to 49 and y from 49 to 0, and time holds the step
     * indexes of dates built from p_TimeStep; testCalculateMinMaxes relies on these ranges.
     */
    private final void createTemporalDataset(final NcTimeStep p_TimeStep,
                                             final Consumer<NetcdfFile> p_Callback)
    {
        // Generates new random data on every call, so the file and m_TemporalData hold the same
        // values only for the file built last.
        populateTemporalData();

        // m_Size dates, one per p_TimeStep. With days and 50, that is 50 consecutive days.
        final List<Date> dates = AllTests.getDates(p_TimeStep, m_Size);

        final NcDataType dataType = NcDataType.DOUBLE;
        final String d1Name = dataType.toString().toLowerCase() + "1";

        final String path = AllTests.getTempFilePath();

        try (final NetcdfWriter w = NetcdfWriter.writerFor(path))
        {
            // The time variable starts at the first date and has as many steps as there are dates.
            final Variable time = NetcdfVarCreator.createTimeVariable(w, m_TVarName, dates.get(0), dates.size(), p_TimeStep, false);
            // Records the step as an attribute named after the enum's simple name, "NcTimeStep",
            // with the step's text as its value.
            final Attribute attribute = new Attribute(NcTimeStep.class.getSimpleName(), p_TimeStep.toString());
            w.addVariableAttribute(time, attribute);

            final Variable x = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", m_Size, false);
            final Variable y = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", m_Size, false);

            // Dimension order (time, y, x) matches the m_Size³ array built by
            // populateTemporalData, so the whole array fits in one write.
            final List<Variable> coordsWithTime = Lists.newArrayList(time, y, x);
            final Variable d1 = NetcdfVarCreator.createDataVariable(w,
                                                                    dataType,
                                                                    m_DataVarName,
                                                                    d1Name,
                                                                    "cm",
                                                                    coordsWithTime,
                                                                    dataType.fillValueDefault());

            Assert.assertNotNull(d1);

            // Ends the definition phase. The coordinate and data writes below are possible only
            // after this call.
            w.create();

            // Time values are the indexes getDateIndexes gives for these dates and this step.
            // testCalculateMinMaxes expects them to span 0 to m_Size - 1.
            NetcdfVarWriter.writeTimeVariable(w, NetcdfUtil.getName(time), NetcdfVarWriter.getDateIndexes(dates, p_TimeStep));

            // Coordinate values 0.0, 1.0, … up to m_Size - 1.
            final List<Double> coordValues = Lists.newArrayList();

            for (int i = 0; i < m_Size; i++)
            {
                coordValues.add(Double.valueOf(i));
            }

            NetcdfVarWriter.writeCoordVariable(w, NetcdfUtil.getName(x), coordValues.toArray(new Double[0]));

            // Reversed in place after x is written, so y runs from 49.0 down to 0.0. Both
            // coordinates have the same minimum and maximum, but y descends.
            Collections.reverse(coordValues);

            NetcdfVarWriter.writeCoordVariable(w, NetcdfUtil.getName(y), coordValues.toArray(new Double[0]));

            // Writes the whole DOUBLE array in a single call. Its shape must equal the (time, y,
            // x) lengths defined above.
            w.write(w.findVariable(m_DataVarName), m_TemporalData.get(dataType));
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
        }

        try (final NetcdfFile r = NetcdfFiles.open(path))
        {
            final Variable d1 = r.findVariable(m_DataVarName);
            Assert.assertNotNull(String.format("Data variable %s not found.", m_DataVarName), d1);

            p_Callback.accept(r);
        }
        catch (final Throwable e)
        {
            e.printStackTrace();
            Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
        }
    }

    /**
     * Populate temporal data; only the double data type is generated.
     */
    private void populateTemporalData()
    {
        // A single-element loop, so only DOUBLE data is built.
        for (final NcDataType dataType : new NcDataType[] { NcDataType.DOUBLE })
        {
            // Shape {m_Size, m_Size, m_Size} matches (time, y, x). With m_Size 50, that is 125000
            // elements.
            final Array temporalData = Array.factory(dataType.getDataType(), new int[] { m_Size, m_Size, m_Size });

            for (int i = 0; i < m_Size * m_Size * m_Size; i++)
            {
                // Each element is a whole number from 0 to m_Size - 1, stored through setObject
                // into the DOUBLE array. The data's minimum and maximum therefore fall within that
                // range.
                temporalData.setObject(i, random.nextInt(m_Size));
            }

            // Replaces any DOUBLE array from an earlier call.
            m_TemporalData.put(dataType, temporalData);
        }
    }

    /**
     * Runs before each test. It fixes the names and size used by both dataset builders and
     * rebuilds both data maps, so no test sees arrays left by another.
     */
    @Before
    public void setUp() throws Exception
    {
        // With 50, each temporal file holds 50 × 50 × 50 = 125000 data values and coordinates from
        // 0 to 49.
        m_Size = 50;

        m_DataVarName = "dataVar";
        m_TVarName = "time";
        m_XVarName = "x";
        m_YVarName = "y";

        m_TemporalData = Maps.newHashMap();
        m_AtemporalData = Maps.newHashMap();

        for (final NcDataType dataType : NcDataType.values())
        {
            // A 1x1 array is built for every type, LONG included, although createAtemporalDataset
            // skips LONG.
            final Array atemporalData = Array.factory(dataType.getDataType(), new int[] { 1, 1 });

            for (int i = 0; i < atemporalData.getSize(); i++)
            {
                // With one element, only index 0 is set, so each array holds the value 0 of its
                // type.
                atemporalData.setObject(i, i);
            }

            m_AtemporalData.put(dataType, atemporalData);
        }
    }

    /**
     * NetcdfUtil.addAttribute must call NetcdfFile.addAttribute exactly once, with a null group
     * and the given attribute, and return whatever that call returns.
     */
    @Test
    public void testAddAttribute()
    {
        final NetcdfFile netcdfFile = Mockito.mock(NetcdfFile.class);
        final Attribute attribute = Mockito.mock(Attribute.class);

        Mockito.when(netcdfFile.addAttribute(ArgumentMatchers.any(), ArgumentMatchers.any(Attribute.class)))
               .thenReturn(attribute);

        final Attribute result = NetcdfUtil.addAttribute(netcdfFile, attribute);

        Assertions.assertThat(result).isEqualTo(attribute);

        Mockito.verify(netcdfFile, Mockito.times(1))
               .addAttribute(/* Group */ArgumentMatchers.isNull(), /* Att */ArgumentMatchers.eq(attribute));
    }

    /**
     * Adds bounding-box attributes through update with a single NetcdfUpdateCreator, then compares
     * them with the envelopes read before the change.
     */
    @Test
    public final void testAddBoundingBoxAttributes() throws IOException, InvalidRangeException
    {
        testAddBoundingBoxAttributes(file -> {
            try
            {
                // The method reference serves as the only NetcdfUpdateCreator passed to update.
                NetcdfUtil.update(file, new NetcdfUpdateCreator[] { NetcdfUtil::addBoundingBoxAttributes });
            }
            catch (final Exception e)
            {
                final String message = String.format("Unable to add bounding box attributes");

                NetcdfUtilTest.log.error(message, e);

                // Fails with a fixed message; the cause appears only in the log line above.
                Assert.fail(message);
            }
        });
    }

    /**
     * Builds a temporal file and records the bounding box of every variable that has one while the
     * file is open. It then runs p_ForFile on the closed file, reopens it, and requires each
     * recorded variable's geospatial_lon_* and geospatial_lat_* attributes to equal the envelope's
     * X and Y bounds.
     */
    private final void testAddBoundingBoxAttributes(final Consumer<File> p_ForFile) throws IOException, InvalidRangeException
    {
        // An AtomicReference carries the file out of the lambda, because a lambda cannot assign a
        // local variable.
        final AtomicReference<File> file = new AtomicReference<>();
        final Map<String, ReferencedEnvelope> bboxes = Maps.newHashMap();

        createTemporalDataset(NcTimeStep.days,
                              x -> {
                                  file.set(new File(x.getLocation()));

                                  for (final Variable variable : x.getVariables())
                                  {
                                      final String variableName = NetcdfUtil.getName(variable);

                                      try
                                      {
                                          // Only variables with a bounding box are recorded, and
                                          // only those are checked afterwards.
                                          final Optional<ReferencedEnvelope> boundingBoxOpt = NetcdfVarReader.getBoundingBox(x, variableName);

                                          if (boundingBoxOpt.isPresent())
                                          {
                                              bboxes.put(variableName, boundingBoxOpt.get());
                                          }
                                      }
                                      catch (final Exception e2)
                                      {
                                          e2.printStackTrace();
                                          Assert.fail("Unable to get bounding box for variable: " + variableName);
                                      }
                                  }
                              });

        // At least one variable must have a box. Otherwise the loop below would check nothing and
        // the test would pass without testing anything.
        Assert.assertFalse(bboxes.isEmpty());

        try
        {
            // Runs after createTemporalDataset has closed its reader, so the file is not held open
            // while it is updated.
            p_ForFile.accept(file.get());
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            // The failure message includes the file's CDL dump, so the state of the file is
            // visible on failure.
            Assert.fail(String.format("Unable to add bounding box attributes: %s%n%s",
                                      e.getMessage(),
                                      NetcdfUtil.getCDL(file.get().getAbsolutePath())));
        }

        try (final NetcdfFile nc = NetcdfFiles.open(file.get().getAbsolutePath()))
        {
            for (final Entry<String, ReferencedEnvelope> entry : bboxes.entrySet())
            {
                final Variable variable = nc.findVariable(entry.getKey());

                final Attribute geospatialLonMinAttr = variable.findAttribute("geospatial_lon_min");
                final Attribute geospatialLonMaxAttr = variable.findAttribute("geospatial_lon_max");

                final Attribute geospatialLatMinAttr = variable.findAttribute("geospatial_lat_min");
                final Attribute geospatialLatMaxAttr = variable.findAttribute("geospatial_lat_max");

                final ReferencedEnvelope referencedEnvelope = entry.getValue();

                // Longitude attributes are compared with the envelope's X range and latitude
                // attributes with its Y range. A Double.MIN_NORMAL tolerance means the values must
                // match essentially exactly.
                Assert.assertEquals(referencedEnvelope.getMinX(), geospatialLonMinAttr.getNumericValue().doubleValue(), Double.MIN_NORMAL);
                Assert.assertEquals(referencedEnvelope.getMaxX(), geospatialLonMaxAttr.getNumericValue().doubleValue(), Double.MIN_NORMAL);

                Assert.assertEquals(referencedEnvelope.getMinY(), geospatialLatMinAttr.getNumericValue().doubleValue(), Double.MIN_NORMAL);
                Assert.assertEquals(referencedEnvelope.getMaxY(), geospatialLatMaxAttr.getNumericValue().doubleValue(), Double.MIN_NORMAL);
            }
        }
    }

    /**
     * The same check as testAddBoundingBoxAttributes, but it calls the File overload directly
     * instead of going through update.
     */
    @Test
    public final void testAddBoundingBoxAttributesFile() throws IOException, InvalidRangeException
    {
        testAddBoundingBoxAttributes(file -> {
            try
            {
                NetcdfUtil.addBoundingBoxAttributes(file);
            }
            catch (final Exception e)
            {
                final String message = String.format("Unable to add bounding box attributes");

                NetcdfUtilTest.log.error(message, e);

                Assert.fail(message);
            }
        });
    }

    /**
     * NetcdfUtil.addDimension must call NetcdfFile.addDimension exactly once, with a null group
     * and the given dimension, and return its result.
     */
    @Test
    public void testAddDimension()
    {
        final NetcdfFile netcdfFile = Mockito.mock(NetcdfFile.class);
        final Dimension dimension = Mockito.mock(Dimension.class);

        Mockito.when(netcdfFile.addDimension(ArgumentMatchers.any(), ArgumentMatchers.any(Dimension.class)))
               .thenReturn(dimension);

        final Dimension result = NetcdfUtil.addDimension(netcdfFile, dimension);

        Assertions.assertThat(result).isEqualTo(dimension);

        Mockito.verify(netcdfFile, Mockito.times(1))
               .addDimension(/* Group */ArgumentMatchers.isNull(), /* Dim */ArgumentMatchers.eq(dimension));
    }

    /**
     * Adds min and max attributes through update with a single NetcdfUpdateCreator, then compares
     * them with calculateMinMaxes taken before the change.
     */
    @Test
    public final void testAddMinMaxAttributes() throws IOException, InvalidRangeException
    {
        testAddMinMaxAttributes(file -> {
            try
            {
                NetcdfUtil.update(file, new NetcdfUpdateCreator[] { NetcdfUtil::addMinMaxAttributes });
            }
            catch (final Exception e)
            {
                final String message = String.format("Unable to add min, max attributes");

                NetcdfUtilTest.log.error(message, e);

                Assert.fail(message);
            }
        });
    }

    /**
     * Computes the min/max of every variable with calculateMinMaxes while the file is open. It
     * then runs p_ForFile on the closed file, reopens it, and requires each variable in that map
     * to carry numeric min and max attributes equal to the computed values.
     */
    private final void testAddMinMaxAttributes(final Consumer<File> p_ForFile) throws IOException, InvalidRangeException
    {
        final AtomicReference<File> file = new AtomicReference<>();
        final Map<String, MinMax> minMax = Maps.newHashMap();

        createTemporalDataset(NcTimeStep.days,
                              x -> {
                                  file.set(new File(x.getLocation()));

                                  try
                                  {
                                      // Taken from the file as written, before any update, so it
                                      // is the reference the new attributes must match.
                                      minMax.putAll(NetcdfUtil.calculateMinMaxes(x));
                                  }
                                  catch (final Exception e2)
                                  {
                                      e2.printStackTrace();

                                      final String message = String.format("Unable to get min, max values.");
                                      Assert.fail(message);
                                  }
                              });

        try
        {
            // Runs after the reader has closed, so the update acts on the file alone.
            p_ForFile.accept(file.get());
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            Assert.fail(String.format("Unable to add min, max attributes: %s%n%s",
                                      e.getMessage(),
                                      NetcdfUtil.getCDL(file.get().getAbsolutePath())));
        }

        try (final NetcdfFile nc = NetcdfFiles.open(file.get().getAbsolutePath()))
        {
            for (final Entry<String, MinMax> entry : minMax.entrySet())
            {
                final Variable variable = nc.findVariable(entry.getKey());

                final Attribute minAttr = variable.findAttribute("min");
                Assert.assertNotNull(minAttr);
                // Compared as doubles with a Double.MIN_NORMAL tolerance, which means essentially
                // exact; the attribute has to hold the computed value itself.
                Assert.assertEquals(entry.getValue().min, minAttr.getNumericValue().doubleValue(), Double.MIN_NORMAL);

                final Attribute maxAttr = variable.findAttribute("max");
                Assert.assertNotNull(maxAttr);
                Assert.assertEquals(entry.getValue().max, maxAttr.getNumericValue().doubleValue(), Double.MIN_NORMAL);
            }
        }
    }

    /**
     * The same check as testAddMinMaxAttributes, but it calls the File overload directly.
     */
    @Test
    public final void testAddMinMaxAttributesFile() throws IOException, InvalidRangeException
    {
        testAddMinMaxAttributes(file -> {
            try
            {
                NetcdfUtil.addMinMaxAttributes(file);
            }
            catch (final Exception e)
            {
                final String message = String.format("Unable to add min, max attributes");

                NetcdfUtilTest.log.error(message, e);

                Assert.fail(message);
            }
        });
    }

    /**
     * NetcdfUtil.addVariable must call NetcdfFile.addVariable exactly once, with a null group and
     * the same name, data type and dimension string, and return the variable it gives back. An
     * empty dimension string is passed through unchanged.
     */
    @Test
    public void testAddVariable()
    {
        final NetcdfFile netcdfFile = Mockito.mock(NetcdfFile.class);
        final Variable variable = Mockito.mock(Variable.class);

        final String name = "name";
        final DataType dataType = DataType.FLOAT;
        final String dimensions = "";

        Mockito.when(netcdfFile.addVariable(ArgumentMatchers.any(), ArgumentMatchers.any(String.class), ArgumentMatchers.any(DataType.class),
                                            ArgumentMatchers.any(String.class)))
               .thenReturn(variable);

        final Variable result = NetcdfUtil.addVariable(netcdfFile, name, dataType, dimensions);

        Assert.assertEquals(variable, result);

        Mockito.verify(netcdfFile, Mockito.times(1))
               .addVariable(/* Group */ArgumentMatchers.isNull(),
                            /* Var */ArgumentMatchers.eq(name),
                            /* Data Type */ArgumentMatchers.eq(dataType),
                            /* Dimensions */ArgumentMatchers.eq(dimensions));
    }

    /**
     * NetcdfUtil.addVariableAttribute must call NetcdfFile.addVariableAttribute exactly once with
     * the same variable and attribute, and return its result.
     */
    @Test
    public void testAddVariableAttribute()
    {
        final NetcdfFile netcdfFile = Mockito.mock(NetcdfFile.class);
        final Variable variable = Mockito.mock(Variable.class);
        final Attribute attribute = Mockito.mock(Attribute.class);

        Mockito.when(netcdfFile.addVariableAttribute(ArgumentMatchers.any(Variable.class), ArgumentMatchers.any(Attribute.class)))
               .thenReturn(attribute);

        final Attribute result = NetcdfUtil.addVariableAttribute(netcdfFile, variable, attribute);

        Assertions.assertThat(result).isEqualTo(attribute);

        Mockito.verify(netcdfFile, Mockito.times(1))
               .addVariableAttribute(/* Var */ArgumentMatchers.eq(variable), /* Att */ArgumentMatchers.eq(attribute));
    }

    /**
     * Runs the shared aggregation check on NetcdfUtil.aggregate. The lambda turns a checked
     * failure into Assert.fail, because BiFunction cannot throw checked exceptions.
     */
    @Test
    public final void testAggregate() throws Exception
    {
        final BiFunction<List<NetcdfFile>, String, NetcdfDataset> aggregator = (ncFileList, timeDimension) -> {
            try
            {
                return NetcdfUtil.aggregate(ncFileList, timeDimension);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail("Aggregation failed: " + e.getMessage());
                return null;
            }
        };

        testAggregation(aggregator);
    }

    /**
     * Joins three files made here (1, 2 and 3 steps of t) on t: the joined dimension and data are
     * the files' in order, and closing the aggregate releases the files.
     */
    @Test
    public final void testAggregateMadeFiles() throws Exception
    {
        final List<NetcdfFile> ncFiles = Lists.newArrayList();
        // n is the length of t in each file (1, 2, then 3). value keeps counting across files, so
        // the times are {0}, then {1, 2}, then {3, 4, 5}.
        for (int n = 1, value = 0; n <= 3; n++)
        {
            final String path = AllTests.getTempFilePath();
            // Each file is a new netCDF-3 file at its own temp path.
            try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, path))
            {
                writer.addDimension("t", n);
                writer.addDimension("x", 2);
                final Variable t = writer.addVariable("t", DataType.INT, "t");
                // v has shape (t, x), with x fixed at 2 in every file, so only t grows when the
                // files are joined.
                final Variable v = writer.addVariable("v", DataType.FLOAT, "t x");
                writer.create();
                final int[] times = new int[n];
                final float[] values = new float[n * 2];
                // Each step i writes its time and the pair (value, -value). The third file gets
                // times {3, 4, 5} and v {3, -3, 4, -4, 5, -5}.
                for (int i = 0; i < n; i++, value++)
                {
                    times[i] = value;
                    values[2 * i] = value;
                    values[2 * i + 1] = -value;
                }
                // Written after create(); the writer closes at the end of the block, before the
                // file is reopened below.
                writer.write(t, Array.factory(times));
                writer.write(v, Array.factory(DataType.FLOAT, new int[] {n, 2}, values));
            }
            // Reopened for reading. These handles must be released when the aggregate closes.
            ncFiles.add(NetcdfFiles.open(path));
        }

        try (NetcdfDataset aggregate = NetcdfUtil.aggregate(ncFiles, "t"))
        {
            // The joined length is 1 + 2 + 3 = 6.
            Assert.assertEquals(6, aggregate.findDimension("t").getLength());
            Assert.assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5},
                (int[]) aggregate.findVariable("t").read().copyTo1DJavaArray());
            // The flattened v has each step's pair in time order across all three files.
            Assert.assertArrayEquals(new float[] {0, 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5},
                (float[]) aggregate.findVariable("v").read().copyTo1DJavaArray(), 0f);
            // steps 2 and 3 lie in the second and third file
            Assert.assertArrayEquals(new float[] {2, -2, 3, -3},
                (float[]) aggregate.findVariable("v").read(new int[] {2, 0}, new int[] {2, 2}).copyTo1DJavaArray(), 0f);
        }
        // Closing the aggregate must have released every input file.
        for (final NetcdfFile ncFile : ncFiles)
        {
            Assert.assertNull("File handle not released.", ncFile.getIosp());
        }
    }

    /**
     * Checks a min/max map keyed by variable name. Time, y and x must each span 0 to m_Size - 1,
     * given how createTemporalDataset writes them. The data variable must match
     * getMinMaxSkipMissingData on m_TemporalData with the DOUBLE fill default, so both
     * computations must agree on the same array.
     */
    private final void testCalculateMinMaxes(final Map<String, MinMax> p_MinMaxes)
    {
        final MinMax xMinMax = p_MinMaxes.get(m_XVarName);
        final MinMax yMinMax = p_MinMaxes.get(m_YVarName);
        final MinMax tMinMax = p_MinMaxes.get(m_TVarName);
        final MinMax dMinMax = p_MinMaxes.get(m_DataVarName);

        // A Double.MIN_NORMAL tolerance makes these essentially exact checks: 0 and m_Size - 1 (49
        // with the default size).
        Assert.assertEquals(0, tMinMax.min, Double.MIN_NORMAL);
        Assert.assertEquals(m_Size - 1, tMinMax.max, Double.MIN_NORMAL);

        Assert.assertEquals(0, yMinMax.min, Double.MIN_NORMAL);
        Assert.assertEquals(m_Size - 1, yMinMax.max, Double.MIN_NORMAL);

        Assert.assertEquals(0, xMinMax.min, Double.MIN_NORMAL);
        Assert.assertEquals(m_Size - 1, xMinMax.max, Double.MIN_NORMAL);

        // m_TemporalData here is the array createTemporalDataset just wrote. It has to be read
        // after that call, because each call regenerates the data.
        final MinMax minMaxExpected = NetcdfUtil.getMinMaxSkipMissingData(m_TemporalData.get(NcDataType.DOUBLE),
                                                                          NcDataType.DOUBLE.fillValueDefault());
        Assert.assertEquals(minMaxExpected.min, dMinMax.min, Double.MIN_NORMAL);
        Assert.assertEquals(minMaxExpected.max, dMinMax.max, Double.MIN_NORMAL);
    }

    /**
     * Computes min/max from the open NetcdfFile overload, then runs the shared range checks.
     */
    @Test
    public final void testCalculateMinMaxesFile()
    {
        final Map<String, MinMax> minMax = Maps.newHashMap();

        createTemporalDataset(NcTimeStep.days,
                              x -> {
                                  try
                                  {
                                      minMax.putAll(NetcdfUtil.calculateMinMaxes(x));
                                  }
                                  catch (final Exception e)
                                  {
                                      e.printStackTrace();

                                      final String message = String.format("Unable to get min, max values.");
                                      Assert.fail(message);
                                  }
                              });

        testCalculateMinMaxes(minMax);
    }

    /**
     * Computes min/max through the File overload, then runs the shared range checks.
     */
    @Test
    public final void testCalculateMinMaxesNetcdfFile()
    {
        final Map<String, MinMax> minMax = Maps.newHashMap();

        createTemporalDataset(NcTimeStep.days,
                              x -> {
                                  final File file = new File(x.getLocation());

                                  try
                                  {
                                      // Closes the reader first so that the File overload opens
                                      // the file on its own.
                                      x.close();
                                      minMax.putAll(NetcdfUtil.calculateMinMaxes(file));
                                  }
                                  catch (final Exception e)
                                  {
                                      e.printStackTrace();

                                      final String message = String.format("Unable to get min, max values.");
                                      Assert.fail(message);
                                  }
                              });

        testCalculateMinMaxes(minMax);
    }

    /**
     * For every pair of types, casts one type's fill default to the other type's primitive class.
     * The result's runtime class must map back to the target type: casting the DOUBLE default to
     * INT's class must give a value whose class is INT's. Only the type is checked, not the value.
     */
    @Test
    public final void testCast()
    {
        for (final NcDataType expectedType : NcDataType.values())
        {
            for (final NcDataType convertFromType : NcDataType.values())
            {
                final Number toConvert = convertFromType.fillValueDefault();
                final Class<? extends Number> primitiveType = expectedType.getPrimitiveType();

                final Number cast = NetcdfUtil.cast(toConvert, primitiveType);

                Assert.assertEquals(expectedType, NcDataType.fromClassType(cast.getClass()));
            }
        }
    }

    @Test
    public final void testCopyNetcdfDataCopyOptionArray()
    {
        createAtemporalDataset(x -> {
            // The source's data variable supplies the type for the destination, so the copied
            // values can match as boxed objects.
            final Variable dataVariable = x.findVariable(m_DataVarName);

            final String path = AllTests.getTempFilePath();

            try (final NetcdfWriter w = NetcdfWriter.writerFor(path))
            {
                final Variable xVar = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", 1, false);
                final Variable yVar = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", 1, false);

                final List<Variable> coordsNoTime = Lists.newArrayList(yVar, xVar);
                // The destination's data type comes from the source. A different type would make
                // checkVariableData fail on boxed equality even if the values were equal.
                final NcDataType dataType = NcDataType.fromDataType(dataVariable.getDataType());
                final Variable d = NetcdfVarCreator.createDataVariable(w,
                                                                       dataType,
                                                                       m_DataVarName,
                                                                       m_DataVarName,
                                                                       "cm",
                                                                       coordsNoTime,
                                                                       dataType.fillValueDefault());

                Assert.assertNotNull(d);

                // The structure is built by hand and defined before create(). copyNetcdfData then
                // copies only the values.
                w.create();

                // copyNetcdfData() with no options returns a consumer that is applied to source
                // and writer while the writer is still open.
                NetcdfUtil.copyNetcdfData().accept(x, w);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to write to file."));
            }

            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                // No options are passed, so only the variables' sizes and values are compared;
                // global attributes are not.
                checkVariableData(x, r);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        });
    }

    /**
     * The same as testCopyNetcdfDataCopyOptionArray, but it calls the two-argument copyNetcdfData
     * overload directly instead of the returned consumer.
     */
    @Test
    public final void testCopyNetcdfDataNetcdfFileNetcdfWriterCopyOptionArray() {
        createAtemporalDataset(x -> {
            final Variable dataVariable = x.findVariable(m_DataVarName);

            final String path = AllTests.getTempFilePath();

            try (final NetcdfWriter w = NetcdfWriter.writerFor(path))
            {
                final Variable xVar = NetcdfVarCreator.createXVariable(w, m_XVarName, "m", 1, false);
                final Variable yVar = NetcdfVarCreator.createYVariable(w, m_YVarName, "m", 1, false);

                final List<Variable> coordsNoTime = Lists.newArrayList(yVar, xVar);
                final NcDataType dataType = NcDataType.fromDataType(dataVariable.getDataType());
                final Variable d = NetcdfVarCreator.createDataVariable(w,
                                                                       dataType,
                                                                       m_DataVarName,
                                                                       m_DataVarName,
                                                                       "cm",
                                                                       coordsNoTime,
                                                                       dataType.fillValueDefault());

                Assert.assertNotNull(d);

                w.create();

                NetcdfUtil.copyNetcdfData(x, w);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to write to file."));
            }

            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                checkVariableData(x, r);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        });
    }

    @Test
    public final void testCopyNetcdfFileNetcdfFileBiConsumerThrowsExceptionBiConsumerThrowsExceptionFile()
    {
        // Every CopyOption is combined with every type createAtemporalDataset builds, each on its
        // own files.
        for (final CopyOption copyOption : CopyOption.values())
        {
            createAtemporalDataset(x -> {
                final String path = AllTests.getTempFilePath();

                try
                {
                    // The metadata and data consumers are built with the same option and passed to
                    // the copy that writes the new file.
                    NetcdfUtil.copyNetcdfFile(x,
                                              NetcdfUtil.copyNetcdfMetadata(copyOption),
                                              NetcdfUtil.copyNetcdfData(copyOption),
                                              new File(path));
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    Assert.fail(String.format("Unable to copy file."));
                }

                try (final NetcdfFile r = NetcdfFiles.open(path))
                {
                    // The option is passed along, so with ADD_MIN_MAX the copied data variable
                    // must also carry min and max attributes.
                    checkVariableData(x, r, copyOption);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
                }
            });
        }
    }

    /**
     * The same flow with the no-argument metadata and data consumers, and the values check without
     * options.
     */
    @Test
    public final void testCopyNetcdfFileNetcdfFileBiConsumerThrowsExceptionBiConsumerThrowsExceptionFileNoArg()
    {
        createAtemporalDataset(x -> {
            final String path = AllTests.getTempFilePath();

            try
            {
                NetcdfUtil.copyNetcdfFile(x,
                                          NetcdfUtil.copyNetcdfMetadata(),
                                          NetcdfUtil.copyNetcdfData(),
                                          new File(path));
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to copy file."));
            }

            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                checkVariableData(x, r);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        });
    }

    /**
     * A copy made with ADD_MIN_MAX holds the min and max of the data (fill values left out), not
     * the fill value placeholders.
     */
    @Test
    public final void testCopyNetcdfFileAddMinMaxValues() throws Exception
    {
        final String source = AllTests.getTempFilePath();
        try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, source))
        {
            writer.addDimension("y", 2);
            writer.addDimension("x", 3);
            final Variable v = writer.addVariable("v", DataType.FLOAT, "y x");
            // -9999 is declared as this variable's fill value, which marks the second element of
            // the data below as missing.
            writer.addVariableAttribute(v, new Attribute("_FillValue", -9999f));
            writer.create();
            // Row-major over (y, x): {4, -9999, 2.5, 7, 3, 6}. Without the fill value, the data is
            // {4, 2.5, 7, 3, 6}.
            writer.write(v, Array.factory(DataType.FLOAT, new int[] {2, 3}, new float[] {4, -9999, 2.5f, 7, 3, 6}));
        }

        final String path = AllTests.getTempFilePath();
        try (NetcdfFile src = NetcdfFiles.open(source))
        {
            // Copies the source with ADD_MIN_MAX to a second temp file while the source is open.
            NetcdfUtil.copyNetcdfFile(src, new File(path), CopyOption.ADD_MIN_MAX);
        }
        try (NetcdfFile copy = NetcdfFiles.open(path))
        {
            final Variable v = copy.findVariable("v");
            // The minimum of {4, 2.5, 7, 3, 6} is 2.5 and the maximum is 7; counting the fill
            // value would make the minimum -9999. The comparison is Float against Float, so the
            // attributes must also be stored as float.
            Assert.assertEquals(2.5f, v.findAttribute("min").getNumericValue());
            Assert.assertEquals(7f, v.findAttribute("max").getNumericValue());
        }
    }

    @Test
    public final void testCopyNetcdfFileNetcdfFileFileCopyOptionArray()
    {
        // Every option is checked on files of every type createAtemporalDataset builds.
        for (final CopyOption copyOption : CopyOption.values())
        {
            createAtemporalDataset(x -> {
                final String path = AllTests.getTempFilePath();

                try
                {
                    // The options overload of copyNetcdfFile with exactly one option per pass.
                    NetcdfUtil.copyNetcdfFile(x, new File(path), copyOption);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    Assert.fail(String.format("Unable to copy file."));
                }

                try (final NetcdfFile r = NetcdfFiles.open(path))
                {
                    checkVariableData(x, r, copyOption);
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
                }
            });
        }
    }

    /**
     * The options overload with no option given; only values are compared afterwards.
     */
    @Test
    public final void testCopyNetcdfFileNetcdfFileFileCopyOptionArrayNoArg()
    {
        createAtemporalDataset(x -> {
            final String path = AllTests.getTempFilePath();

            try
            {
                NetcdfUtil.copyNetcdfFile(x, new File(path));
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to copy file."));
            }

            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                checkVariableData(x, r);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        });
    }

    /**
     * Copies only the metadata (global attributes, dimensions, variables and their attributes)
     * into a new writer, then checks each item by name, type and value in the new file. The copy
     * runs before create() because it adds definitions, and no data is written.
     */
    @Test
    public final void testCopyNetcdfMetadataCopyOptionArray()
    {
        createAtemporalDataset(x -> {
            final String path = AllTests.getTempFilePath();

            try (final NetcdfWriter w = NetcdfWriter.writerFor(path))
            {
                NetcdfUtil.copyNetcdfMetadata().accept(x, w);

                w.create();
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
            }

            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                // Each global attribute must exist with the same data type. Strings must match
                // exactly; numbers must match within TOLERANCE as doubles.
                for (final Attribute gattribute : x.getRootGroup().getAttributes())
                {
                    final Attribute actual = r.findGlobalAttribute(NetcdfUtil.getName(gattribute));

                    Assert.assertNotNull(actual);
                    Assert.assertEquals(gattribute.getDataType(), actual.getDataType());

                    if (gattribute.isString())
                    {
                        Assert.assertEquals(gattribute.getStringValue(), actual.getStringValue());
                    }
                    else
                    {
                        Assert.assertEquals(gattribute.getNumericValue().doubleValue(),
                                            actual.getNumericValue().doubleValue(),
                                            TOLERANCE);
                    }
                }

                // Each of the source's dimensions must exist under the same name and with the same
                // length.
                for (final Dimension dimension : x.getDimensions())
                {
                    final Dimension actual = r.findDimension(NetcdfUtil.getName(dimension));

                    Assert.assertNotNull(actual);
                    Assert.assertEquals(dimension.getLength(), actual.getLength());
                }

                // Each variable must keep its data type and dimension string, such as "y x", and
                // every one of its attributes, compared as the global ones are.
                for (final Variable variable : x.getVariables())
                {
                    final Variable actual = r.findVariable(NetcdfUtil.getName(variable));

                    Assert.assertNotNull(actual);
                    Assert.assertEquals(variable.getDataType(), actual.getDataType());
                    Assert.assertEquals(variable.getDimensionsString(), actual.getDimensionsString());

                    for (final Attribute attribute : variable.getAttributes())
                    {
                        final Attribute actualAttribute = actual.findAttribute(NetcdfUtil.getName(attribute));

                        Assert.assertNotNull(actualAttribute);
                        Assert.assertEquals(attribute.getDataType(), actualAttribute.getDataType());

                        if (attribute.isString())
                        {
                            Assert.assertEquals(attribute.getStringValue(), actualAttribute.getStringValue());
                        }
                        else
                        {
                            Assert.assertEquals(attribute.getNumericValue().doubleValue(),
                                                actualAttribute.getNumericValue().doubleValue(),
                                                TOLERANCE);
                        }
                    }
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        });
    }

    /**
     * The same checks as testCopyNetcdfMetadataCopyOptionArray, but it calls the two-argument
     * copyNetcdfMetadata overload directly.
     */
    @Test
    public final void testCopyNetcdfMetadataNetcdfFileNetcdfWriterCopyOptionArray() {
        createAtemporalDataset(x -> {
            final String path = AllTests.getTempFilePath();

            try (final NetcdfWriter w = NetcdfWriter.writerFor(path))
            {
                NetcdfUtil.copyNetcdfMetadata(x, w);

                w.create();
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
            }

            try (final NetcdfFile r = NetcdfFiles.open(path))
            {
                for (final Attribute gattribute : x.getRootGroup().getAttributes())
                {
                    final Attribute actual = r.findGlobalAttribute(NetcdfUtil.getName(gattribute));

                    Assert.assertNotNull(actual);
                    Assert.assertEquals(gattribute.getDataType(), actual.getDataType());

                    if (gattribute.isString())
                    {
                        Assert.assertEquals(gattribute.getStringValue(), actual.getStringValue());
                    }
                    else
                    {
                        Assert.assertEquals(gattribute.getNumericValue().doubleValue(),
                                            actual.getNumericValue().doubleValue(),
                                            TOLERANCE);
                    }
                }

                for (final Dimension dimension : x.getDimensions())
                {
                    final Dimension actual = r.findDimension(NetcdfUtil.getName(dimension));

                    Assert.assertNotNull(actual);
                    Assert.assertEquals(dimension.getLength(), actual.getLength());
                }

                for (final Variable variable : x.getVariables())
                {
                    final Variable actual = r.findVariable(NetcdfUtil.getName(variable));

                    Assert.assertNotNull(actual);
                    Assert.assertEquals(variable.getDataType(), actual.getDataType());
                    Assert.assertEquals(variable.getDimensionsString(), actual.getDimensionsString());

                    for (final Attribute attribute : variable.getAttributes())
                    {
                        final Attribute actualAttribute = actual.findAttribute(NetcdfUtil.getName(attribute));

                        Assert.assertNotNull(actualAttribute);
                        Assert.assertEquals(attribute.getDataType(), actualAttribute.getDataType());

                        if (attribute.isString())
                        {
                            Assert.assertEquals(attribute.getStringValue(), actualAttribute.getStringValue());
                        }
                        else
                        {
                            Assert.assertEquals(attribute.getNumericValue().doubleValue(),
                                                actualAttribute.getNumericValue().doubleValue(),
                                                TOLERANCE);
                        }
                    }
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail(String.format("Unable to read from file (%s): %s", path, e.getMessage()));
            }
        });
    }

    @Test
    public final void testCreateNcMLAggregation() throws ParserConfigurationException, TransformerException, SAXException, IOException
    {
        final String dimName = m_TVarName;

        // Only the XML structure is checked, so this location does not need to exist.
        final String location = m_DataVarName + ".nc";
        final String ncml = NetcdfUtil.createNcMLAggregation(dimName, Lists.newArrayList(location));

        // The NcML text goes to a temp file that is deleted when the JVM exits, then is parsed
        // back as XML.
        final File ncmlFile = File.createTempFile("ncml", ".ncml");
        ncmlFile.deleteOnExit();

        try (final BufferedWriter w = Files.newWriter(ncmlFile, Charset.defaultCharset()))
        {
            w.write(ncml);
        }

        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities while parsing.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        final Document document = documentBuilder.parse(ncmlFile);

        final NodeList netcdfElementsByTagName = document.getElementsByTagName("netcdf");
        // Two netcdf elements are expected: the outer one, and the one that names the single
        // location.
        Assert.assertEquals(2, netcdfElementsByTagName.getLength());

        final NodeList aggregationElementsByTagName = document.getElementsByTagName("aggregation");
        Assert.assertEquals(1, aggregationElementsByTagName.getLength());

        final Node aggregationItem = aggregationElementsByTagName.item(0);
        Assert.assertEquals(dimName, aggregationItem.getAttributes().getNamedItem("dimName").getTextContent());
        // The aggregation must name the join dimension and use the joinExisting type.
        Assert.assertEquals("joinExisting", aggregationItem.getAttributes().getNamedItem("type").getTextContent());

        // item(1) is the second netcdf element in document order, the one nested under the
        // aggregation, so it carries the location attribute.
        final Node netcdfAggItem = netcdfElementsByTagName.item(1);
        Assert.assertEquals(location, netcdfAggItem.getAttributes().getNamedItem("location").getTextContent());
    }

    /**
     * When the requested name is in the list, that name is returned. For "d", which is absent, the
     * result is "a", the first item, and the chooser here always returns the first of the choices
     * it is given.
     */
    @Test
    public final void testDetermineSelectedVariable()
    {
        final List<String> variables = Lists.newArrayList("a", "b", "c");

        final String actual = NetcdfUtil.determineSelectedVariable(variables, "a", choices -> Iterables.get(choices, 0));
        Assert.assertEquals("a", actual);

        final String actual1 = NetcdfUtil.determineSelectedVariable(variables, "b", choices -> Iterables.get(choices, 0));
        Assert.assertEquals("b", actual1);

        final String actual2 = NetcdfUtil.determineSelectedVariable(variables, "c", choices -> Iterables.get(choices, 0));
        Assert.assertEquals("c", actual2);

        final String actual3 = NetcdfUtil.determineSelectedVariable(variables, "d", choices -> Iterables.get(choices, 0));
        Assert.assertEquals("a", actual3);
    }

    /**
     * NetcdfUtil.finish must call finish on the file exactly once.
     */
    @Test
    public void testFinish()
    {
        final NetcdfFile netcdfFile = Mockito.mock(NetcdfFile.class);

        Mockito.doNothing().when(netcdfFile).finish();

        NetcdfUtil.finish(netcdfFile);

        Mockito.verify(netcdfFile, Mockito.times(1)).finish();
    }

    /**
     * Only requires getCDL on an open file to return non-empty text for every type the builder
     * produces.
     */
    @Test
    public final void testGetCDLNetcdfFile()
    {
        createAtemporalDataset(x -> {
            try
            {
                final String cdl = NetcdfUtil.getCDL(x);
                Assert.assertFalse(cdl.isEmpty());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail("Unable to get CDL: " + e.getMessage());
            }
        });
    }

    /**
     * The same check through the location string, which reads the file by path while the
     * callback's reader is still open.
     */
    @Test
    public final void testGetCDLString()
    {
        createAtemporalDataset(x -> {
            try
            {
                final String cdl = NetcdfUtil.getCDL(x.getLocation());
                Assert.assertFalse(cdl.isEmpty());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail("Unable to get CDL: " + e.getMessage());
            }
        });
    }

    /**
     * The class overload of getFillValueDefault must give each type's default.
     */
    @Test
    public final void testGetFillValueDefaultClass()
    {
        testGetFillValueDefault(sample -> NetcdfUtil.getFillValueDefault(sample.getClass()));
    }

    /**
     * The value overload of getFillValueDefault must give each type's default.
     */
    @Test
    public final void testGetFillValueDefaultNumber()
    {
        testGetFillValueDefault(NetcdfUtil::getFillValueDefault);
    }

    @Test
    public final void testGetMinMaxSkipMissingData()
    {
        // The random value only selects the Double overload; fv is the default fill value for
        // doubles.
        final Number fv = NetcdfUtil.getFillValueDefault(random.nextDouble());

        double min = Double.MAX_VALUE;
        double max = -Double.MIN_VALUE;

        final int size = 100;
        final Array array = Array.factory(DataType.DOUBLE, new int[] { size });

        for (int i = 0; i < size; i++)
        {
            // Every once in a while marked as missing data.
            final double v = random.nextDouble();

            // About a fifth of the entries are set to fill and left out of the expected min/max.
            if (v < 0.2)
            {
                array.setDouble(i, fv.doubleValue());
            }
            else
            {
                array.setDouble(i, v);
                // Expected bounds are tracked with NetcdfUtil's own max and min over the non-fill
                // values only.
                max = NetcdfUtil.max(v, max);
                min = NetcdfUtil.min(v, min);
            }
        }

        // Must skip every entry equal to fv and return the same bounds as the loop above.
        final MinMax mm = NetcdfUtil.getMinMaxSkipMissingData(array, fv);

        // A Double.MIN_NORMAL tolerance makes these exact comparisons.
        Assert.assertEquals(min, mm.min, Double.MIN_NORMAL);
        Assert.assertEquals(max, mm.max, Double.MIN_NORMAL);
    }

    /**
     * getName on an attribute must return getShortName, calling it exactly once.
     */
    @Test
    public void testGetNameAttribute()
    {
        final Attribute testable = Mockito.mock(Attribute.class);

        final String name = "name";

        Mockito.when(testable.getShortName()).thenReturn(name);

        final String result = NetcdfUtil.getName(testable);

        Assertions.assertThat(result).isEqualTo(name);

        Mockito.verify(testable, Mockito.times(1)).getShortName();
    }

    /**
     * getName on a dimension must return getShortName, calling it exactly once.
     */
    @Test
    public void testGetNameDimension()
    {
        final Dimension testable = Mockito.mock(Dimension.class);

        final String name = "name";

        Mockito.when(testable.getShortName()).thenReturn(name);

        final String result = NetcdfUtil.getName(testable);

        Assertions.assertThat(result).isEqualTo(name);

        Mockito.verify(testable, Mockito.times(1)).getShortName();
    }

    /**
     * getName on a variable must return getShortName, calling it exactly once.
     */
    @Test
    public void testGetNameVariable()
    {
        final Variable testable = Mockito.mock(Variable.class);

        final String name = "name";

        Mockito.when(testable.getShortName()).thenReturn(name);

        final String result = NetcdfUtil.getName(testable);

        Assertions.assertThat(result).isEqualTo(name);

        Mockito.verify(testable, Mockito.times(1)).getShortName();
    }

    @Test
    public final void testIsFillValue()
    {
        // For each type: zero is not a fill value, but the type's default is. Returning the
        // default lets the shared helper also check its class and value.
        testGetFillValueDefault(sample -> {
            Assert.assertFalse(NetcdfUtil.isFillValue(sample));

            final Number fv = NetcdfUtil.getFillValueDefault(sample.getClass());
            Assert.assertTrue(NetcdfUtil.isFillValue(fv));

            return fv;
        });

        // Fixed literals, one per boxed type, that isFillValue must report as fill values.
        Assert.assertTrue(NetcdfUtil.isFillValue(Byte.valueOf((byte) -127)));
        Assert.assertTrue(NetcdfUtil.isFillValue(Double.valueOf(9.969209968386869E36)));
        Assert.assertTrue(NetcdfUtil.isFillValue(Float.valueOf(9.96921E36F)));
        Assert.assertTrue(NetcdfUtil.isFillValue(Integer.valueOf(-2147483647)));
        Assert.assertTrue(NetcdfUtil.isFillValue(Long.valueOf(-9223372036854775806L)));
        Assert.assertTrue(NetcdfUtil.isFillValue(Short.valueOf((short) -32767)));

        // Zero of each boxed type must not count as a fill value.
        final Number value = 0;
        Assert.assertFalse(NetcdfUtil.isFillValue(value.byteValue()));
        Assert.assertFalse(NetcdfUtil.isFillValue(value.doubleValue()));
        Assert.assertFalse(NetcdfUtil.isFillValue(value.floatValue()));
        Assert.assertFalse(NetcdfUtil.isFillValue(value.intValue()));
        Assert.assertFalse(NetcdfUtil.isFillValue(value.longValue()));
        Assert.assertFalse(NetcdfUtil.isFillValue(value.shortValue()));
    }

    @Test
    public void testIsValidNetcdfObjectName()
    {
        // A name with a trailing space must be rejected; the plain name is accepted.
        Assertions.assertThat(NetcdfUtil.isValidNetcdfObjectName("name")).isTrue();
        Assertions.assertThat(NetcdfUtil.isValidNetcdfObjectName("name ")).isFalse();
    }

    @Test
    public final void testLogCDLNetcdfFile()
    {
        createAtemporalDataset(x -> {
            try
            {
                final StringWriter writer = new StringWriter();
                // The appender writes into a StringWriter, so whatever reaches the root logger can
                // be read back as text.
                final WriterAppender appender = new WriterAppender(new SimpleLayout(), writer);

                // Removing the existing appenders leaves this writer as the root logger's only
                // appender.
                Logger.getRootLogger().removeAllAppenders();
                Logger.getRootLogger().addAppender(appender);

                // logCDL with no logger given must emit through the root logger hierarchy, or the
                // writer stays empty.
                NetcdfUtil.logCDL(x);

                Assert.assertFalse(writer.toString().isEmpty());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail("Unable to log file.");
            }
        });
    }

    @Test
    public final void testLogCDLNetcdfFileLogger()
    {
        createAtemporalDataset(x -> {
            try
            {
                final StringWriter writer = new StringWriter();
                final WriterAppender appender = new WriterAppender(new SimpleLayout(), writer);

                Logger.getRootLogger().removeAllAppenders();
                Logger.getRootLogger().addAppender(appender);

                // The overload with an explicit logger must write to that logger; the root logger
                // is passed here.
                NetcdfUtil.logCDL(x, Logger.getRootLogger());

                Assert.assertFalse(writer.toString().isEmpty());
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail("Unable to log file.");
            }
        });
    }

    /**
     * NaN loses to any number, in either position; only two NaNs give NaN. JUnit's
     * assertEquals(double, double, delta) treats NaN as equal to NaN, so the last check passes
     * only for a NaN result.
     */
    @Test
    public final void testMax()
    {
        final double minV = 0;
        final double maxV = 1;
        final double nanV = Double.NaN;

        Assert.assertEquals(maxV, NetcdfUtil.max(minV, maxV), TOLERANCE);
        Assert.assertEquals(maxV, NetcdfUtil.max(maxV, minV), TOLERANCE);
        Assert.assertEquals(maxV, NetcdfUtil.max(nanV, maxV), TOLERANCE);
        Assert.assertEquals(minV, NetcdfUtil.max(minV, nanV), TOLERANCE);
        Assert.assertEquals(nanV, NetcdfUtil.max(nanV, nanV), TOLERANCE);
    }

    /**
     * Mirrors testMax: NaN is ignored in favour of the other value, and only two NaNs give NaN.
     */
    @Test
    public final void testMin()
    {
        final double minV = 0;
        final double maxV = 1;
        final double nanV = Double.NaN;

        Assert.assertEquals(minV, NetcdfUtil.min(minV, maxV), TOLERANCE);
        Assert.assertEquals(minV, NetcdfUtil.min(maxV, minV), TOLERANCE);
        Assert.assertEquals(maxV, NetcdfUtil.min(nanV, maxV), TOLERANCE);
        Assert.assertEquals(minV, NetcdfUtil.min(minV, nanV), TOLERANCE);
        Assert.assertEquals(nanV, NetcdfUtil.min(nanV, nanV), TOLERANCE);
    }

    /**
     * Merging takes the lower minimum and higher maximum. A NaN pair is ignored, so (NaN, NaN)
     * merged with (1, 1) gives (1, 1), and two NaN pairs give NaN for both bounds.
     */
    @Test
    public final void testMinMax()
    {
        final double minV = 0;
        final double maxV = 1;
        final double nanV = Double.NaN;

        final MinMax minMax00 = new MinMax(minV, minV);
        final MinMax minMax11 = new MinMax(maxV, maxV);
        final MinMax minMaxNN = new MinMax(nanV, nanV);

        Assert.assertEquals(minV, NetcdfUtil.minMax(minMax00, minMax11).min, TOLERANCE);
        Assert.assertEquals(maxV, NetcdfUtil.minMax(minMax00, minMax11).max, TOLERANCE);
        Assert.assertEquals(minV, NetcdfUtil.minMax(minMax11, minMax00).min, TOLERANCE);
        Assert.assertEquals(maxV, NetcdfUtil.minMax(minMax11, minMax00).max, TOLERANCE);

        Assert.assertEquals(maxV, NetcdfUtil.minMax(minMaxNN, minMax11).min, TOLERANCE);
        Assert.assertEquals(maxV, NetcdfUtil.minMax(minMaxNN, minMax11).max, TOLERANCE);
        Assert.assertEquals(minV, NetcdfUtil.minMax(minMax00, minMaxNN).min, TOLERANCE);
        Assert.assertEquals(minV, NetcdfUtil.minMax(minMax00, minMaxNN).max, TOLERANCE);
        Assert.assertEquals(nanV, NetcdfUtil.minMax(minMaxNN, minMaxNN).min, TOLERANCE);
        Assert.assertEquals(nanV, NetcdfUtil.minMax(minMaxNN, minMaxNN).max, TOLERANCE);
    }

    /**
     * Runs NetcdfUtil.aggregate through the copy-then-reopen check instead of checking the live
     * aggregate.
     */
    @Test
    public final void testPostAggregate() throws Exception
    {
        final BiFunction<List<NetcdfFile>, String, NetcdfDataset> aggregator = (ncFileList, timeDimension) -> {
            try
            {
                return NetcdfUtil.aggregate(ncFileList, timeDimension);
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                Assert.fail("Aggregation failed: " + e.getMessage());
                return null;
            }
        };

        testAggregationFromCopy(aggregator);
    }

    @Test
    public final void testSelect()
    {
        final List<String> items = Lists.newArrayList("a", "b", "c");

        final String defaultSelection = "a";
        // Matches an item equal to the target, ignoring case, or one containing it. With
        // single-letter items, only the target letter matches, and "d" matches nothing.
        final Predicate<String> filter = v -> v.equalsIgnoreCase(defaultSelection) || v.toLowerCase().contains(defaultSelection.toLowerCase());

        // The chooser returns the first of the choices it gets. For "d", no item matches, and the
        // expected result is "a".
        final String actual = NetcdfUtil.select(items, filter, choices -> Iterables.get(choices, 0));
        Assert.assertEquals("a", actual);

        final String defaultSelection1 = "b";
        final Predicate<String> filter1 = v -> v.equalsIgnoreCase(defaultSelection1) || v.toLowerCase().contains(defaultSelection1.toLowerCase());

        final String actual1 = NetcdfUtil.select(items, filter1, choices -> Iterables.get(choices, 0));
        Assert.assertEquals("b", actual1);

        final String defaultSelection2 = "c";
        final Predicate<String> filter2 = v -> v.equalsIgnoreCase(defaultSelection2) || v.toLowerCase().contains(defaultSelection2.toLowerCase());

        final String actual2 = NetcdfUtil.select(items, filter2, choices -> Iterables.get(choices, 0));
        Assert.assertEquals("c", actual2);

        final String defaultSelection3 = "d";
        final Predicate<String> filter3 = v -> v.equalsIgnoreCase(defaultSelection3) || v.toLowerCase().contains(defaultSelection3.toLowerCase());

        final String actual3 = NetcdfUtil.select(items, filter3, choices -> Iterables.get(choices, 0));
        Assert.assertEquals("a", actual3);
    }

    /**
     * setCachedData must call Variable.setCachedData exactly once, with the same array.
     */
    @Test
    public void testSetCachedData()
    {
        final Variable variable = Mockito.mock(Variable.class);
        final Array array = Mockito.mock(Array.class);

        Mockito.doNothing().when(variable).setCachedData(ArgumentMatchers.any());

        NetcdfUtil.setCachedData(variable, array);

        Mockito.verify(variable, Mockito.times(1)).setCachedData(ArgumentMatchers.eq(array));

    }

    /**
     * Sets the last-modified history through update, with a lambda creator that closes over the
     * date.
     */
    @Test
    public final void testSetLastModified() throws IOException, InvalidRangeException
    {
        testSetLastModified((file, date) -> {
            try
            {
                NetcdfUtil.update(file, new NetcdfUpdateCreator[] { () -> NetcdfUtil.setLastModified(date) });
            }
            catch (final Exception e)
            {
                final String message = String.format("Unable to set history attribute: %s", e.getMessage());

                NetcdfUtilTest.log.error(message, e);

                Assert.fail(message);
            }
        });
    }

    /**
     * Builds a temporal file, passes the closed file and a random date to p_ForFile, then requires
     * the global history attribute to equal that date in ISO form.
     */
    private final void testSetLastModified(final BiConsumer<File, Date> p_ForFile) throws IOException, InvalidRangeException
    {
        final AtomicReference<File> file = new AtomicReference<>();
        createTemporalDataset(NcTimeStep.days, x -> file.set(new File(x.getLocation())));

        // Any instant a random long gives: it may be far in the past or future, so the ISO
        // conversion is tried on a wide range of dates.
        final Date date = new Date(random.nextLong());

        try
        {
            p_ForFile.accept(file.get(), date);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            Assert.fail(String.format("Unable to set history attribute: %s%n%s", e.getMessage(), NetcdfUtil.getCDL(file.get().getAbsolutePath())));
        }

        try (final NetcdfFile nc = NetcdfFiles.open(file.get().getAbsolutePath()))
        {
            final Attribute attr = nc.findGlobalAttribute("history");
            Assert.assertNotNull(attr);

            // The expected text comes from Dates.toDateTimeStringISO, so the history attribute
            // must hold exactly that string and nothing more.
            final String expected = Dates.toDateTimeStringISO(date);
            final String actual = attr.getStringValue();

            Assert.assertEquals(expected, actual);
        }
    }

    /**
     * Runs two creators through the collection overload of update on one file. Only the absence of
     * an exception is checked.
     */
    @Test
    public final void testUpdateFileCollection()
    {
        final AtomicReference<File> file = new AtomicReference<>();
        createTemporalDataset(NcTimeStep.days, x -> file.set(new File(x.getLocation())));

        try
        {
            final List<NetcdfUpdateCreator> updates = Lists.newArrayList(NetcdfUtil::addBoundingBoxAttributes, NetcdfUtil::addMinMaxAttributes);
            NetcdfUtil.update(file.get(), updates);
        }
        catch (final Exception e)
        {
            final String message = String.format("Failure to update metadata");

            NetcdfUtilTest.log.error(message, e);

            Assert.fail(message);
        }
    }

    /**
     * The same pair of creators through the array overload. Again, only the absence of an
     * exception is checked.
     */
    @Test
    public final void testUpdateFileNetcdfUpdateCreatorArray()
    {
        final AtomicReference<File> file = new AtomicReference<>();
        createTemporalDataset(NcTimeStep.days, x -> file.set(new File(x.getLocation())));

        try
        {
            NetcdfUtil.update(file.get(),
                              new NetcdfUpdateCreator[] { NetcdfUtil::addBoundingBoxAttributes, NetcdfUtil::addMinMaxAttributes });
        }
        catch (final Exception e)
        {
            final String message = String.format("Failure to update metadata");

            NetcdfUtilTest.log.error(message, e);

            Assert.fail(message);
        }
    }

    @Test
    public final void testUpdateMinMax()
    {
        final Number minV = -1.0;
        final Number maxV = 1.0;
        final Number nanV = Double.NaN;
        final Number zero = 0.0;

        // Starting from (0, 0), three calls follow: NaN, then -1, then 1.
        final MinMax mm = new MinMax(zero.doubleValue(), zero.doubleValue());

        // NaN is ignored, so both bounds stay at 0.
        NetcdfUtil.updateMinMax(nanV, mm);

        Assert.assertEquals(zero.doubleValue(), mm.min, TOLERANCE);
        Assert.assertEquals(zero.doubleValue(), mm.max, TOLERANCE);

        // -1 lowers the minimum to -1, and the maximum stays at 0.
        NetcdfUtil.updateMinMax(minV, mm);

        Assert.assertEquals(minV.doubleValue(), mm.min, TOLERANCE);
        Assert.assertEquals(zero.doubleValue(), mm.max, TOLERANCE);

        // 1 raises the maximum to 1, and the minimum stays at -1.
        NetcdfUtil.updateMinMax(maxV, mm);

        Assert.assertEquals(minV.doubleValue(), mm.min, TOLERANCE);
        Assert.assertEquals(maxV.doubleValue(), mm.max, TOLERANCE);
    }
}
