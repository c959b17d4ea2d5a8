/*
 * Tests NetcdfVarWriter's static helpers against real NetCDF files on disk. Nearly every test
 * follows one path: define dimensions, variables and attributes on a NetcdfWriter, call create(),
 * write through the helper under test, close the writer, then reopen the same temporary path with
 * NetcdfFiles and compare what comes back with an expected value. Tests that must fail pass a
 * WriteCallable lambda to a shared helper, which then requires an exception and skips the
 * read-back. Per-test state is a Random rebuilt from one class-wide seed, a dimension length of 10
 * and a limit of 5 dimensions. Every loop over NcDataType values, and the random type pick, leaves
 * out LONG.
 */
package gov.pelvovio.jem.cerp.netcdf.varWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * Runs the tests in name order, so the order is the same on every run, including the tests that
 * flip and restore the static log-CDL flag.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfVarWriterTest {

    /**
     * Computed once when the class loads. Because setUp rebuilds m_Random from it before each
     * test, getRandomDataType yields the same sequence of picks within each test of one run, but
     * different picks from one run to the next. The picked type appears in the failure messages.
     */
    private static final long        s_Seed      = System.currentTimeMillis();
    /**
     * Absolute tolerance for double comparisons: the min/max attribute values and the unpacked
     * grid values in the packed-grid test.
     */
    private static final double      TOLERANCE   = 1.0e-7;

    /**
     * Text that the modify helper sets on the attribute; the history test expects it appended as
     * "before; after" rather than replacing the old text.
     */
    private final String             AFTERTEXT   = "after";
    /**
     * Text written into the attribute when the file is created, and checked before any modify
     * helper runs.
     */
    private final String             BEFORETEXT  = "before";

    /**
     * Get a random data type.
     * 
     * @return Random data type
     */
    private final NcDataType getRandomDataType() {

        // Copies every NcDataType except LONG, so a random pick never lands on the type that every
        // other loop in this class also skips.
        final List<NcDataType> types = Lists.newArrayList(NcDataType.values())
            .stream()
            .filter(x -> !x.equals(NcDataType.LONG))
            .collect(Collectors.toList());
        // Draws uniformly from the remaining types. The result depends on the seed and on how many
        // picks this test has already made.
        return types.get(m_Random.nextInt(types.size()));
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {

        final Class<?> classToTest = NetcdfVarWriter.class;
        final Class<?> testingClass = NetcdfVarWriterTest.class;

        // AllTests checks this test class against NetcdfVarWriter's methods once, before any test
        // runs.
        AllTests.assertHasRequiredMethods(classToTest, testingClass);

        // Sets up log4j's basic console configuration once per class, so logging from the writer
        // has somewhere to go.
        BasicConfigurator.configure();
    }

    /**
     * Upper bound for the dimension-count loops, which run from 1 to this value. At 5 dimensions
     * of length 10, one variable holds 100000 elements.
     */
    private int        m_MaxDimensions;
    private Random     m_Random;
    /**
     * Length of every fixed dimension, and the number of dates generated per time step.
     */
    private int        m_Size;

    @Before
    public void setUp() throws Exception {

        m_Size = 10;
        // Re-seeding in each test keeps a test's random type picks independent of which tests ran
        // before it.
        m_Random = new Random(s_Seed);
        m_MaxDimensions = 5;
    }

    /**
     * For every time step, m_Size generated dates are expected to map to indexes 0 through m_Size
     * - 1 in order. In other words, the i-th date must get index i.
     */
    @Test
    public final void testGetDateIndexesDateArrayNcTimeStep() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            final List<Date> dates = AllTests.getDates(timeStep, m_Size);
            final Date[] dateArray = dates.toArray(new Date[0]);
            int[] dateIndexes = null;

            try {
                dateIndexes = NetcdfVarWriter.getDateIndexes(dateArray, timeStep);
                // Assertion failures are Errors, not Exceptions, so the catch below does not
                // swallow them. A wrong index therefore fails with this assert's own message.
                Assert.assertEquals(dates.size(), dateIndexes.length);

                for (int i = 0; i < m_Size; ++i) {
                    Assert.assertEquals(String.format("Timestep: %s", timeStep), i, dateIndexes[i]);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to get indices for timestep %s.",
                    timeStep));
            }
        }
    }

    /**
     * Same check as the array test, but through the List overload, so both overloads must agree on
     * indexes 0 through 9 for each time step.
     */
    @Test
    public final void testGetDateIndexesListNcTimeStep() {

        for (final NcTimeStep timeStep : NcTimeStep.values()) {
            final List<Date> dates = AllTests.getDates(timeStep, m_Size);
            int[] dateIndexes = null;

            try {
                dateIndexes = NetcdfVarWriter.getDateIndexes(dates, timeStep);
                Assert.assertEquals(dates.size(), dateIndexes.length);

                for (int i = 0; i < m_Size; ++i) {
                    Assert.assertEquals(String.format("Timestep: %s", timeStep), i, dateIndexes[i]);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to get indices for timestep %s.",
                    timeStep));
            }
        }
    }

    /**
     * A byte is placed alone at nesting depth 0, 1, 2 and 3. Byte.class is expected every time, so
     * the type must be taken from the innermost element whatever the array depth.
     */
    @Test
    public final void testGetNumberArrayType() throws Exception {

        Number data1 = (byte) 0;
        Assert.assertEquals(Byte.class, NetcdfVarWriter.getNumberArrayType(data1));

        Number[] data2 = new Number[1];
        data2[0] = (byte) 0;
        Assert.assertEquals(Byte.class, NetcdfVarWriter.getNumberArrayType(data2));

        Number[][] data3 = new Number[1][1];
        data3[0][0] = (byte) 0;
        Assert.assertEquals(Byte.class, NetcdfVarWriter.getNumberArrayType(data3));

        Number[][][] data4 = new Number[1][1][1];
        data4[0][0][0] = (byte) 0;
        Assert.assertEquals(Byte.class, NetcdfVarWriter.getNumberArrayType(data4));
    }

    @Test
    public final void testIsLogCDL() {

        // The default must be true. The test flips it, then restores it, because the flag is
        // static and shared by every test in this JVM.
        final boolean defaultValue = NetcdfVarWriter.isLogCDL();
        Assert.assertTrue(defaultValue);
        NetcdfVarWriter.setLogCDL(!defaultValue);
        Assert.assertFalse(NetcdfVarWriter.isLogCDL());
        NetcdfVarWriter.setLogCDL(defaultValue);
    }

    // will be modifying global attributes
    // attribute will have old value initially
    // will have after value after modification
    private final void testModify(String p_FilePath,
        String p_AttributeName,
        Consumer<NetcdfWriter> p_ModifyAttributeMethod,
        Callable<String> p_ExpectedValue) {

        // First phase: create a fresh file whose only content is the global attribute with
        // BEFORETEXT. Only IOException is caught here, so any other exception propagates out of
        // the helper unchanged.
        try (final NetcdfWriter w = NetcdfWriter.writerFor(p_FilePath)) {
            w.addAttribute(new Attribute(p_AttributeName, BEFORETEXT));
            w.create();
        } catch (final IOException e) {
            e.printStackTrace();
            Assert.fail(String.format("Unable to write to file."));
        }

        // Second phase: confirm the attribute was really written before modifying it. Otherwise
        // the later check could pass against a stale or missing value.
        try (final NetcdfFile r = NetcdfFiles.open(p_FilePath)) {
            final Attribute attr = r.findGlobalAttribute(p_AttributeName);
            Assert.assertNotNull(String.format("Attribute %s not written.", p_AttributeName),
                attr);
            Assert.assertEquals(BEFORETEXT, attr.getStringValue());
        } catch (final IOException e) {
            e.printStackTrace();
            Assert.fail(String.format("Unable to read from file."));
        }

        // Third phase: open a writer on the existing path and apply the helper under test. The
        // history case expects the first-phase text to still be present, so this writer must see
        // the attribute written earlier.
        try (final NetcdfWriter w = NetcdfWriter.writerFor(p_FilePath)) {
            p_ModifyAttributeMethod.accept(w);
            // Leaves redefine mode before the writer closes. The last phase reads the attribute
            // back from the file.
            w.setRedefineMode(false);
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail(String.format("Unable to write to file."));
        }

        try (final NetcdfFile r = NetcdfFiles.open(p_FilePath)) {
            final Attribute attr = r.findGlobalAttribute(p_AttributeName);
            Assert.assertNotNull(String.format("Attribute %s not written.", p_AttributeName),
                attr);
            // The expected value is supplied by a Callable so that each test can build it, for
            // example the joined history text. Because the catch below takes Throwable, a mismatch
            // here is reported as a read failure after its stack trace has been printed.
            Assert.assertEquals(p_ExpectedValue.call(), attr.getStringValue());
        } catch (Throwable e) {
            e.printStackTrace();
            Assert.fail(String.format("Unable to read from file."));
        }
    }

    @Test
    public final void testModifyAuthorGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "author";
        // Consumer cannot throw the checked IOException, so the lambda catches it and turns it
        // into a test failure naming the attribute.
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyAuthorGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to modify file for attribute: author"));
            }
        };

        // The author attribute is expected to be replaced outright by the new text.
        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifyCERPVersionGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        // Attribute name the CERP version helper is expected to set.
        final String attrName = "cerp_version";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyCERPVersionGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert
                    .fail(String.format("Unable to modify file for attribute: %s", attrName));
            }
        };

        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifyCFVersionGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        // The CF version helper writes the global attribute named "Conventions".
        final String attrName = "Conventions";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyCFVersionGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert
                    .fail(String.format("Unable to modify file for attribute: %s", attrName));
            }
        };

        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifyCommentGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "comment";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyCommentGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to modify file for attribute: comment"));
            }
        };

        // The comment attribute is expected to be replaced rather than appended to.
        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifyHistoryGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "history";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyHistoryGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to modify file for attribute: history"));
            }
        };

        // Unlike the other attributes, history keeps its old value. The expected result is the old
        // text, a semicolon and a space, then the new text: "before; after".
        testModify(path,
            attrName,
            modify,
            () -> String.format("%s; %s", BEFORETEXT, AFTERTEXT));
    }

    @Test
    public final void testModifyInstitutionGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "institution";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyInstitutionGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert
                    .fail(String.format("Unable to modify file for attribute: institution"));
            }
        };

        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifyQAQCGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "qaqc";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyQAQCGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to modify file for attribute: qaqc"));
            }
        };

        // The qaqc attribute is expected to hold only the new text after modification.
        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifySourceGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "source";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifySourceGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to modify file for attribute: source"));
            }
        };

        // The source attribute is expected to be replaced by the new text.
        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testModifyTitleGlobalAttr() {

        final String path = AllTests.getTempFilePath();
        final String attrName = "title";
        final Consumer<NetcdfWriter> modify = (x) -> {
            try {
                NetcdfVarWriter.modifyTitleGlobalAttr(x, AFTERTEXT);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to modify file for attribute: title"));
            }
        };

        // The title attribute is expected to be replaced by the new text.
        testModify(path, attrName, modify, () -> AFTERTEXT);
    }

    @Test
    public final void testSetLogCDL() {

        // Sets the flag to the opposite of whatever it currently holds, checks that the getter
        // reflects the change, then restores the original value for later tests.
        final boolean defaultValue = NetcdfVarWriter.isLogCDL();
        NetcdfVarWriter.setLogCDL(!defaultValue);
        Assert.assertEquals(!defaultValue, NetcdfVarWriter.isLogCDL());
        NetcdfVarWriter.setLogCDL(defaultValue);
    }

    /**
     * Writes a coordinate variable, a 1-D variable sharing its dimension's name, for every type
     * except LONG. Each type is run on both an unlimited and a fixed-length dimension. Expected
     * values are 0 through 9.
     */
    @Test
    public final void testWriteCoordVariable() {

        for (final boolean isUnlimited : new boolean[] { true, false }) {
            for (final NcDataType dataType : NcDataType.values()) {
                if (!dataType.equals(NcDataType.LONG)) {
                    final String var = NetcdfVarCreator.makeNetcdfName(dataType.toString());
                    final String path = AllTests.getTempFilePath();

                    final Array expected = Array.factory(dataType.getDataType(), new int[] { m_Size });

                    for (int i = 0; i < m_Size; ++i) {
                        // setObject stores the boxed int index, converted into the array's element
                        // type.
                        expected.setObject(i, i);
                    }

                    try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                        final Dimension dim = isUnlimited
                            ? w.addUnlimitedDimension(var)
                            : w.addDimension(var, m_Size);
                        w.addVariable(var, dataType.getDataType(), Lists.newArrayList(dim));
                        w.create();

                        try {
                            // Null data must be rejected. Any exception counts, while
                            // Assert.fail's AssertionError is not an Exception, so it passes
                            // through this catch.
                            NetcdfVarWriter.writeCoordVariable(w, var, null);
                            Assert.fail("Not trapping bad data.");
                        } catch (Exception ex) {
                            Preconditions.checkNotNull(ex);
                        }

                        // An array one element shorter than the dimension is expected to be
                        // refused only for the fixed-length dimension. That write is not attempted
                        // on the unlimited dimension.
                        if (!isUnlimited) {
                            try {
                                NetcdfVarWriter.writeCoordVariable(w, var,
                                    Array.factory(dataType.getDataType(), new int[] { m_Size - 1 }).getStorage());
                                Assert.fail("Not trapping bad data.");
                            } catch (Exception ex) {
                                Preconditions.checkNotNull(ex);
                            }
                        }

                        // getStorage hands over the flat backing Java array of the expected
                        // values. This is the write whose result is checked below.
                        NetcdfVarWriter.writeCoordVariable(w, var, expected.getStorage());
                    } catch (final Exception e) {
                        e.printStackTrace();
                        final String message = String.format(
                            "Unable to write coord data for data type: %s, unlimited: %s. Cause: %s",
                            dataType,
                            isUnlimited,
                            e.getMessage());
                        Assert.fail(message);
                    }

                    // The writer has been closed by try-with-resources before this point, so the
                    // read sees the finished file.
                    try (final NetcdfFile r = NetcdfFiles.open(path)) {
                        final Array actual = NetcdfVarReader.readCompleteData(r, var);

                        Assert.assertEquals(expected.getSize(), actual.getSize());

                        for (int i = 0; i < m_Size; ++i) {
                            // getObject returns boxed values, and equals needs the same boxed
                            // class. So the values read back must keep the variable's declared
                            // type, not merely match in number.
                            Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        final String message = String.format("Unable to read coord data for data type: %s. Cause: %s",
                            dataType,
                            e.getMessage());
                        Assert.fail(message);
                    }
                }
            }
        }
    }

    /**
     * A five-argument callback that may throw any Exception, so write lambdas can call writer
     * methods with checked exceptions. The shared data-variable helper calls it after create(),
     * passing the open writer, the variable name, its type, its dimension count and the expected
     * array.
     */
    @FunctionalInterface
    private static interface WriteCallable {
        void write(NetcdfWriter w, String var, NcDataType dataType, int numDimensions,
                Array expected) throws Exception;
    }

    @Test
    public final void testWriteDataVariable() {

        // Copies the expected Array into a nested Java array; for two dimensions this is a
        // 10-by-10 array. All shape entries are set to -1, the value these tests use where the
        // whole length of a dimension is written.
        final WriteCallable writeCallable = (w, var, dataType, numDimensions, expected) -> {
            final int shape[] = new int[numDimensions];

            for (int i = 0; i < numDimensions; ++i) {
                shape[i] = -1;
            }

            final Object storage = expected.copyToNDJavaArray();
            NetcdfVarWriter.writeDataVariable(w, var, storage, shape, false);
        };

        // One and two dimensions are run for every type except LONG. Three to five dimensions use
        // one random type each; at five dimensions a single variable already holds 100000
        // elements.
        for (int dimensionCount = 1; dimensionCount <= m_MaxDimensions; ++dimensionCount) {
            if (dimensionCount <= 2) {
                for (final NcDataType dataType : NcDataType.values()) {
                    if (!dataType.equals(NcDataType.LONG)) {
                        testWriteDataVariable(dataType, dimensionCount, true, writeCallable);
                    }
                }
            } else {
                @SuppressWarnings("null")
                final NcDataType dataType = getRandomDataType();
                testWriteDataVariable(dataType, dimensionCount, true, writeCallable);
            }
        }
    }

    /**
     * Same as the full helper, but the type is drawn at random. It is used by the tests whose
     * write must fail for any type.
     */
    private final void testWriteDataVariable(int p_DimensionCount, boolean p_ShouldSucceed, WriteCallable p_WriteCallable) {

        final NcDataType dataType = getRandomDataType();
        testWriteDataVariable(dataType, p_DimensionCount, p_ShouldSucceed, p_WriteCallable);
    }

    /**
     * Builds a variable named after the type, with p_DimensionCount fixed dimensions d0, d1 and so
     * on, each m_Size long. It fills the expected values with their row-major flat index and runs
     * the callback. It then either reads the variable back and compares every element, or requires
     * that the callback threw. Example: two dimensions give shape {10, 10} and size 100, and
     * element [3][4] holds 34.
     */
    private final void testWriteDataVariable(NcDataType p_DataType,
        int p_DimensionCount,
        boolean p_ShouldSucceed,
        WriteCallable p_WriteCallable) {

        final String var = NetcdfVarCreator.makeNetcdfName(p_DataType.toString());
        final String path = AllTests.getTempFilePath();

        final int shape[] = new int[p_DimensionCount];
        // Element count is m_Size raised to the dimension count: 10, 100 and so on up to 100000,
        // which fits easily in an int.
        int size = 1;
        for (int i = 0; i < p_DimensionCount; ++i) {
            shape[i] = m_Size;
            size *= m_Size;
        }

        final Array expected = Array.factory(p_DataType.getDataType(), shape);

        for (int i = 0; i < size; ++i) {
            // Filling by flat index gives each element a value equal to its row-major position.
            // This lets callbacks that build data from nested loops or flat counters reproduce
            // exactly the same values.
            expected.setObject(i, i);
        }

        try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {

            final List<Dimension> dimensions = Lists.newArrayList();

            for (int i = 0; i < p_DimensionCount; ++i) {
                // Dimension names are d0, d1 and so on. The variable itself is named after the
                // type, so no dimension shares its name.
                final Dimension dim = w.addDimension(String.format("d%s", i),
                    m_Size);

                dimensions.add(dim);
            }

            w.addVariable(var, p_DataType.getDataType(), dimensions);
            w.create();

            if (p_ShouldSucceed) {
                // The expected array is passed along so that callbacks can take their data from
                // it.
                p_WriteCallable.write(w, var, p_DataType, dimensions.size(), expected);
            } else {
                try {
                    // In failure mode, the callback must throw. Assert.fail raises an Error, which
                    // neither this catch nor the outer one intercepts, so a write that wrongly
                    // succeeds fails the test.
                    p_WriteCallable.write(w, var, p_DataType, dimensions.size(), expected);
                    Assert.fail("Not trapping bad data.");
                } catch (Exception ex) {
                    Preconditions.checkNotNull(ex);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            final String message = String.format("Unable to write data for data type: %s. Cause: %s",
                p_DataType,
                e.getMessage());
            Assert.fail(message);
        }

        // The read-back is skipped in failure mode, since there the write was required to throw.
        if (p_ShouldSucceed) {
            try (final NetcdfFile r = NetcdfFiles.open(path)) {
                final Array actual = NetcdfVarReader.readCompleteData(r, var);

                Assert.assertEquals(expected.getSize(), actual.getSize());

                for (int i = 0; i < expected.getSize(); ++i) {

                    Assert.assertEquals(String.format("data type=%s, dimension count=%s, i=%s",
                        p_DataType,
                        p_DimensionCount,
                        i),
                        expected.getObject(i),
                        actual.getObject(i));
                }
            } catch (final Exception e) {
                e.printStackTrace();
                final String message = String.format("Unable to read data for data type: %s. Cause: %s",
                    p_DataType,
                    e.getMessage());
                Assert.fail(message);
            }
        }
    }

    /**
     * A 1-D variable is written from flat storage with shape {-1}. The writer has to work out the
     * extent itself, and all 10 values must come back for every type except LONG.
     */
    @org.junit.Test
    public final void testWriteDataVariableDetermineSize() {

        for (final NcDataType dataType : NcDataType.values()) {
            if (!dataType.equals(NcDataType.LONG)) {
                final String var = NetcdfVarCreator.makeNetcdfName(dataType.toString());
                final String path = AllTests.getTempFilePath();

                final Array expected = Array.factory(dataType.getDataType(), new int[] { m_Size });

                for (int i = 0; i < m_Size; ++i) {
                    expected.setObject(i, i);
                }

                try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                    final Dimension dim = w.addDimension(var, m_Size);
                    w.addVariable(var, dataType.getDataType(), Lists.newArrayList(dim));
                    w.create();

                    NetcdfVarWriter.writeDataVariable(w, var, expected.getStorage(), new int[] { -1 }, false);
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format("Unable to write data for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }

                try (final NetcdfFile r = NetcdfFiles.open(path)) {
                    final Array actual = NetcdfVarReader.readCompleteData(r, var);

                    Assert.assertEquals(expected.getSize(), actual.getSize());

                    for (int i = 0; i < m_Size; ++i) {
                        Assert.assertEquals(expected.getObject(i), actual.getObject(i));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format("Unable to read data for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }
            }
        }
    }

    @org.junit.Test
    public final void testWriteDataVariableForbiddenConversionException() {

        // Builds the data as nested boxed Number arrays instead of primitive arrays. Each element
        // is cast to the variable's primitive type. The write uses all -1 shape entries and is
        // expected to succeed, with the values round-tripping like the primitive-array test.
        final WriteCallable writeCallable = (w, var, dataType, numDimensions, expected) -> {
            final int dimensionSize = m_Size;

            int elementCount = 1;
            final int shape[] = new int[numDimensions];

            for (int i = 0; i < numDimensions; ++i) {
                shape[i] = dimensionSize;
                elementCount *= dimensionSize;
            }

            // Reflection creates a Number array nested numDimensions deep; for three dimensions
            // this is Number[10][10][10]. Its leaves start out null.
            final Object data = java.lang.reflect.Array.newInstance(Number.class, shape);

            for (int index = 0; index < elementCount; ++index) {
                // convert the flat index to a multi-dimensional index
                int index2 = index;
                final int[] indices = new int[numDimensions];

                // Converts a flat index to row-major coordinates, last dimension first. Example
                // with shape {10, 10, 10} and index 347: 347 % 10 = 7, leaving 34; 34 % 10 = 4,
                // leaving 3; 3 % 10 = 3. The result is indices {3, 4, 7}.
                for (int i = numDimensions - 1; i >= 0; --i) {
                    indices[i] = index2 % shape[i];
                    index2 /= shape[i];
                }

                Object dataAtIndex = data;

                // Walks down through the outer arrays by each index in turn. It sets the leaf only
                // at the last dimension, where the array holds Numbers rather than sub-arrays.
                for (int i = 0; i < numDimensions; ++i) {
                    if (i == numDimensions - 1) {
                        // The value is the flat index, which matches the helper's expected fill
                        // once it is cast to the variable's type.
                        final Number value = NetcdfUtil.cast(index, dataType.getPrimitiveType());
                        java.lang.reflect.Array.set(dataAtIndex, indices[i], value);
                    } else {
                        dataAtIndex = java.lang.reflect.Array.get(dataAtIndex, indices[i]);
                    }
                }
            }

            // The shape array was needed only to size the reflective array. It is reused here as
            // all -1, asking for the whole extent of each dimension.
            for (int i = 0; i < numDimensions; ++i) {
                shape[i] = -1;
            }

            NetcdfVarWriter.writeDataVariable(w, var, data, shape, false);
        };

        for (int dimensionCount = 1; dimensionCount <= m_MaxDimensions; ++dimensionCount) {
            if (dimensionCount <= 2) {
                for (final NcDataType dataType : NcDataType.values()) {
                    if (!dataType.equals(NcDataType.LONG)) {
                        testWriteDataVariable(dataType, dimensionCount, true, writeCallable);
                    }
                }
            } else {
                @SuppressWarnings("null")
                final NcDataType dataType = getRandomDataType();
                testWriteDataVariable(dataType, dimensionCount, true, writeCallable);
            }
        }
    }

    @Test
    public final void testWriteDataVariableInvalidShape() {

        // The outer loop runs once, with shouldSucceed false. Every dimension count from 1 to 5
        // must reject the write.
        for (final boolean shouldSucceed : new boolean[] { false }) {
            for (int dimensionCount = 1; dimensionCount <= m_MaxDimensions; ++dimensionCount) {
                testWriteDataVariable(dimensionCount, shouldSucceed, (w, var, dataType, numDimensions, expected) -> {
                    // Writes a boxed Integer 0 with a zero-length shape, which has fewer entries
                    // than the variable has dimensions. The write must throw.
                    NetcdfVarWriter.writeDataVariable(w, var, 0, new int[0], false);
                });
            }
        }
    }

    @Test
    public final void testWriteDataVariableInvalidShape2() {

        for (final boolean shouldSucceed : new boolean[] { false }) {
            for (int dimensionCount = 1; dimensionCount <= m_MaxDimensions; ++dimensionCount) {
                testWriteDataVariable(dimensionCount, shouldSucceed, (w, var, dataType, numDimensions, expected) -> {
                    final int shape[] = new int[numDimensions];

                    for (int i = 0; i < numDimensions; ++i) {
                        shape[i] = m_Size;
                    }

                    // Only the first entry is reduced to m_Size - 1. For one dimension the shape
                    // is {9} with 9 elements; for two it is {9, 10}. The write is expected to be
                    // refused for every dimension count.
                    shape[0] = m_Size - 1;
                    NetcdfVarWriter.writeDataVariable(w, var,
                        Array.factory(dataType.getDataType(), shape).getStorage(),
                        shape,
                        false);
                });
            }
        }
    }

    @Test
    public final void testWriteDataVariableNullData() {

        for (final boolean shouldSucceed : new boolean[] { false }) {
            for (int dimensionCount = 1; dimensionCount <= m_MaxDimensions; ++dimensionCount) {
                testWriteDataVariable(dimensionCount, shouldSucceed, (w, var, dataType, numDimensions, expected) -> {
                    // Both the data and the shape are null, and the write must throw whatever the
                    // variable's shape.
                    NetcdfVarWriter.writeDataVariable(w, var, null, null, false);
                });
            }
        }
    }

    @Test
    public final void testWriteDataVariableNullShape() {

        for (final boolean shouldSucceed : new boolean[] { false }) {
            for (int dimensionCount = 1; dimensionCount <= m_MaxDimensions; ++dimensionCount) {
                testWriteDataVariable(dimensionCount, shouldSucceed, (w, var, dataType, numDimensions, expected) -> {
                    // Non-null data with a null shape must still be refused, so a missing shape is
                    // checked separately from missing data.
                    NetcdfVarWriter.writeDataVariable(w, var, 0, null, false);
                });
            }
        }
    }

    /**
     * A packed 10-by-10 double grid with scale_factor 10, add_offset 0 and _FillValue 100.0. Two
     * columns are written with the packing flag true, then read back through the ScaleMissing
     * enhancement, which unpacks the stored values.
     */
    @Test
    public final void testWriteDataVariablePackedGrid() {

        for (final NcDataType dataType : new NcDataType[] { NcDataType.DOUBLE }) {

            final String path = AllTests.getTempFilePath();
            final String varName = NetcdfVarCreator.makeNetcdfName(dataType.toString());

            try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {

                final String xName = "xVar";
                final Dimension xDim = w.addDimension(xName, 10, false, false);
                // The x and y coordinate variables are declared but never written; only the packed
                // data variable is checked.
                w.addVariable(xName, DataType.INT, xName);

                final String yName = "yVar";
                final Dimension yDim = w.addDimension(yName, 10, false, false);
                w.addVariable(yName, DataType.INT, yName);

                final Variable var = w.addVariable(varName, dataType.getDataType(), Lists.newArrayList(xDim, yDim));
                final Double fillValue = 100.0;

                // The scale factor is an integer attribute and the offset is 0, so unpacking
                // multiplies each stored value by 10.
                w.addVariableAttribute(var, new Attribute("scale_factor", 10));
                w.addVariableAttribute(var, new Attribute("add_offset", 0));
                w.addVariableAttribute(var, new Attribute("_FillValue", fillValue));

                w.create();

                final Double[] varValue = new Double[10];

                for (int i = 0; i < 10; ++i) {
                    varValue[i] = 201.1;
                }

                // Shape {-1, 0} writes along the whole x dimension at y index 0. The ten values
                // fill that one column.
                NetcdfVarWriter.writeDataVariable(w, varName, varValue, new int[] { -1, 0 }, true);

                for (int i = 0; i < 10; ++i) {
                    varValue[i] = 401.1;
                }

                // Same array object, refilled, written to the column at y index 1.
                NetcdfVarWriter.writeDataVariable(w, varName, varValue, new int[] { -1, 1 }, true);
            } catch (final Exception e) {
                e.printStackTrace();
                final String message = String.format("Unable to write data for data type: %s. Cause: %s",
                    dataType,
                    e.getMessage());
                Assert.fail(message);
            }

            // The raw file is wrapped with ScaleMissing, so the values read are unpacked (stored
            // value times 10 plus 0) rather than the raw stored numbers.
            try (final NetcdfFile nc = NetcdfFiles.open(path);
                final NetcdfFile r = NetcdfDatasets.enhance(nc,
                    Sets.newHashSet(NetcdfDataset.Enhance.ScaleMissing),
                    null)) {
                final Array actual = NetcdfVarReader.readCompleteData(r, varName);
                // An Index over {10, 10}: set(i, 0) addresses x index i in the first y column that
                // was written.
                Index idx = Index.factory(new int[] { 10, 10 });

                for (int i = 0; i < 10; ++i) {
                    // The expected values match packing to a whole number: 201.1 / 10 = 20.11 is
                    // stored as 20, which unpacks to 200. Likewise 401.1 gives 40.11, stored as
                    // 40, and unpacked to 400. Both must hold within 1e-7.
                    Assert.assertEquals(200., actual.getDouble(idx.set(i, 0)), TOLERANCE);
                }

                for (int i = 0; i < 10; ++i) {
                    Assert.assertEquals(400., actual.getDouble(idx.set(i, 1)), TOLERANCE);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                final String message = String.format("Unable to read data for data type: %s. Cause: %s",
                    dataType,
                    e.getMessage());
                Assert.fail(message);
            }
        }
    }

    @Test
    public final void testWriteDataVariableSingleElement() {

        // For every type except LONG, a single scalar is written at the last position of a 10-long
        // variable. The expected array is all zeros except index 9.
        for (final NcDataType dataType : NcDataType.values()) {
            if (!dataType.equals(NcDataType.LONG)) {
                final String var = NetcdfVarCreator.makeNetcdfName("var_" + dataType.toString());
                final String path = AllTests.getTempFilePath();

                final int index = m_Size - 1;
                final DataType dataType2 = dataType.getDataType();
                // Casts 1 to the type's primitive wrapper, so the value written and the expected
                // boxed value have the same class for the equals check.
                final Number valueAtIndex = NetcdfUtil.cast(1, dataType2.getPrimitiveClassType());

                final Array expected = Array.factory(dataType2, new int[] { m_Size });
                expected.setObject(index, valueAtIndex);

                try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                    final Dimension dim = w.addDimension(var, m_Size);
                    w.addVariable(var, dataType2, Lists.newArrayList(dim));
                    w.create();

                    // Shape {9} names the position for a single scalar, unlike -1, which means the
                    // whole extent.
                    NetcdfVarWriter.writeDataVariable(w, var, valueAtIndex, new int[] { index }, false);
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format("Unable to write data for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }

                try (final NetcdfFile r = NetcdfFiles.open(path)) {
                    final Array actual = NetcdfVarReader.readCompleteData(r, var);

                    Assert.assertEquals(expected.getSize(), actual.getSize());

                    // Only index 9 is compared; the other nine positions were never written.
                    Assert.assertEquals(String.format("Index: %s", index),
                        expected.getObject(index),
                        actual.getObject(index));
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format("Unable to read data for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }
            }
        }
    }

    @Test
    public final void testWriteDataVariableSlices() {

        final int dimensionCount = 3;

        // Writes a 3-D variable as ten 10-by-10 slices, with shape {t, -1, -1} selecting slice t.
        // The counter keeps running across slices, so slice t holds t*100 up to t*100+99. Example:
        // t=2, y=3, x=4 gives 234, which matches the flat fill.
        final WriteCallable writeCallable = (w, var, dataType, numDimensions, expected) -> {
            final int[] shape = new int[] { 0, -1, -1 };
            // One buffer is reused for every slice. It is fully refilled before each write.
            final Number[][] data = new Number[m_Size][m_Size];
            int value = 0;

            for (int t = 0; t < m_Size; ++t) {
                for (int y = 0; y < m_Size; ++y) {
                    for (int x = 0; x < m_Size; ++x) {
                        data[y][x] = NetcdfUtil.cast(value++, dataType.getPrimitiveType());
                    }
                }

                shape[0] = t;
                NetcdfVarWriter.writeDataVariable(w, var, data, shape, false);
            }
        };

        // One random type keeps this to a single 1000-element variable.
        final NcDataType dataType = getRandomDataType();
        testWriteDataVariable(dataType, dimensionCount, true, writeCallable);
    }

    @Test
    public final void testWriteDataVariableSlicesBad() {

        final int dimensionCount = 3;

        final WriteCallable writeCallable = (w, var, dataType, numDimensions, expected) -> {
            final int[] shape = new int[] { 0, -1, -1 };
            final Number[][] data = new Number[m_Size][m_Size];
            int value = 0;

            // The loop runs to t = m_Size inclusive. Ten slices fit the first dimension; the
            // eleventh, at t=10, must make the write throw.
            for (int t = 0; t <= m_Size; ++t) {
                for (int y = 0; y < m_Size; ++y) {
                    for (int x = 0; x < m_Size; ++x) {
                        data[y][x] = NetcdfUtil.cast(value++, dataType.getPrimitiveType());
                    }
                }

                shape[0] = t;
                NetcdfVarWriter.writeDataVariable(w, var, data, shape, false);
            }
        };

        final NcDataType dataType = getRandomDataType();
        // In failure mode, the first ten writes succeed and only the exception from the eleventh
        // is required. The file is not read back.
        testWriteDataVariable(dataType, dimensionCount, false, writeCallable);
    }

    @Test
    public final void testWriteMinMax2() {

        for (final NcDataType dataType : NcDataType.values()) {
            if (!dataType.equals(NcDataType.LONG)) {
                final String var = NetcdfVarCreator.makeNetcdfName(dataType.toString());
                final String path = AllTests.getTempFilePath();
                // Six time values, 0 through 5, are written before the min/max update. Afterwards
                // they must still be intact.
                final int timeValues[] = new int[] { 0, 1, 2, 3, 4, 5 };

                try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                    // The variable has no dimensions, so it is a scalar that only carries the min
                    // and max attributes.
                    w.addVariable(var, dataType.getDataType(), Lists.newArrayList());
                    // The time variable starts at the epoch, holds six daily steps, and gets true
                    // for its last argument, the one testWriteTimeVariable passes as isUnlimited.
                    NetcdfVarCreator.createTimeVariable(w,
                        "Time",
                        new Date(0),
                        timeValues.length,
                        NcTimeStep.days,
                        true);
                    NetcdfVarCreator.addMinMaxAttributes(w, var, dataType.fillValueDefault());
                    w.create();
                    
                    // The time values are written after create() and before the writer closes, so
                    // writeMinMax below works on a file that already holds data.
                    NetcdfVarWriter.writeTimeVariable(w, "Time", timeValues);

                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to add min/max attributes for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }

                final Number minValue = 0;
                final Number maxValue = 1;
                final MinMax minMax = new MinMax(minValue.doubleValue(), maxValue.doubleValue());

                try {
                    // writeMinMax is called with a path, on the closed file, with CDL logging
                    // turned off. Logging is then set back to true, the default that testIsLogCDL
                    // asserts.
                    NetcdfVarWriter.setLogCDL(false);
                    NetcdfVarWriter.writeMinMax(path, var, minMax, dataType);
                    NetcdfVarWriter.setLogCDL(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to write min/max attributes for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }

                try (final NetcdfFile r = NetcdfFiles.open(path)) {
                    final Variable variable = r.findVariable(var);
                    Assert.assertNotNull(variable);

                    final Attribute min = variable.findAttribute("min");
                    Assert.assertNotNull(min);
                    // The min and max attributes must take the variable's own data type, not
                    // double, even though MinMax carries doubles.
                    Assert.assertEquals(dataType.getDataType(), min.getDataType());
                    Assert.assertEquals(minValue.doubleValue(),
                        min.getNumericValue().doubleValue(),
                        TOLERANCE);

                    final Attribute max = variable.findAttribute("max");
                    Assert.assertNotNull(max);
                    Assert.assertEquals(dataType.getDataType(), max.getDataType());
                    Assert.assertEquals(maxValue.doubleValue(),
                        max.getNumericValue().doubleValue(),
                        TOLERANCE);

                    // Reads the time variable back as an int array. This confirms that updating
                    // the attributes through the path left the data unchanged.
                    final int[] actualValues = (int[]) r.findVariable("Time").read().get1DJavaArray(DataType.INT.getPrimitiveClassType());

                    for (int i = 0; i < timeValues.length; ++i) {
                        Assert.assertEquals(String.format("At index: %s", i), timeValues[i], actualValues[i]);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to read min/max attributes for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }
            }
        }
    }

    @Test
    public final void testWriteMinMaxFileStringMinMaxNcDataType() {

    }

    @Test
    public final void testWriteMinMaxStringStringMinMaxNcDataType() {

        // Same min/max check as testWriteMinMax2, but without a time variable: the file holds only
        // the scalar variable and its attributes.
        for (final NcDataType dataType : NcDataType.values()) {
            if (!dataType.equals(NcDataType.LONG)) {
                final String var = NetcdfVarCreator.makeNetcdfName(dataType.toString());
                final String path = AllTests.getTempFilePath();

                try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                    w.addVariable(var, dataType.getDataType(), Lists.newArrayList());
                    NetcdfVarCreator.addMinMaxAttributes(w, var, dataType.fillValueDefault());
                    w.create();
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to add min/max attributes for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }

                final Number minValue = 0;
                final Number maxValue = 1;
                final MinMax minMax = new MinMax(minValue.doubleValue(), maxValue.doubleValue());

                try {
                    NetcdfVarWriter.setLogCDL(false);
                    // Writes min 0 and max 1 to the file by path after the writer has closed. The
                    // attributes must then read back with the variable's type and these values.
                    NetcdfVarWriter.writeMinMax(path, var, minMax, dataType);
                    NetcdfVarWriter.setLogCDL(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to write min/max attributes for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }

                try (final NetcdfFile r = NetcdfFiles.open(path)) {
                    final Variable variable = r.findVariable(var);
                    Assert.assertNotNull(variable);

                    final Attribute min = variable.findAttribute("min");
                    Assert.assertNotNull(min);
                    Assert.assertEquals(dataType.getDataType(), min.getDataType());
                    Assert.assertEquals(minValue.doubleValue(),
                        min.getNumericValue().doubleValue(),
                        TOLERANCE);

                    final Attribute max = variable.findAttribute("max");
                    Assert.assertNotNull(max);
                    Assert.assertEquals(dataType.getDataType(), max.getDataType());
                    Assert.assertEquals(maxValue.doubleValue(),
                        max.getNumericValue().doubleValue(),
                        TOLERANCE);
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to read min/max attributes for data type: %s. Cause: %s",
                        dataType,
                        e.getMessage());
                    Assert.fail(message);
                }
            }
        }
    }

    @Test
    public final void testWriteTimeVariable() {

        // Epoch start date. The indexes written are relative positions, so only their count and
        // order matter to this check.
        final Date startDate = new Date(0);

        for (final boolean isUnlimited : new boolean[] { true, false }) {
            for (final NcTimeStep timeStep : NcTimeStep.values()) {
                final String tVar = NetcdfVarCreator.makeNetcdfName(timeStep.toString());
                final String path = AllTests.getTempFilePath();
                // Declared outside the write block so that the read phase can compare against the
                // same indexes.
                int[] dateIndexes = null;

                try (final NetcdfWriter w = NetcdfWriter.writerFor(path)) {

                    // getDateIndexes is expected to yield 0 through 9 here, as the two date-index
                    // tests above check. The time variable is then created with m_Size steps, on
                    // an unlimited dimension and on a fixed one.
                    dateIndexes = NetcdfVarWriter.getDateIndexes(AllTests.getDates(timeStep, m_Size)
                        .toArray(new Date[0]),
                        timeStep);
                    NetcdfVarCreator.createTimeVariable(w,
                        tVar,
                        startDate,
                        m_Size,
                        timeStep,
                        isUnlimited);
                    w.create();
                    // The writer must be past create() before data can be written. Closing it at
                    // the end of the block finishes the file before the read.
                    NetcdfVarWriter.writeTimeVariable(w, tVar, dateIndexes);
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to write time for timestep: %s, unlimited: %s. Cause: %s",
                        timeStep,
                        isUnlimited,
                        e.getMessage());
                    Assert.fail(message);
                    return;
                }

                try (final NetcdfFile r = NetcdfFiles.open(path)) {
                    final Array array = NetcdfVarReader.readCompleteData(r, tVar);
                    // Every index must come back as an int, in order, and with the same count, for
                    // both dimension kinds and every time step.
                    Assert.assertEquals(dateIndexes.length, array.getSize());

                    for (int i = 0; i < dateIndexes.length; ++i) {
                        Assert.assertEquals(String.format("Index: %s", i),
                            dateIndexes[i],
                            array.getInt(i));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    final String message = String.format(
                        "Unable to read from file for timestep: %s, unlimited: %s. Cause: %s",
                        timeStep,
                        isUnlimited,
                        e.getMessage());
                    Assert.fail(message);
                }
            }
        }
    }

}
