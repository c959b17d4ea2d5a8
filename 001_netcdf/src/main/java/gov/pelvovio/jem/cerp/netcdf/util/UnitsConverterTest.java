/*
 * Checks UnitsConverter's factory methods and its Builder against known length conversions:
 * centimetres to millimetres is a factor of 10, feet to millimetres is 304.8, and millimetres to
 * centimetres is 0.1. Builder tests chain from(...).to(...).build() and call convert on the
 * resulting ucar.units Converter, while the createFor tests apply the returned Function. The
 * upper-case FT cases depend on the String overloads and the factory lower-casing input before
 * parsing, since the inputs are never normalised here.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.function.Function;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.units.Converter;
import ucar.units.NoSuchUnitException;
import ucar.units.PrefixDBException;
import ucar.units.SpecificationException;
import ucar.units.Unit;
import ucar.units.UnitDBException;
import ucar.units.UnitFormatManager;
import ucar.units.UnitParseException;
import ucar.units.UnitSystemException;

public class UnitsConverterTest
    {
    /**
     * @throws java.lang.Exception
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception
        {
        // Both variables are reassigned below, so one setup checks two classes.
        Class<?> classToTest;
        Class<?> testingClass;

        classToTest = UnitsConverter.class;
        testingClass = UnitsConverterTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);

        // The nested Builder is checked against this same test class, so tests for its methods
        // live here too.
        classToTest = UnitsConverter.Builder.class;
        testingClass = UnitsConverterTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#build()}.
     */
    @Test
    public final void testBuild()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        // Each Builder call returns the same instance, so from and to only fill its fields;
        // build() then checks that both are set and compatible before asking the From unit for a
        // converter.
        final Converter uc = UnitsConverter.builder().from("cm").to("mm").build();
        Assert.assertNotNull(uc);
        // Delta Double.MIN_NORMAL is far below any rounding step near 10.0, so this demands
        // exactly 1.0 times 10.
        Assert.assertEquals(10.0, uc.convert(1.0), Double.MIN_NORMAL);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter#builder()}.
     */
    @Test
    public final void testBuilder()
        {
        // builder() makes a new Builder on each call, with neither unit set.
        Assert.assertNotNull(UnitsConverter.builder());
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#build()}.
     */
    @Test
    public final void testBuildFT2mm()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        // FT becomes ft inside from(String) before UnitFormatManager parses it.
        final Converter uc = UnitsConverter.builder().from("FT").to("mm").build();
        Assert.assertNotNull(uc);
        // One foot is exactly 304.8 mm; the 1e-6 tolerance allows for rounding in the scale factor
        // the converter computes.
        Assert.assertEquals(304.8, uc.convert(1.0), 1e-6);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#build()}.
     */
    @Test
    public final void testBuildmm2FT()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        final Converter uc = UnitsConverter.builder().from("mm").to("FT").build();
        Assert.assertNotNull(uc);
        // The reverse direction divides: 304.8 mm gives 1.0 ft within the same tolerance.
        Assert.assertEquals(1.0, uc.convert(304.8), 1e-6);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter#createForDoubles(java.lang.String, java.lang.String)}.
     */
    @Test
    public final void testCreateForDoubles()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        // The names differ, so createForDoubles skips the identity lambda and wraps a converter
        // built from the lower-cased units.
        final Function<Double, Double> f = UnitsConverter.createForDoubles("mm", "cm");
        Assert.assertNotNull(f);
        // 10 mm divided by 10 mm per cm gives 1.0 cm.
        Assert.assertEquals(1.0, f.apply(10.0), Double.MIN_NORMAL);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter#createForDoubles(java.lang.String, java.lang.String)}.
     */
    @Test
    public final void testCreateForDoublesFT2mm()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        final Function<Double, Double> f = UnitsConverter.createForDoubles("FT", "mm");
        Assert.assertNotNull(f);
        Assert.assertEquals(304.8, f.apply(1.0), 1e-6);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter#createForFloats(java.lang.String, java.lang.String)}.
     */
    @Test
    public final void testCreateForFloats()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        final Function<Float, Float> f = UnitsConverter.createForFloats("mm", "cm");
        Assert.assertNotNull(f);
        // The Float lambda unboxes its input to float and converts at float precision; the
        // MIN_NORMAL delta makes this an exact match on 1f.
        Assert.assertEquals(1f, f.apply(10f), Float.MIN_NORMAL);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter#createForFloats(java.lang.String, java.lang.String)}.
     */
    @Test
    public final void testCreateForFloatsFT2mm()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException,
                Exception
        {
        final Function<Float, Float> f = UnitsConverter.createForFloats("FT", "mm");
        Assert.assertNotNull(f);
        // With a double delta, both floats widen to double; 1e-6 is smaller than the float spacing
        // near 304.8, about 3e-5, so the result must be the float nearest 304.8.
        Assert.assertEquals(304.8f, f.apply(1f), 1e-6);
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#from(java.lang.String)}.
     */
    @Test
    public final void testFromString()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException
        {
        // Only a non-null return is checked; from returns the Builder itself once parsing
        // succeeds, and a parse failure throws one of the declared exceptions and fails the test.
        Assert.assertNotNull(UnitsConverter.builder().from("cm"));
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#from(java.lang.String)}.
     */
    @Test
    public final void testFromStringFT()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException
        {
        // Lower-casing is what lets the upper-case abbreviation parse here.
        Assert.assertNotNull(UnitsConverter.builder().from("FT"));
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#from(ucar.units.Unit)}.
     */
    @Test
    public final void testFromUnit()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException
        {
        // Parsed directly, without the lower-casing the String overload applies, then handed to
        // the Unit overload, which only null-checks and stores it.
        final Unit unit = UnitFormatManager.instance().parse("cm");
        Assert.assertNotNull(UnitsConverter.builder().from(unit));
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#to(java.lang.String)}.
     */
    @Test
    public final void testToString()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException
        {
        // to(String) mirrors from(String): it lower-cases, parses and stores the target unit.
        Assert.assertNotNull(UnitsConverter.builder().to("cm"));
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#to(java.lang.String)}.
     */
    @Test
    public final void testToStringFT()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException
        {
        Assert.assertNotNull(UnitsConverter.builder().to("FT"));
        }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.UnitsConverter.Builder#to(ucar.units.Unit)}.
     */
    @Test
    public final void testToUnit()
            throws NoSuchUnitException,
                UnitParseException,
                SpecificationException,
                UnitDBException,
                PrefixDBException,
                UnitSystemException
        {
        // Same Unit as in testFromUnit, passed to the target side.
        final Unit unit = UnitFormatManager.instance().parse("cm");
        Assert.assertNotNull(UnitsConverter.builder().to(unit));
        }

    }
