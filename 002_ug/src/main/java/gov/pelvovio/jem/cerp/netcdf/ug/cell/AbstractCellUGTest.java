/*
 * Exercises the index lookup, equality and hashing of AbstractCellUG through an anonymous subclass
 * whose vertices are null, since none of the tested methods read them. Before each test, setUp
 * rebuilds a sorted set of evenly spaced values from 0 to 1, two probes outside that range, and
 * the expected first, last and middle indices. Each test copies that set into a list and uses it
 * for both axes. The reversed tests pass the same list in descending order, so the constructor's
 * comparison of the first two elements selects the reverse comparator for the binary search.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.cell;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.util.List;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

/**
 * <p>
 * Tests {@link AbstractCellUG}.
 * </p>
 *
 */
public class AbstractCellUGTest {


   /**
    * Creates a concrete instance of {@link CellUG}.
    *
    * @return the new cell.
    */
   private static AbstractCellUG create(List<Double> p_Xs, List<Double> p_Ys) {
      // The lists must hold at least two values, because the constructor compares elements 0 and 1
      // to decide the sort direction and would fail on a shorter list.
      return new AbstractCellUG(p_Xs, p_Ys) {
         @Override
         public Iterable<Coordinate> getVertices() {
            // Returning null is enough here because equals, hashCode and the index lookups never
            // call getVertices.
            return null;
         }
      };
   }


   /** The maximum cell value. */
   private Double m_Max;

   /** A value 10 increments above the maximum value. */
   private double m_AboveMax;

   /** The minimum cell value. */
   private Double m_Min;

   /** A value 10 increments below the minimum value. */
   private double m_BelowMin;

   /** The step between reference values. */
   private Double m_Increment;

   /** The zero-based index of the center cell along the X-axis. */
   private int m_MidIndex;

   /** The zero-based index of the maximum cell along the X-axis */
   private int m_MaxIndex;

   /** The zero-based index of the minimum cell along the X-axis */
   private int m_MinIndex;

   /** The expected cell values. */
   private SortedSet<Double> m_Values;


   @BeforeClass
   public static void setUpBeforeClass() throws Exception {
      Class<?> classToTest = AbstractCellUG.class;
      Class<?> testingClass = AbstractCellUGTest.class;

      _TestAll.assertHasRequiredMethods(classToTest, testingClass);
   }


   @Before
   public void setUp() throws Exception {
      m_Min = 0D;
      m_Max = 1D;
      m_Increment = (m_Max - m_Min) / 100;
      // A TreeSet keeps the values ascending and drops duplicates, which the binary search over
      // the copied list depends on.
      m_Values = Sets.newTreeSet();
      // With min 0 and max 1 the step is 0.01, so the probes are -0.1 and 1.1, ten steps outside
      // each end.
      m_BelowMin = m_Min - (10 * m_Increment);
      m_AboveMax = m_Max + (10 * m_Increment);

      // The values are built by repeated addition, so floating-point rounding decides whether a
      // value near 1 is included; the indices below therefore come from the set's actual size, not
      // from a fixed count.
      for (double start = m_Min; start <= m_Max; start += m_Increment) {
         m_Values.add(start);
      }

      m_MinIndex = 0;
      m_MaxIndex = m_Values.size() - 1;
      // The middle index is half the span rounded up; for example, a span of 99 gives 50.
      m_MidIndex = (int)Math.ceil((m_MaxIndex - m_MinIndex) / 2D);
   }


   @Test
   public final void testEquals() {
      List<Double> values = Lists.newArrayList(m_Values);
      List<Double> reverseValues = Lists.reverse(values);

      // Equality compares only the two coordinate lists, so cells built from the same lists, or
      // from separate copies with equal contents, must be equal.
      Assert.assertEquals(create(values, values), create(values, values));
      Assert.assertEquals(create(Lists.newArrayList(values), Lists.newArrayList(values)),
                   create(Lists.newArrayList(values), Lists.newArrayList(values)));
      Assert.assertEquals(create(reverseValues, reverseValues), create(reverseValues, reverseValues));
      // The descending X list differs element by element from the ascending one, so these cells
      // must be unequal.
      Assert.assertNotEquals(create(reverseValues, values), create(values, values));
   }


