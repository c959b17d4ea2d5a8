package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

import org.geotools.referencing.wkt.UnformattableObjectException;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.cs.EllipsoidalCS;

/**
 * A coordinate reference system used by Cerp with extensions including an EPSG code.
 *
 */
public final class CerpCRS {
   
   private final String m_EpsgCode;
   private final SingleCRS m_GeotoolsCRS;
   private final String m_WKT;
   
   /**
    * Construct a CRS.
    * @param p_GeotoolsCRS The geotools CRS to wrap.
    * @param p_EpsgCode EPSG code (if known) associated with the CRS.
    */
   public CerpCRS(final SingleCRS p_GeotoolsCRS, final Optional<String> p_EpsgCode) {
      m_GeotoolsCRS = Preconditions.checkNotNull(p_GeotoolsCRS);
      // An absent code is stored as null, so getEpsgCode returns null rather than an empty
      // Optional. A null Optional itself throws here.
      m_EpsgCode = p_EpsgCode.orElse(null);
      String wkt = null;
      try {
         wkt = m_GeotoolsCRS.toWKT();
      } catch (UnformattableObjectException e) {
         // Formatting can fail for objects that have no WKT form; toString is used as the fallback
         // text, so m_WKT is never left null by this path.
         Preconditions.checkNotNull(e); // don't rethrow, should be safe to use toString
         wkt = m_GeotoolsCRS.toString();
      }
      m_WKT = wkt;
   }
   
   @Override
   public boolean equals(Object p_Obj) {
      if (this == p_Obj) {
         return true;
      }
      if (!(p_Obj instanceof CerpCRS)) {
         return false;
      }
      final CerpCRS other = (CerpCRS) p_Obj;
      // Equality rests only on the WKT text, so two wrappers of different CRS objects with the
      // same WKT are equal whatever their EPSG codes.
      return Objects.equals(m_WKT, other.m_WKT);
   }
   
   /**
    * Get the EPSG coordinate reference system code, if one is associated with this coordinate
    * reference system.
    * @return The associated EPSG code or null.
    */
   public String getEpsgCode() {
      return m_EpsgCode;
   }
   
   /**
    * Gets the wrapped geotools CRS.
    * @return The geotools CRS.
    */
   public SingleCRS getGeotoolsCRS() {
      return m_GeotoolsCRS;
   }

   @Override
   public int hashCode() {
      // Must hash the same field that equals compares, to keep equal instances in the same hash
      // bucket.
      return Objects.hash(m_WKT);
   }
   
   /**
    * True when the coordinate system units are in lat / long, false otherwise.
    * @return True when lat / long, false otherwise.
    */
   public boolean isLatLong() {
      // Only an ellipsoidal coordinate system counts as lat / long; a null coordinate system gives
      // false.
      if (m_GeotoolsCRS.getCoordinateSystem() instanceof EllipsoidalCS) {
         return true;
      }
      return false;
   }
   
   @Override
   public String toString() {
      return m_WKT;
   }
   
}
