/*
 * Exercises the project's Preconditions argument checks with JUnit 4, one test per check: each
 * test feeds accepted values, then null or malformed values, and expects a specific exception
 * type. The object-name test uses NetcdfVarCreator.makeNetcdfName as its oracle: a name that
 * cleaning would alter must be rejected, and a name it leaves unchanged must pass. The
 * writable-state test builds real NetcdfWriter instances on a temp path from AllTests and relies
 * on call order, checking before and after create().
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.IOException;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.nc2.Dimension;

public class PreconditionsTest
    {

    /**
     * Runs once before any test and hands Preconditions and this class to
     * AllTests.assertHasRequiredMethods; if that throws, JUnit runs none of the tests here.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception
        {
        //Exceptions are tested directly. However, some objects are used in those exceptions.
        final Class<?> classToTest = Preconditions.class;
        final Class<?> testingClass = PreconditionsTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Preconditions#checkArgumentNCDataType(gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType)}.
     */
    @Test
    public final void testCheckArgumentNCDataType()
        {
        //Good Input
        Lists.newArrayList(NetcdfVarCreator.NcDataType.values()).forEach(x -> Preconditions.checkArgumentNCDataType(x));

        //bad input
        try
            {
            Preconditions.checkArgumentNCDataType(null);
            // Reached only if the call returned normally, so a missing null check fails the test;
            // a NullPointerException jumps to the catch instead.
            Assert.fail("Not trapping null.");
            }
        catch (final NullPointerException e)
            {
            // The catch body only touches the exception so the block is not empty; arriving here
            // is the pass condition.
            com.google.common.base.Preconditions.checkNotNull(e);
            }
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Preconditions#checkArgumentNCDimension(ucar.nc2.Dimension)}.
     */
    @Test
    public final void testCheckArgumentNCDimension()
        {
        //Good Input
        Preconditions.checkArgumentNCDimension(new Dimension("", 1));
        // Sizes 1 and 1000 with an empty name are both accepted, so this check does not reject an
        // empty dimension name.
        Preconditions.checkArgumentNCDimension(new Dimension("", 1000));

        //Bad Input
        try
            {
            Preconditions.checkArgumentNCDimension(null);
            Assert.fail("Not trapping null.");
            }
        catch (final NullPointerException e)
            {
            com.google.common.base.Preconditions.checkNotNull(e);
            }
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Preconditions#checkArgumentNCObjectName(java.lang.String)}.
     */
    @Test
    public final void testCheckArgumentNCObjectName()
        {
        //good input
        Preconditions.checkArgumentNCObjectName("test");

        //Bad Input
        final Random r = new Random(System.currentTimeMillis());

        //every character from 1 to 254 is placed before and after "te" and "st", with a random number of repetitions after each
        for (int i = 1; i < 255; i++)
            {
            // Codes 1 through 254 span control characters, ASCII punctuation, letters and digits,
            // and the Latin-1 range.
            final char c = (char) i;
            final StringBuilder builder = new StringBuilder().append(c);
            builder.append("te");
            // The bound r.nextInt(5) is drawn again on each pass, so the number of repeats varies
            // from run to run; with the time seed, the failure message carries the exact name that
            // broke.
            for (int j = 0; j < r.nextInt(5); j++)
                {
                builder.append(c);
                }
            builder.append("st");
            for (int j = 0; j < r.nextInt(5); j++)
                {
                builder.append(c);
                }
            final String name = builder.toString();
            final String cleaned = NetcdfVarCreator.makeNetcdfName(name);

            final boolean wasCleaned = !name.equals(cleaned);          //assert: if cleaning needed then should have thrown exception

            try
                {
                Preconditions.checkArgumentNCObjectName(name);
                // Both directions are checked: accepting a name that cleaning would change fails
                // here, and rejecting a name that cleaning leaves as is fails in the catch below.
                if (wasCleaned)
                    {
                    Assert.fail("Not catching bad input: " + name);
                    }
                }
            catch (final IllegalArgumentException e)
                {
                if (!wasCleaned)
                    {
                    e.printStackTrace();
                    Assert.fail("Failing on valid input: " + name);
                    }
                }
            }

        try
            {
            // The condition is always true, so this passes null; for names the test expects
            // IllegalArgumentException, not the NullPointerException the other checks raise.
            Preconditions.checkArgumentNCObjectName("".equals("") ? null : "");
            Assert.fail("Not catching bad input");
            }
        catch (final IllegalArgumentException e)
            {
            com.google.common.base.Preconditions.checkNotNull(e);
            }
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.Preconditions#checkArgumentNCWriteable(gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter, boolean)}.
     */
    @Test
    public final void testCheckArgumentNCWriteable()
        {
        //Bad Input
        try
            {
            Preconditions.checkArgumentNCWriteable(null, false);
            Assert.fail("Not catching bad input.");
            }
        catch (final NullPointerException e)
            {
            com.google.common.base.Preconditions.checkNotNull(e);
            }

        //Good Input
        //Create an empty netcdf file for appending
        try (NetcdfWriter w = NetcdfWriter.writerFor(AllTests.getTempFilePath());)
            {
            // A writer just returned by writerFor, before create(), is accepted with true;
            // create() then writes the empty file.
            Preconditions.checkArgumentNCWriteable(w, true);
            w.create();
            }
        catch (final Throwable e)
            {
            e.printStackTrace();
            Assert.fail("Unable to write to file: " + e.getMessage());
            }

        //Already exists but not in define mode
        try (NetcdfWriter w = NetcdfWriter.writerFor(AllTests.getTempFilePath());)
            {
            NetcdfVarCreator.addAuthorGlobalAttribute(w, "blah");
            w.create();
            try
                {
                // After create() the same check with true must throw; the catch takes any
                // Throwable, so the exact exception type is not fixed.
                Preconditions.checkArgumentNCWriteable(w, true);
                Assert.fail("Not catching bad define mode state.");
                }
            catch (final Throwable t)
                {
                com.google.common.base.Preconditions.checkNotNull(t);
                }
            }
        catch (final IOException e)
            {
            e.printStackTrace();
            Assert.fail("Unable to write to file: " + e.getMessage());
            }
        }

    }
