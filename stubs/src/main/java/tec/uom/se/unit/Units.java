// Stands in for tec.uom.se.unit.Units of uom-se (served only for unit-api 1, which Apache SIS and
// geoapi 3.0.2 cannot share): the metre, as Apache SIS's unit, so that SIS understands it.
package tec.uom.se.unit;

import javax.measure.Unit;
import javax.measure.quantity.Length;

public final class Units {

	public static final Unit<Length> METRE = org.apache.sis.measure.Units.METRE;

	private Units() {
	}
}
