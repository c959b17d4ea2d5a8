package gov.pelvovio.jem.cerp.netcdf.ug.cell;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.locationtech.jts.geom.Coordinate;

/**
 * <p>
 * Base implementation of a cell for a NetCDF 3 unstructured grid mesh.
 * </p>
 *
 */
public abstract class AbstractCellUG implements CellUG {


   /**
    * Finds the index of a given value in a coordinate list, accounting for whether the values were
    * provided in ascending ({@code p_IsNaturalOrder} = {@code true}) or
    * descending ({@code p_IsNaturalOrder} = {@code false}) order.
    *
    * @param p_Coordinates the coordinate list.
    * @param p_IsNaturalOrder whether the coordinate list is in ascending order.
    * @param p_Value the value to search for in the coordinate list.
    * @return the index of the specified value within the coordinate list.
    */
   private static int search(List<Double> p_Coordinates, boolean p_IsNaturalOrder,
                              double p_Value) {
      int index = 0;

      if (p_IsNaturalOrder) {
         // Collections.binarySearch needs the list sorted in the comparator's order; a descending
         // list searched with natural order returns meaningless indices.
         index = Collections.binarySearch(p_Coordinates, p_Value);
      } else {
         index = Collections.binarySearch(p_Coordinates, p_Value, Collections.reverseOrder());
      }

      // A miss returns -(insertion point) - 1, so this recovers the insertion point: the index of
      // the first value greater (or, when descending, smaller) than the one sought.
      if (index < 0) {
         index = -(index + 1);
      }

      // A value past the last coordinate gives an insertion point equal to size(), which is
      // clamped to the last index. An empty list still ends at -1.
      if (index >= p_Coordinates.size()) {
         index--;
      }

      return index;
   }


   /** Whether the X coordinate list is in ascending order. */
   private final boolean m_XNatural;

   /** Whether the Y coordinate list is in ascending order. */
   private final boolean m_YNatural;

   /** The coordinates for the grid. */
   private final List<Double> m_XCoordinates;

   /** The coordinates for the grid. */
   private final List<Double> m_YCoordinates;


   /**
    * Creates an instance with empty, ascending coordinate lists.
    */
   private AbstractCellUG() {
      m_XNatural = true;
      m_YNatural = true;
      m_XCoordinates = Lists.newArrayList();
      m_YCoordinates = Lists.newArrayList();
   }


   /**
    * Creates a new {@link AbstractCellUG} instance.
    *
    * @param p_XCoordinates the x coordinates.
    * @param p_YCoordinates the y coordinates.
    */
   public AbstractCellUG(List<Double> p_XCoordinates, List<Double> p_YCoordinates) {
      m_XCoordinates = Preconditions.checkNotNull(p_XCoordinates,
                                                  "X coordinates list must be provided.");

      m_YCoordinates = Preconditions.checkNotNull(p_YCoordinates,
                                                  "Y coordinates list must be provided.");

      // Needs at least two coordinates, or get(1) throws IndexOutOfBoundsException. Only the first
      // pair decides the direction, and equal first values count as descending.
      m_XNatural = p_XCoordinates.get(0) < p_XCoordinates.get(1);
      m_YNatural = p_YCoordinates.get(0) < p_YCoordinates.get(1);
   }


   @Override
   public boolean equals(Object p_Obj) {
      if (this == p_Obj) {
         return true;
      }

      if (!(p_Obj instanceof AbstractCellUG)) {
         return false;
      }

      AbstractCellUG other = (AbstractCellUG)p_Obj;

      // Only the coordinate lists take part in equality; the direction flags are derived from them
      // and vertices are ignored, so two cells with different vertices but the same grid are
      // equal.
      if (!(Objects.equals(m_XCoordinates, other.m_XCoordinates) &&
            Objects.equals(m_YCoordinates, other.m_YCoordinates))) {

         return false;
      }

      return true;
   }


   @Override
   public int getXIndex(Coordinate p_Coordinate) {
         int index = search(m_XCoordinates, m_XNatural, p_Coordinate.x);
         return index;
   }


   @Override
   public int getYIndex(Coordinate p_Coordinate) {
      int index = search(m_YCoordinates, m_YNatural, p_Coordinate.y);
      return index;
   }


   @Override
   public int hashCode() {
      // Uses the same fields as equals so that equal cells always hash alike.
      return Objects.hash(m_XCoordinates, m_YCoordinates);
   }

}
