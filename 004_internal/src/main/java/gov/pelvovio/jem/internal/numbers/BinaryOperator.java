/*
 * Implements seven two-operand arithmetic operations as enum constants, each supplying
 * IBinaryOperator's apply, format and formatDescriptive. Every apply checks its arguments, looks
 * up the default fill value for the requested type, and picks one of six branches (Integer, Float,
 * Double, Short, Byte, Long), accepting either the wrapper class or its primitive class. Both
 * operands are narrowed to that type, and a fill-valued operand short-circuits to the default fill
 * value before any arithmetic. Any other type ends in UnsupportedOperationException. The constants
 * hold no state, and format and formatDescriptive only build text from the operand names passed
 * in.
 */
package gov.pelvovio.jem.internal.numbers;

import com.google.common.base.Preconditions;

/** Binary operations on {@code Number}s. */
public enum BinaryOperator implements IBinaryOperator {
	/** Add {@code opA} to {@code opB}. */
	ADD {
		// Returns the sum, boxed in the wrapper that matches p_Type, or the default fill value
		// when either operand is a fill value. Integer.class and int.class select the same branch,
		// so callers may pass either one.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			// The type is checked first and fails with NullPointerException. The operand checks
			// use checkArgument, so a null operand raises IllegalArgumentException instead.
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			// Looked up once before the type dispatch, so this call still runs when p_Type turns
			// out to be unsupported and the method ends in the throw below.
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			// Branches are tested in a fixed order and the first match decides. No branch converts
			// the type object itself.
			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				// Narrowing goes through Number's conversion methods, so a Double 2.9 passed with
				// Integer.class becomes 2, and a Long 4294967297 becomes 1 (its low 32 bits).
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				// The fill test looks at the caller's original p_OpA and p_OpB, not at the
				// narrowed copies, so a fill value is judged before conversion. Testing before the
				// sum keeps a fill operand out of the arithmetic.
				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					// Returns the value from Numbers.fillValueDefault for p_Type, not the
					// fill-valued operand itself.
					return fillValueDefault;
				}

