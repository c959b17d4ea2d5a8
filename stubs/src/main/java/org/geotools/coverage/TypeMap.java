// Stands in for GeoTools' org.geotools.coverage.TypeMap: the java.awt.image.DataBuffer type that
// holds each SampleDimensionType, and the range of values that type can take.
package org.geotools.coverage;

import java.awt.image.DataBuffer;

import org.apache.sis.measure.NumberRange;
import org.opengis.coverage.SampleDimensionType;

public final class TypeMap {
	public static int getDataBufferType(SampleDimensionType type) {
		switch (type) {
		case UNSIGNED_8BITS:
		case SIGNED_8BITS:
			return DataBuffer.TYPE_BYTE;
		case UNSIGNED_16BITS:
			return DataBuffer.TYPE_USHORT;
		case SIGNED_16BITS:
			return DataBuffer.TYPE_SHORT;
		case UNSIGNED_32BITS:
		case SIGNED_32BITS:
			return DataBuffer.TYPE_INT;
		case REAL_32BITS:
			return DataBuffer.TYPE_FLOAT;
		case REAL_64BITS:
			return DataBuffer.TYPE_DOUBLE;
		default:
			return DataBuffer.TYPE_UNDEFINED;
		}
	}

	/** The finite values the type can hold; the minimum is what callers take as a default no-data value. */
	public static NumberRange<?> getRange(SampleDimensionType type) {
		switch (type) {
		case UNSIGNED_8BITS:
			return NumberRange.create((short) 0, true, (short) 255, true);
		case SIGNED_8BITS:
			return NumberRange.create(Byte.MIN_VALUE, true, Byte.MAX_VALUE, true);
		case UNSIGNED_16BITS:
			return NumberRange.create(0, true, 65535, true);
		case SIGNED_16BITS:
			return NumberRange.create(Short.MIN_VALUE, true, Short.MAX_VALUE, true);
		case UNSIGNED_32BITS:
			return NumberRange.create(0L, true, 0xFFFFFFFFL, true);
		case SIGNED_32BITS:
			return NumberRange.create(Integer.MIN_VALUE, true, Integer.MAX_VALUE, true);
		case REAL_32BITS:
			return NumberRange.create(-Float.MAX_VALUE, true, Float.MAX_VALUE, true);
		default:
			return NumberRange.create(-Double.MAX_VALUE, true, Double.MAX_VALUE, true);
		}
	}

	private TypeMap() {
	}
}
