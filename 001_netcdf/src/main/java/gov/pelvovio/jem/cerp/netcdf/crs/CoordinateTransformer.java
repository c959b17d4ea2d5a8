package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.geotools.factory.BasicFactories;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.operation.DefaultMathTransformFactory;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.geotools.referencing.wkt.UnformattableObjectException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.opengis.util.FactoryException;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.datum.GeodeticDatum;
import org.opengis.referencing.operation.CoordinateOperationFactory;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

/**
 * Transform values from one coordinate reference system to another.
 */
public class CoordinateTransformer {

   private static final Logger log = Logger.getLogger(CoordinateTransformer.class);

   /**
    * Given a projected CRS measured in feet or miles, return the unit value read from its WKT.
    * @param p_CRS The CRS to get the scaling factor from.
    * @param p_DefaultValue The scale value to use if one cannot be read.
    * @return The scaling factor, or defaultValue if one can't be read.
    */
   protected static double getScaleConversion(final SingleCRS p_CRS, final double p_DefaultValue) {
      // Only projected systems have a linear unit to rescale; anything else keeps the default.
      if (!(p_CRS instanceof ProjectedCRS)) {
         return p_DefaultValue;
      }
      final WKTUnitParser parser = new WKTUnitParser();
      String wkt = null;
      try {
         wkt = p_CRS.toWKT();
      } catch (UnformattableObjectException e) {
         Preconditions.checkNotNull(e); // don't rethrow, should be safe to use toString
         wkt = p_CRS.toString();
      }
      // If the key cannot be parsed it stays "m", which is not a conversion candidate, so the
      // default is returned even when a unit value was read.
      String unitKey = "m";
      Double unitScale = p_DefaultValue;
      try {
         unitKey = parser.getUnitKey(wkt);
      } catch (ParseException e) {
         log.warn(String.format("Unable to parse unit key for WKT: %s", wkt), e);
      }
      try {
         unitScale = parser.getUnitValue(wkt);
      } catch (ParseException e) {
         log.warn(String.format("Unable to parse unit value for WKT: %s", wkt), e);
      }

      // A scale is applied only for foot or mile units; metre and other units give the default.
      if (isUnitKeyIsConversionCandidate(unitKey)) {
         return unitScale;
      }
      return p_DefaultValue;
   }

   /**
    * Return true when the key names a foot or mile unit.
    * @param p_Key The unit key, may be null.
    * @return True when the unit should be scaled, false otherwise.
    */
   private static boolean isUnitKeyIsConversionCandidate(final String p_Key) {
      // @formatter:off
      final String key = String.valueOf(p_Key).toLowerCase();
      if (key.contains("foot")
            || key.contains("feet")
            || key.contains("ft")
            || key.contains("mile")) {
         return true;
      }
      return false;
      // @formatter:on
   }

   protected boolean m_DatumShiftAccurate = false;

   protected MathTransform m_Transform = null;