				// int addition wraps on overflow with no exception: Integer.MAX_VALUE + 1 yields
				// Integer.MIN_VALUE.
				result = Integer.valueOf(opA.intValue() + opB.intValue());
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The float sum follows IEEE rules: 3.0e38f + 3.0e38f gives positive infinity, and
				// a NaN operand that passed the fill test gives NaN.
				result = Float.valueOf(opA.floatValue() + opB.floatValue());
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Double.valueOf(opA.doubleValue() + opB.doubleValue());
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Both shorts are promoted to int before adding, and the cast keeps the low 16
				// bits: 30000 + 30000 = 60000, which becomes -5536.
				result = Short.valueOf((short) (opA.shortValue() + opB.shortValue()));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Bytes get the same promotion and truncation: 100 + 100 = 200, which becomes -56.
				result = Byte.valueOf((byte) (opA.byteValue() + opB.byteValue()));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// long addition also wraps silently on overflow.
				result = Long.valueOf(opA.longValue() + opB.longValue());
			}
			else {
				// Any other Number subclass, such as BigDecimal or AtomicInteger, lands here after
				// the null checks and the fill-default lookup have already run.
				throw new UnsupportedOperationException("Type not handled.");
			}

			// Every branch that reaches here has set result to the wrapper type chosen by p_Type.
			return result;
		}
		// Puts the operator between the two names, so format("a", "b") gives "a + b".
		// String.format prints a null name as "null".
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			return String.format("%s + %s", p_OpAName, p_OpBName);
		}
		// Word form of the same expression, for example "a plus b", for text meant to be read
		// rather than parsed.
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			return String.format("%s plus %s", p_OpAName, p_OpBName);
		}
	},
	/** Average {@code opA} and {@code opB}. */
	AVG {
		// Uses the same validation, fill handling and type dispatch as ADD, but halves the sum in
		// the requested type.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Integer division by 2 truncates toward zero: (3 + 4) / 2 gives 3, and (-3 + -4)
				// / 2 gives -3, not -4.
				result = Integer.valueOf((opA.intValue() + opB.intValue()) / 2);
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The float and double branches keep the fraction, so 3 and 4 average to 3.5.
				result = Float.valueOf((opA.floatValue() + opB.floatValue()) / 2.0f);
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Double.valueOf((opA.doubleValue() + opB.doubleValue()) / 2.0);
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The sum is formed in int before halving, so two large shorts still average
				// correctly: 30000 and 30000 give 60000 / 2 = 30000, which fits back in a short.
				result = Short.valueOf((short) ((opA.shortValue() + opB.shortValue()) / 2));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Bytes work the same way: 100 and 100 sum to 200 as an int and halve to 100
				// before the cast.
				result = Byte.valueOf((byte) ((opA.byteValue() + opB.byteValue()) / 2));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Halving a long truncates toward zero, just like the int branch.
				result = Long.valueOf((opA.longValue() + opB.longValue()) / 2);
			}
			else {
				throw new UnsupportedOperationException("Type not handled.");
			}

			return result;
		}
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			// Uses function-call style, for example "average(a, b)", like MAX and MIN and unlike
			// the infix operators.
			return String.format("average(%s, %s)", p_OpAName, p_OpBName);
		}
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			// Word form, for example "average of a and b".
			return String.format("average of %s and %s", p_OpAName, p_OpBName);
		}
	},
	/** Divide {@code opA} by {@code opB}. */
	DIV {
		// Divides opA by opB in the requested type. Besides fill operands, a zero divisor also
		// yields the default fill value, so no ArithmeticException escapes the integer branches.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				// The zero test uses the narrowed divisor, so a Double 0.5 passed with
				// Integer.class narrows to 0 and returns the fill default.
				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB)) || opB.intValue() == 0) {
					return fillValueDefault;
				}

				// Integer division truncates toward zero: 7 / 2 is 3 and -7 / 2 is -3.
				// Integer.MIN_VALUE / -1 wraps back to Integer.MIN_VALUE without an exception. The
				// int cast leaves the value unchanged.
				result = Integer.valueOf((int) (opA.intValue() / opB.intValue()));
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				// Float.compare places -0.0f below 0.0f, so only positive zero matches here. A
				// negative-zero divisor goes on to the division and produces an infinity or NaN,
				// and a NaN divisor produces NaN.
				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB)) || (Float.compare(opB.floatValue(), 0.0f) == 0)) {
					return fillValueDefault;
				}

				// A nonzero float division follows IEEE rules, so 1e30f / 1e-30f overflows to
				// positive infinity.
				result = Float.valueOf(opA.floatValue() / opB.floatValue());
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				// Double uses the same comparison rule as the float branch: 0.0 is caught here,
				// -0.0 is not.
				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB)) || (Double.compare(opB.doubleValue(), 0.0) == 0)) {
					return fillValueDefault;
				}

				result = Double.valueOf(opA.doubleValue() / opB.doubleValue());
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB)) || opB.shortValue() == 0) {
					return fillValueDefault;
				}

				// The operands are promoted to int for the division and cast back, so -32768 / -1
				// gives 32768, which the cast turns into -32768.
				result = Short.valueOf((short) (opA.shortValue() / opB.shortValue()));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB)) || opB.byteValue() == 0) {
					return fillValueDefault;
				}

				// Bytes behave the same way: -128 / -1 gives 128 as an int and casts to -128.
				result = Byte.valueOf((byte) (opA.byteValue() / opB.byteValue()));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB)) || opB.longValue() == 0) {
					return fillValueDefault;
				}

				// long division truncates toward zero, like the int branch.
				result = Long.valueOf(opA.longValue() / opB.longValue());
			}
			else {
				throw new UnsupportedOperationException("Type not handled.");
			}

			return result;
		}
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			// The first name is the dividend, matching apply's operand order: "a / b".
			return String.format("%s / %s", p_OpAName, p_OpBName);
		}
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			// Word form, for example "a divided by b".
			return String.format("%s divided by %s", p_OpAName, p_OpBName);
		}
	},
	/** Returns the larger of {@code opA} and {@code opB}. */
	MAX {
		// Returns the larger operand in the requested type, or the fill default when either
		// operand is a fill value.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The strict > picks opA only when it is larger, so a tie returns opB. For integer
				// types the two are equal, so the result is the same.
				result = Integer.valueOf(opA.intValue() > opB.intValue() ? opA.intValue() : opB.intValue());
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Any float comparison involving NaN is false, so max(NaN, 1) returns 1 while
				// max(1, NaN) returns NaN. Likewise 0.0f > -0.0f is false, so max(0.0f, -0.0f)
				// yields -0.0f.
				result = Float.valueOf(opA.floatValue() > opB.floatValue() ? opA.floatValue() : opB.floatValue());
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Double follows the same NaN and signed-zero rules as the float branch.
				result = Double.valueOf(opA.doubleValue() > opB.doubleValue() ? opA.doubleValue() : opB.doubleValue());
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The comparison runs on int-promoted values, and the winner is cast back. The
				// cast cannot change it, since it came from a short.
				result = Short.valueOf((short) (opA.shortValue() > opB.shortValue() ? opA.shortValue() : opB.shortValue()));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Byte.valueOf((byte) (opA.byteValue() > opB.byteValue() ? opA.byteValue() : opB.byteValue()));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// A long comparison needs no cast, and a tie again returns opB.
				result = Long.valueOf(opA.longValue() > opB.longValue() ? opA.longValue() : opB.longValue());
			}
			else {
				throw new UnsupportedOperationException("Type not handled.");
			}

			return result;
		}
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			// Function-call style, for example "max(a, b)".
			return String.format("max(%s, %s)", p_OpAName, p_OpBName);
		}
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			return String.format("max of %s and %s", p_OpAName, p_OpBName);
		}
	},
	/** Returns the smaller of {@code opA} and {@code opB}. */
	MIN {
		// Mirrors MAX with < in place of >, and uses the same validation and fill handling.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The strict < returns opB on a tie, as in MAX.
				result = Integer.valueOf(opA.intValue() < opB.intValue() ? opA.intValue() : opB.intValue());
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// NaN handling mirrors MAX: min(NaN, 1) returns 1 and min(1, NaN) returns NaN.
				// min(-0.0f, 0.0f) returns 0.0f because -0.0f < 0.0f is false.
				result = Float.valueOf(opA.floatValue() < opB.floatValue() ? opA.floatValue() : opB.floatValue());
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Double.valueOf(opA.doubleValue() < opB.doubleValue() ? opA.doubleValue() : opB.doubleValue());
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Promotion and the cast back work as in MAX and cannot alter the chosen short.
				result = Short.valueOf((short) (opA.shortValue() < opB.shortValue() ? opA.shortValue() : opB.shortValue()));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Byte.valueOf((byte) (opA.byteValue() < opB.byteValue() ? opA.byteValue() : opB.byteValue()));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Long.valueOf(opA.longValue() < opB.longValue() ? opA.longValue() : opB.longValue());
			}
			else {
				throw new UnsupportedOperationException("Type not handled.");
			}

			return result;
		}
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			// Function-call style, for example "min(a, b)".
			return String.format("min(%s, %s)", p_OpAName, p_OpBName);
		}
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			return String.format("min of %s and %s", p_OpAName, p_OpBName);
		}
	},
	/** Multiply {@code opA} by {@code opB}. */
	MUL {
		// Multiplies in the requested type after the same validation and fill check as the other
		// constants.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// int multiplication wraps silently: 65536 * 65536 gives 0.
				result = Integer.valueOf(opA.intValue() * opB.intValue());
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// A float product can overflow to infinity, for example 1e20f * 1e20f.
				result = Float.valueOf(opA.floatValue() * opB.floatValue());
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Double.valueOf(opA.doubleValue() * opB.doubleValue());
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The product is computed in int and truncated to 16 bits: 200 * 200 = 40000,
				// which becomes -25536.
				result = Short.valueOf((short) (opA.shortValue() * opB.shortValue()));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// A byte product is truncated the same way: 16 * 16 = 256, which becomes 0.
				result = Byte.valueOf((byte) (opA.byteValue() * opB.byteValue()));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// long multiplication wraps silently on overflow.
				result = Long.valueOf(opA.longValue() * opB.longValue());
			}
			else {
				throw new UnsupportedOperationException("Type not handled.");
			}

			return result;
		}
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			return String.format("%s * %s", p_OpAName, p_OpBName);
		}
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			return String.format("%s times %s", p_OpAName, p_OpBName);
		}
	},
	/** Subtract {@code opB} from {@code opA}. */
	SUB {
		// Subtracts opB from opA. Unlike ADD and MUL, swapping the operands changes the result.
		@Override
		public Number apply(final Number p_OpA, final Number p_OpB, final Class<? extends Number> p_Type) {
			Preconditions.checkNotNull(p_Type, "Type required.");
			Preconditions.checkArgument(p_OpA != null, "Operand A cannot be null.");
			Preconditions.checkArgument(p_OpB != null, "Operand B cannot be null.");

			Number result;
			final Number fillValueDefault = Numbers.fillValueDefault(p_Type);

			if (p_Type.equals(Integer.class) || p_Type.equals(Integer.TYPE)) {
				final Integer opA = Integer.valueOf(p_OpA.intValue());
				final Integer opB = Integer.valueOf(p_OpB.intValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// int subtraction wraps: Integer.MIN_VALUE - 1 yields Integer.MAX_VALUE.
				result = Integer.valueOf(opA.intValue() - opB.intValue());
			}
			else if (p_Type.equals(Float.class) || p_Type.equals(Float.TYPE)) {
				final Float opA = Float.valueOf(p_OpA.floatValue());
				final Float opB = Float.valueOf(p_OpB.floatValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Float subtraction follows IEEE rules: infinity minus infinity gives NaN.
				result = Float.valueOf(opA.floatValue() - opB.floatValue());
			}
			else if (p_Type.equals(Double.class) || p_Type.equals(Double.TYPE)) {
				final Double opA = Double.valueOf(p_OpA.doubleValue());
				final Double opB = Double.valueOf(p_OpB.doubleValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				result = Double.valueOf(opA.doubleValue() - opB.doubleValue());
			}
			else if (p_Type.equals(Short.class) || p_Type.equals(Short.TYPE)) {
				final Short opA = Short.valueOf(p_OpA.shortValue());
				final Short opB = Short.valueOf(p_OpB.shortValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// The difference is computed in int and cast back, so -32768 - 1 = -32769 becomes
				// 32767.
				result = Short.valueOf((short) (opA.shortValue() - opB.shortValue()));
			}
			else if (p_Type.equals(Byte.class) || p_Type.equals(Byte.TYPE)) {
				final Byte opA = Byte.valueOf(p_OpA.byteValue());
				final Byte opB = Byte.valueOf(p_OpB.byteValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// Bytes behave the same way: -128 - 1 = -129 becomes 127.
				result = Byte.valueOf((byte) (opA.byteValue() - opB.byteValue()));
			}
			else if (p_Type.equals(Long.class) || p_Type.equals(Long.TYPE)) {
				final Long opA = Long.valueOf(p_OpA.longValue());
				final Long opB = Long.valueOf(p_OpB.longValue());

				if ((Numbers.isFillValue(p_OpA)) || (Numbers.isFillValue(p_OpB))) {
					return fillValueDefault;
				}

				// long subtraction wraps silently on overflow.
				result = Long.valueOf(opA.longValue() - opB.longValue());
			}
			else {
				throw new UnsupportedOperationException("Type not handled.");
			}

			return result;
		}
		@Override
		public String format(final String p_OpAName, final String p_OpBName) {
			// The first name is the minuend, matching apply: "a - b".
			return String.format("%s - %s", p_OpAName, p_OpBName);
		}
		@Override
		public String formatDescriptive(final String p_OpAName, final String p_OpBName) {
			// Word form, for example "a minus b".
			return String.format("%s minus %s", p_OpAName, p_OpBName);
		}
	};
}
