package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.base.Objects;
import com.google.common.primitives.Doubles;

/**
 * A point with X and Y values, ordered by Y.
 *
 */
public final class DatumPoint implements Comparable<DatumPoint> {
   
   private static final double TOLERANCE = 1E-7;
   
   private final double m_X;
   private final double m_Y;
   
   /**
    * Construct a datum point.
    * @param p_X The X in well known text coordinate reference.
    * @param p_Y The Y in well known text coordinate reference.
    */
   public DatumPoint(final double p_X, final double p_Y) {
      m_X = p_X;
      m_Y = p_Y;
   }
   
   @Override
   public int compareTo(DatumPoint p_Obj) {

      // equal when both axes are within tolerance; otherwise ordered by Y.
      double xDiff = getX() - p_Obj.getX();
      double yDiff = getY() - p_Obj.getY();

      if (Math.abs(xDiff) <= TOLERANCE && Math.abs(yDiff) <= TOLERANCE) {
         return 0;
      } else if (yDiff < -TOLERANCE) {
         return -1;
      }
      return 1;
   }
   
   @Override
   public boolean equals(Object p_Obj) {
      if (this == p_Obj) {
         return true;
      }
      if (!(p_Obj instanceof DatumPoint)) {
         return false;
      }
      final DatumPoint other = (DatumPoint) p_Obj;
      // Equality is exact, with no tolerance: (0, 0) and (1E-7, 1E-7) are unequal here but compare
      // as 0.
      if (Doubles.compare(m_X, other.getX()) == 0 && Doubles.compare(m_Y, other.getY()) == 0) {
         return true;
      }
      return false;
   }
   
   /**
    * Get the 'X' according to the well known text coordinate reference.
    * @return The 'X' value.
    */
   public double getX() {
      return m_X;
   }
   
   /**
    * Get the 'Y' according to the well known text coordinate reference.
    * @return The 'Y' value.
    */
   public double getY() {
      return m_Y;
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(m_X, m_Y);
   }

}
