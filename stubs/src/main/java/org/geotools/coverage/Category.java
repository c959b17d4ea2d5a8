// Stands in for GeoTools' org.geotools.coverage.Category: a named range of sample values of one band,
// e.g. the values that mean "no data".
package org.geotools.coverage;

import org.apache.sis.measure.NumberRange;
import org.apache.sis.util.SimpleInternationalString;
import org.opengis.util.InternationalString;

public class Category {
	/** The category of the no-data values; readers name theirs the same. */
	public static final Category NODATA = new Category("No data", NumberRange.create((byte) 0, true, (byte) 0, true));

	private final InternationalString name;
	private final NumberRange<?> range;

	public Category(CharSequence name, NumberRange<?> range) {
		this.name = new SimpleInternationalString(name.toString());
		this.range = range;
	}

	public InternationalString getName() {
		return name;
	}

	public NumberRange<?> getRange() {
		return range;
	}
}
