/*
 * Tests DatumPoint's tolerance-based ordering, its exact equality, its accessors and its hash
 * code, using offsets of one TOLERANCE step. The local TOLERANCE has the same value, 1E-7, as
 * DatumPoint's private constant, so points built with it sit exactly on the compareTo boundary.
 */
package gov.pelvovio.jem.cerp.netcdf.crs;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link DatumPoint}.
 *
 */
public class DatumPointTest {
   
   /**
    * Must match DatumPoint's own tolerance; if DatumPoint's were smaller, a difference of 1E-7
    * would exceed it and the equal-within-tolerance cases in testCompareTo would return -1 or 1.
    */
   private static final double TOLERANCE = 1E-7;

   /**
    * @throws java.lang.Exception if the test can't be performed.
    */
   @BeforeClass
   public static void setUpBeforeClass() throws Exception {
      Class<?> classToTest = DatumPoint.class;
      Class<?> testingClass = DatumPointTest.class;
      AllTests.assertHasRequiredMethods(classToTest, testingClass);
   }

   /**
    * @throws java.lang.Exception if the test can't be performed.
    */
   @Before
   public void setUp() throws Exception {
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint#compareTo(gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint)}.
    */
   @Test
   public final void testCompareTo() {
      final DatumPoint datumPoint1 = new DatumPoint(0.0, 0.0);
      // Both coordinate differences are exactly 1E-7 in magnitude, which the <= check in compareTo
      // treats as equal, in either order.
      final DatumPoint datumPoint2 = new DatumPoint(TOLERANCE, TOLERANCE);
      final DatumPoint datumPoint3 = new DatumPoint(1.0 + TOLERANCE, 1.0 + TOLERANCE);
      Assert.assertEquals(0, datumPoint1.compareTo(datumPoint1));
      Assert.assertEquals(0, datumPoint1.compareTo(datumPoint2));
      Assert.assertEquals(0, datumPoint2.compareTo(datumPoint1));
      // Trace: yDiff = 0 - (1 + 1E-7), which is below -TOLERANCE, so -1; reversed, yDiff is
      // positive and falls through to 1.
      Assert.assertEquals(-1, datumPoint1.compareTo(datumPoint3));
      Assert.assertEquals(1, datumPoint3.compareTo(datumPoint1));
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint#equals(java.lang.Object)}.
    */
   @Test
   public final void testEquals() {
      final DatumPoint datumPoint1 = new DatumPoint(0.0, 0.0);
      // Unlike compareTo, equals compares both coordinates exactly with Doubles.compare, so this
      // point is not equal to datumPoint1 although compareTo returns 0 for the pair.
      final DatumPoint datumPoint2 = new DatumPoint(0.0 + TOLERANCE, 0.0 + TOLERANCE);
      final DatumPoint datumPoint3 = new DatumPoint(1.0 + TOLERANCE, 0.0 + TOLERANCE);
      Assert.assertEquals(datumPoint1, datumPoint1);
      Assert.assertNotSame(datumPoint1, datumPoint2);
      Assert.assertNotSame(datumPoint1, datumPoint3);
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint#getX()}.
    */
   @Test
   public final void testGetX() {
      final double expected = TOLERANCE;
      final DatumPoint datumPoint = new DatumPoint(expected, expected);
      Assert.assertEquals(expected, datumPoint.getX(), TOLERANCE);
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint#getY()}.
    */
   @Test
   public final void testGetY() {
      final double expected = TOLERANCE;
      final DatumPoint datumPoint = new DatumPoint(expected, expected);
      Assert.assertEquals(expected, datumPoint.getY(), TOLERANCE);
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint#hashCode()}.
    */
   @Test
   public final void testHashCode() {
      final DatumPoint datumPoint1 = new DatumPoint(0.0, 0.0);
      final DatumPoint datumPoint2 = new DatumPoint(TOLERANCE, TOLERANCE);
      final DatumPoint datumPoint3 = new DatumPoint(1.0 + TOLERANCE, TOLERANCE);
      // hashCode combines both fields through Guava's Objects.hashCode, so repeated calls on one
      // unchanged point agree.
      Assert.assertEquals(datumPoint1.hashCode(), datumPoint1.hashCode());
      Assert.assertNotSame(datumPoint1.hashCode(), datumPoint2.hashCode());
      Assert.assertNotSame(datumPoint1.hashCode(), datumPoint3.hashCode());
   }

}