   /**
    * Create a new coordinate transformer used to transform coordinates from one projection to another.
    * 
    * @param p_FromCRS What the coordinate are in before transformation.
    * @param p_ToCRS What to change the coordinates to.
    * @throws OperationNotFoundException Thrown when no specific operation can be found for the provided coordinate systems and
    *         no generalized operation can be created.
    * @throws FactoryException Thrown when a transform can't be created.
    */
   public CoordinateTransformer(final CerpCRS p_FromCRS, final CerpCRS p_ToCRS)
         throws OperationNotFoundException, FactoryException {

      final BasicFactories basicFactories = new BasicFactories(null);
      final CoordinateOperationFactory coordOpFactory = basicFactories.getCoordinateOperationFactory();

      final SingleCRS toCRS = p_ToCRS.getGeotoolsCRS();
      final SingleCRS fromCRS = p_FromCRS.getGeotoolsCRS();

      // Both datums are cast to GeodeticDatum; a CRS with another datum type throws
      // ClassCastException here.
      final GeodeticDatum toDatum = (GeodeticDatum) toCRS.getDatum();
      final GeodeticDatum fromDatum = (GeodeticDatum) fromCRS.getDatum();

      // Exact comparison of semi-major axis, inverse flattening and prime meridian; any
      // difference, however small, takes the coordinate-operation path.
      final boolean epsgDatumTransformSupported = Double
            .compare(toDatum.getEllipsoid().getSemiMajorAxis(), fromDatum.getEllipsoid().getSemiMajorAxis()) == 0
            && Double.compare(toDatum.getEllipsoid().getInverseFlattening(),
                  fromDatum.getEllipsoid().getInverseFlattening()) == 0
            && Double.compare(toDatum.getPrimeMeridian().getGreenwichLongitude(),
                  fromDatum.getPrimeMeridian().getGreenwichLongitude()) == 0;

      // same ellipsoid and prime meridian: the direct transform is treated as accurate.
      if (epsgDatumTransformSupported) {
         // The final true makes the lookup lenient, so it can still succeed when datum shift
         // parameters are missing.
         m_Transform = CRS.findMathTransform(fromCRS, toCRS, true);
         m_DatumShiftAccurate = true;
      } else {
         // try a full coordinate operation, falling back to a lenient transform on failure.
         try {
            m_Transform = coordOpFactory.createOperation(fromCRS, toCRS).getMathTransform();
            m_DatumShiftAccurate = true;
         } catch (Exception e) {
            Preconditions.checkNotNull(e); // don't rethrow
            log.warn("Parameters needed to perform Datum shift not found. Transformation may not be precise!");
            m_Transform = CRS.findMathTransform(fromCRS, toCRS, true);
            m_DatumShiftAccurate = false;
         }
      }

      // @formatter:off
      final Double defaultScale = 1.0;
      // Example: a source unit value of 0.3048 gives a pre-scale of 1 / 0.3048, about 3.2808, on
      // both axes.
      Double unitScale = getScaleConversion(fromCRS, defaultScale);
      // Compared with equals on Double, so only an exact 1.0 skips the scaling.
      if (!unitScale.equals(defaultScale)) {
         // scale by the inverse of the source unit value, applied before the main transform.
         final MathTransform geometryShiftTransform = new AffineTransform2D(
               1.0 / unitScale, 0.0,
               0.0, 1.0 / unitScale,
               0.0, 0.0);
         // The pre-scale goes first in the concatenation, so it acts on the input before the main
         // transform.
         m_Transform = new DefaultMathTransformFactory().createConcatenatedTransform(geometryShiftTransform, m_Transform);
      }
      unitScale = getScaleConversion(toCRS, defaultScale);
      if (!unitScale.equals(defaultScale)) {
         // scale by the target unit value.
         final MathTransform geometryShiftTransform = new AffineTransform2D(
               unitScale, 0.0,
               0.0, unitScale,
               0.0, 0.0);
         // applied AFTER the main transform.
         m_Transform = new DefaultMathTransformFactory().createConcatenatedTransform(m_Transform, geometryShiftTransform);
      }
      // @formatter:on

   }

   @Override
   public boolean equals(Object p_Obj) {
      if (this == p_Obj) {
         return true;
      }
      if (!(p_Obj instanceof CoordinateTransformer)) {
         return false;
      }
      final CoordinateTransformer other = (CoordinateTransformer) p_Obj;
      // Equality and hashing depend only on the final concatenated transform, not on the CRSes or
      // the accuracy flag.
      return Objects.equals(m_Transform, other.m_Transform);
   }

   /**
    * Get the transform used for converting from one coordinate system to the other.
    * @return The coordinate transformation.
    */
   public MathTransform getTransform() {
      return m_Transform;
   }

   @Override
   public int hashCode() {
      return Objects.hash(m_Transform);
   }

   /**
    * Did this transform result in an accurate datum shift?
    * @return True when accurate, false otherwise.
    */
   public boolean isDatumShiftAccurate() {
      return m_DatumShiftAccurate;
   }

   /**
    * Transform a coordinate from one reference to another.
    * @param p_CoordToTransform The coordinate to transform.
    * @return The transformed coordinate.
    * @throws TransformException Thrown if an problem occurs in transforming.
    */
   public Coordinate transform(final Coordinate p_CoordToTransform) throws TransformException {
      // A new Coordinate is filled and returned each time; the input coordinate is not changed.
      final Coordinate toCoord = new Coordinate();
      // @formatter:off
      JTS.transform(
            p_CoordToTransform,
            toCoord,
            m_Transform);
      // @formatter:on
      return toCoord;
   }

   /**
    * Transform a geometry starting using a certain reference system to one using another reference system.
    * @param p_GeomToTransform The geometry to transform.
    * @return The transformed geometry.
    * @throws TransformException Thrown if an issue occurs while transforming.
    */
   public Geometry transform(Geometry p_GeomToTransform) throws TransformException {
      // @formatter:off
      return JTS.transform(
            p_GeomToTransform,
            m_Transform);
      // @formatter:on
   }

}