   @Test
   public final void testGetXIndex() {
      List<Double> values = Lists.newArrayList(m_Values);
      AbstractCellUG x = create(values, values);

      // Y is NaN because getXIndex reads only the x ordinate. Exact matches return their own
      // index. The probe below the range gets insertion point 0, and the probe above gets
      // insertion point equal to the size, which search pulls back to the last index.
      Assert.assertEquals(m_MinIndex, x.getXIndex(new Coordinate(m_Min, Double.NaN)));
      Assert.assertEquals(m_MaxIndex, x.getXIndex(new Coordinate(m_Max, Double.NaN)));
      Assert.assertEquals(m_MinIndex, x.getXIndex(new Coordinate(m_BelowMin, Double.NaN)));
      Assert.assertEquals(m_MaxIndex, x.getXIndex(new Coordinate(m_AboveMax, Double.NaN)));
      Assert.assertEquals(m_MidIndex,
                   x.getXIndex(new Coordinate(m_Min + (m_Increment * (m_Values.size() / 2D)),
                                               Double.NaN)));
   }


   @Test
   public final void testGetXIndexReversed() {
      List<Double> values = Lists.newArrayList(m_Values);
      values = Lists.reverse(values);
      AbstractCellUG x = create(values, values);

      // In descending order the minimum sits at the last position, so the expected indices swap.
      // The below-range probe lands past the end and is moved back to the last index, while the
      // above-range probe lands at 0.
      Assert.assertEquals(m_MaxIndex, x.getXIndex(new Coordinate(m_Min, Double.NaN)));
      Assert.assertEquals(m_MinIndex, x.getXIndex(new Coordinate(m_Max, Double.NaN)));
      Assert.assertEquals(m_MaxIndex, x.getXIndex(new Coordinate(m_BelowMin, Double.NaN)));
      Assert.assertEquals(m_MinIndex, x.getXIndex(new Coordinate(m_AboveMax, Double.NaN)));
      Assert.assertEquals(m_MidIndex,
                   x.getXIndex(new Coordinate(m_Min + (m_Increment * (m_Values.size() / 2D)),
                               Double.NaN)));
   }


   @Test
   public final void testGetYIndex() {
      List<Double> values = Lists.newArrayList(m_Values);
      AbstractCellUG y = create(values, values);

      // X is NaN because getYIndex reads only the y ordinate; the expectations match the X test.
      Assert.assertEquals(m_MinIndex, y.getYIndex(new Coordinate(Double.NaN, m_Min)));
      Assert.assertEquals(m_MaxIndex, y.getYIndex(new Coordinate(Double.NaN, m_Max)));
      Assert.assertEquals(m_MinIndex, y.getYIndex(new Coordinate(Double.NaN, m_BelowMin)));
      Assert.assertEquals(m_MaxIndex, y.getYIndex(new Coordinate(Double.NaN, m_AboveMax)));
      Assert.assertEquals(m_MidIndex,
                   y.getYIndex(new Coordinate(Double.NaN,
                                              m_Min + (m_Increment * (m_Values.size() / 2D)))));
   }


   @Test
   public final void testGetYIndexReversed() {
      List<Double> values = Lists.newArrayList(m_Values);
      values = Lists.reverse(values);
      AbstractCellUG y = create(values, values);

      // These are the same swapped expectations as the reversed X test, applied to the y ordinate.
      Assert.assertEquals(m_MaxIndex, y.getYIndex(new Coordinate(Double.NaN, m_Min)));
      Assert.assertEquals(m_MinIndex, y.getYIndex(new Coordinate(Double.NaN, m_Max)));
      Assert.assertEquals(m_MaxIndex, y.getYIndex(new Coordinate(Double.NaN, m_BelowMin)));
      Assert.assertEquals(m_MinIndex, y.getYIndex(new Coordinate(Double.NaN, m_AboveMax)));
      Assert.assertEquals(m_MidIndex,
                   y.getYIndex(new Coordinate(Double.NaN,
                                               m_Min + (m_Increment * (m_Values.size() / 2D)))));
   }


   @Test
   public final void testHashCode() {
      List<Double> values = Lists.newArrayList(m_Values);
      List<Double> reverseValues = Lists.reverse(values);

      // hashCode is computed from the same two lists that equals compares, so equal cells give
      // equal hashes; the last assertion expects the descending X list to change the hash.
      Assert.assertEquals(create(values, values).hashCode(), create(values, values).hashCode());
      Assert.assertEquals(create(Lists.newArrayList(values), Lists.newArrayList(values)).hashCode(),
                   create(Lists.newArrayList(values), Lists.newArrayList(values)).hashCode());
      Assert.assertEquals(create(reverseValues, reverseValues).hashCode(),
                   create(reverseValues, reverseValues).hashCode());
      Assert.assertNotEquals(create(reverseValues, values).hashCode(), create(values, values).hashCode());
   }

}
