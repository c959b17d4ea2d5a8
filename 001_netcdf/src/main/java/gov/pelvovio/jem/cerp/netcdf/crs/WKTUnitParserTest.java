/*
 * Checks WKTUnitParser on one projected CRS in US survey feet whose GEOGCS nests its own degree
 * UNIT. The tests show that the parser picks the outer, projection-level UNIT rather than the
 * first UNIT in the text. getUnitKey must give that unit's name, and getUnitValue must give its
 * factor exactly. A WKT with no UNIT at all must raise ParseException.
 */
package gov.pelvovio.jem.cerp.netcdf.crs;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.text.ParseException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link WKTUnitParser}.
 */
public class WKTUnitParserTest {

   /** A projected CRS in US survey feet; its GEOGCS holds a nested angular UNIT. */
   private static final String WKT_FEET = "PROJCS[\"NAD83 / California Albers (ftUS)\","
         + "GEOGCS[\"NAD83\",DATUM[\"North_American_Datum_1983\",SPHEROID[\"GRS 1980\",6378137,298.257222101]],"
         + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],"
         + "PROJECTION[\"Albers_Conic_Equal_Area\"],PARAMETER[\"standard_parallel_1\",34],"
         + "UNIT[\"US survey foot\",0.3048006096012192],AXIS[\"Easting\",EAST],AXIS[\"Northing\",NORTH]]";

   @BeforeClass
   public static void setUpBeforeClass() throws Exception {
      AllTests.assertHasRequiredMethods(WKTUnitParser.class, WKTUnitParserTest.class);
   }

   @Test
   public final void testGetUnitKey() throws ParseException {
      // The projection's own UNIT is read, not the degree inside GEOGCS.
      Assert.assertEquals("US survey foot", new WKTUnitParser().getUnitKey(WKT_FEET));
   }

   @Test
   public final void testGetUnitValue() throws ParseException {
      // A delta of 0.0 demands the exact double written in the WKT, so any rounding while parsing
      // the number fails the test.
      Assert.assertEquals(0.3048006096012192, new WKTUnitParser().getUnitValue(WKT_FEET), 0.0);
      try {
         // The text holds a GEOGCS, DATUM and SPHEROID but no UNIT anywhere, so there is nothing
         // to fall back on.
         new WKTUnitParser().getUnitValue("GEOGCS[\"no unit\",DATUM[\"D\",SPHEROID[\"S\",6378137,298.257]]]");
         // Reached only when the call above returned without throwing.
         Assert.fail("A WKT without UNIT must not parse.");
      } catch (final ParseException e) {
         // expected
      }
   }
}
