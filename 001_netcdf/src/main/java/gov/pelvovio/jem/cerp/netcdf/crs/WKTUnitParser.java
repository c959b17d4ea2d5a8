package gov.pelvovio.jem.cerp.netcdf.crs;

import java.text.ParseException;
import java.text.ParsePosition;

import org.geotools.referencing.wkt.AbstractParser;
import org.geotools.referencing.wkt.Element;
import org.geotools.referencing.wkt.Symbols;

/**
 * Parse a geotools WKT for a unit key and a unit scale factor.
 */
public final class WKTUnitParser extends AbstractParser {

   /** Serialization version. */
   private static final long serialVersionUID = -5399522382714084074L;

   private static final String UNIT = "UNIT";

   /**
    * Create a parser that uses the default symbols set.
    */
   public WKTUnitParser() {
      super(Symbols.DEFAULT);
   }

   /**
    * Return the name of the first UNIT element in a Well Known Text string. An expected format is
    * <code>UNIT["Metre", 1.00]</code>
    * @param p_WKT The well known text to parse.
    * @return The unit name.
    * @throws ParseException Thrown for any error in parsing the unit.
    */
   public String getUnitKey(final String p_WKT) throws ParseException {
      // getTree parses from position 0, and its top element is taken as the root whose UNIT child
      // is read.
      final Element root = (Element) getTree(p_WKT, new ParsePosition(0)).peek();
      // pullElement takes the first UNIT found at the root level; a missing UNIT throws
      // ParseException.
      final Element unit = root.pullElement(UNIT);
      // The first value in the UNIT element is the name, for example "Metre" in UNIT["Metre",
      // 1.00].
      final String unitKey = unit.pullString(UNIT);
      return unitKey;
   }

   /**
    * Return the value of the first UNIT element in a Well Known Text string. An expected format is
    * <code>UNIT["Metre", 1.00]</code>
    * @param p_WKT The well known text to parse.
    * @return The unit value.
    * @throws ParseException Thrown for any error in parsing the unit value.
    */
   public double getUnitValue(final String p_WKT) throws ParseException {
      final Element root = (Element) getTree(p_WKT, new ParsePosition(0)).peek();
      final Element unit = root.pullElement(UNIT);
      // The numeric value follows the name, for example 1.00 in UNIT["Metre", 1.00]; the caller
      // uses it as the scale factor.
      final double unitValue = unit.pullDouble(UNIT);
      return unitValue;
   }

   /**
    * Not supported; only the unit accessors of this parser are used.
    * @throws ParseException Declared by the parser contract.
    * @throws UnsupportedOperationException Always thrown as this method is not implemented.
    */
   protected Object parse(final Element p_Element) throws ParseException {
      // Only the unit accessors are meant to be called; the general parse entry point always
      // throws.
      throw new UnsupportedOperationException("Not implemented.");
   }

}
