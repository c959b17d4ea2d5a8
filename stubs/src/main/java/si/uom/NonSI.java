// Stands in for si.uom.NonSI of si-units (whose unit-api 1 builds Apache SIS cannot share, and whose
// unit-api 2 build brings another unit implementation): the degree, as Apache SIS's unit.
package si.uom;

import javax.measure.Unit;
import javax.measure.quantity.Angle;

public final class NonSI {

	public static final Unit<Angle> DEGREE_ANGLE = org.apache.sis.measure.Units.DEGREE;

	private NonSI() {
	}
}
