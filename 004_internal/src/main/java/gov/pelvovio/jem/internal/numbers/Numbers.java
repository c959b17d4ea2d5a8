package gov.pelvovio.jem.internal.numbers;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;

/**
 * Common operations for dealing with {@link Number}s.
 *
 */
public final class Numbers {

    /**
     * Checks the provided value against the provided upper and lower bounds and returns the appropriate value. If the
     * original value falls at or below the lower bound, then this returns the lower bound. Values at or above the
     * upper bound return the upper bound, otherwise, return the original value as-is.
     *
     * @param <T>
     *            number type
     * @param p_Value
     *            value to check against bounding
     * @param p_Min
     *            lower bounding value
     * @param p_Max
     *            upper bounding value
     * @return original value, or possibly restricted to bounding value
     *
     */
    public static < T extends Number > T bound( final T p_Value, final T p_Min, final T p_Max ) {
        checkArgument( p_Value != null );
        checkArgument( p_Min != null );
        checkArgument( p_Max != null );

        T value = p_Value;

        // Both comparisons are strict, so a value equal to a bound falls through to one of the
        // branches below. It then returns that bound object rather than p_Value.
        final boolean isGT = p_Value.doubleValue( ) > p_Min.doubleValue( );
        final boolean isLT = p_Value.doubleValue( ) < p_Max.doubleValue( );
        if ( isGT && isLT ) {
            // In-between, 'value' initialized to p_Value, so nothing to do.
        } else if ( isLT ) {
            value = p_Min;
        } else {
            value = p_Max;
        }

        return value;
    }


    /**
     * Casts the provided number into the specified class type.
     *
     * @param p_Number
     *            number for casting, cannot be {@code null}
     * @param p_Type
     *            type to cast number to
     * @return provided number as specified type (realization of the provided type most likely)
     *
     */
    public static Number cast( final Number p_Number, final Class <? extends Number> p_Type ) {
        checkArgument( p_Number != null, "Number cannot be null." );

        final Number cast;
        // Primitive and wrapper classes are accepted alike, and both produce the boxed wrapper.
        // Narrowing follows Java's rules, so 300 cast to Byte gives 44 and 2.9 cast to Integer
        // gives 2.
        if ( p_Type.equals( Byte.class ) || p_Type.equals( byte.class ) ) {
            cast = p_Number.byteValue( );
        } else if ( p_Type.equals( Double.class ) || p_Type.equals( double.class ) ) {
            cast = p_Number.doubleValue( );
        } else if ( p_Type.equals( Float.class ) || p_Type.equals( float.class ) ) {
            cast = p_Number.floatValue( );
        } else if ( p_Type.equals( Integer.class ) || p_Type.equals( int.class ) ) {
            cast = p_Number.intValue( );
        } else if ( p_Type.equals( Long.class ) || p_Type.equals( long.class ) ) {
            cast = p_Number.longValue( );
        } else if ( p_Type.equals( Short.class ) || p_Type.equals( short.class ) ) {
            cast = p_Number.shortValue( );
        } else {
            // Unknown number type, simply return it as-is.
            cast = p_Number;
        }

        return cast;
    }


    /**
     * Retrieves the default fill (no data) values for the provided class.
     *
     * @param p_Type
     *            numeric class type
     * @return fill number
     * @throws UnsupportedOperationException
     *             if the class type is not handled
     *
     */
    public static Number fillValueDefault( final Class <? extends Number> p_Type ) {
        checkNotNull( p_Type, "Type required." );
        final Object nofill;
        // Integral types default to their type's MAX_VALUE and floating types default to NaN.
        // isFillValue relies on these same defaults.
        if ( p_Type.equals( Integer.class ) || p_Type.equals( int.class ) ) {
            nofill = Integer.MAX_VALUE;
        } else if ( p_Type.equals( Float.class ) || p_Type.equals( float.class ) ) {
            nofill = Float.NaN;
        } else if ( p_Type.equals( Double.class ) || p_Type.equals( double.class ) ) {
            nofill = Double.NaN;
        } else if ( p_Type.equals( Short.class ) || p_Type.equals( short.class ) ) {
            nofill = Short.MAX_VALUE;
        } else if ( p_Type.equals( Byte.class ) || p_Type.equals( byte.class ) ) {
            nofill = Byte.MAX_VALUE;
        } else if ( p_Type.equals( Long.class ) || p_Type.equals( long.class ) ) {
            nofill = Long.MAX_VALUE;
        } else {
            throw new UnsupportedOperationException( "Type not handled." );
        }

        return ( Number ) nofill;
    }


    /**
     * Retrieves the size in bits of the provided numeric class type. Does not take into account variable sized classes
     * such as big integer implementations.
     *
     * @param p_Type
     *            number class
     * @return size of numeric type in bits or 0 if unknown class
     *
     */
    public static int getSize( final Class <? extends Number> p_Type ) {
        final Class <? extends Number> type = p_Type;

        if ( p_Type == null ) {
            return 0;
        }

        final int size;
        if ( type.equals( Byte.class ) || type.equals( byte.class ) ) {
            size = Byte.SIZE;
        } else if ( type.equals( Double.class ) || type.equals( double.class ) ) {
            size = Double.SIZE;
        } else if ( type.equals( Float.class ) || type.equals( float.class ) ) {
            size = Float.SIZE;
        } else if ( type.equals( Integer.class ) || type.equals( int.class ) ) {
            size = Integer.SIZE;
        } else if ( type.equals( Long.class ) || type.equals( long.class ) ) {
            size = Long.SIZE;
        } else if ( type.equals( Short.class ) || type.equals( short.class ) ) {
            size = Short.SIZE;
        } else {
            size = 0;
        }

        return size;
    }


    /**
     * Retrieves the size in bits of the provided numeric value. Does not take into account variable sized classes
     * such as big integer implementations.
     *
     * @param p_Number
     *            number for size determination
     * @return size of numeric type in bits or 0 if unknown class
     *
     */
    public static int getSize( final Object p_Number ) {
        final int size;
        if ( p_Number instanceof Byte ) {
            size = Byte.SIZE;
        } else if ( p_Number instanceof Double ) {
            size = Double.SIZE;
        } else if ( p_Number instanceof Float ) {
            size = Float.SIZE;
        } else if ( p_Number instanceof Integer ) {
            size = Integer.SIZE;
        } else if ( p_Number instanceof Long ) {
            size = Long.SIZE;
        } else if ( p_Number instanceof Short ) {
            size = Short.SIZE;
        } else {
            size = 0;
        }

        return size;
    }


    /**
     * Tests if the provided value is a fill (no data) or default numeric no data value for the class type of the
     * value.
     *
     * @param p_Number
     *            numeric value
     * @return {@code true} only if the numeric value is {@code null}, the default fill value or the standard fill
     *         value for its type (or NaN or infinite for floating point types), {@code false} otherwise
     *
     * @see #fillValueDefault(Class)
     * @see #isFillValue(Number, Number)
     *
     */
    public static boolean isFillValue( final Number p_Number ) {
        if ( p_Number == null ) {
            return true;
        }

        final boolean fill;
        final Class <? extends Number> type = p_Number.getClass( );
        // Integral types are fill when they equal either the default from fillValueDefault or the
        // extra constant in each branch.
        if ( type.equals( Integer.class ) || type.equals( int.class ) ) {
            final int NC_FILL = -2147483647;
            final int v = p_Number.intValue( );
            fill = fillValueDefault( type ).intValue( ) == v || NC_FILL == v;
        } else if ( type.equals( Float.class ) || type.equals( float.class ) ) {
            final float NC_FILL = 9.96921E36F;
            final float v = p_Number.floatValue( );
            // Floating types never compare against the default: NaN, either infinity and the
            // constant all count as fill. Float.compare is used so that the match is exact.
            fill = Float.isNaN( v ) || Float.isInfinite( v ) || Float.compare( NC_FILL, v ) == 0;
        } else if ( type.equals( Double.class ) || type.equals( double.class ) ) {
            final double NC_FILL = 9.969209968386869E36;
            final double v = p_Number.doubleValue( );
            fill = Double.isNaN( v ) || Double.isInfinite( v ) || Double.compare( NC_FILL, v ) == 0;
        } else if ( type.equals( Short.class ) || type.equals( short.class ) ) {
            final short NC_FILL = -32767;
            final short v = p_Number.shortValue( );
            fill = fillValueDefault( type ).shortValue( ) == v || NC_FILL == v;
        } else if ( type.equals( Byte.class ) || type.equals( byte.class ) ) {
            final byte NC_FILL = -127;
            final byte v = p_Number.byteValue( );
            fill = fillValueDefault( type ).byteValue( ) == v || NC_FILL == v;
        } else if ( type.equals( Long.class ) || type.equals( long.class ) ) {
            final long NC_FILL = -9223372036854775806L;
            final long v = p_Number.longValue( );
            fill = fillValueDefault( type ).longValue( ) == v || NC_FILL == v;
        } else {
            // Only the six standard boxed types are handled. A value of any other Number subclass
            // throws here instead of returning false.
            throw new UnsupportedOperationException( "Type not handled." );
        }

        return fill;
    }


    /**
     * Tests if the provided value is a fill (no data) or default numeric no data value for the class type of the
     * value. If the fill value is provided, it is checked in addition to the default no data values.
     *
     * @param p_Number
     *            numeric value
     * @param p_FillValue
     *            fill value, can be {@code null}
     * @return {@code true} only if the numeric value is equal to the provided fill value, or
     *         {@link #isFillValue(Number)} holds for it, {@code false} otherwise
     *
     */
    public static boolean isFillValue( final Number p_Number, final Number p_FillValue ) {
        // Objects.equal compares by equals, which includes the type, so Integer 0 and Long 0 do
        // not match each other. If they differ, the single-argument check still applies.
        return Objects.equal( p_Number, p_FillValue ) || isFillValue( p_Number );
    }


    /**
     * Determines if the provided number type is a floating point number, i.e. a decimal number.
     *
     * @param p_Number
     *            number to test for floating point-ness
     * @return {@code true} if the number is a floating point number, or {@code false} otherwise
     *
     */
    public static boolean isFloatingPoint( final Number p_Number ) {
        final boolean isFP;
        // Only Float and Double count. Other decimal Number subclasses report false.
        if ( p_Number instanceof Float || p_Number instanceof Double ) {
            isFP = true;
        } else {
            isFP = false;
        }

        return isFP;
    }


    /**
     * Parses the provided {@link String} into a {@link Number} instance of the desired class. This parsing can fail
     * for any number of reasons, such as a non-numeric string with a requested numeric return type.
     *
     * @param p_NumberString
     *            string to parse into a Number type
     * @param p_Type
     *            return type of the parsed number
     * @return number instance of type {@code p_Type} as parsed from the provided string
     * @throws NumberFormatException
     *             if the string could not be parsed into a numeric type
     * @throws IllegalArgumentException
     *             if the provided parsing string was {@code null} or the class type is unknown
     *
     */
    public static Number parse( final String p_NumberString, final Class <? extends Number> p_Type ) throws NumberFormatException {
        checkArgument( p_NumberString != null, "String to parse cannot be null." );

        final Number value;
        // Unlike cast, an unhandled type is rejected here. A null p_Type throws a
        // NullPointerException before this check.
        if ( p_Type.equals( Byte.class ) || p_Type.equals( byte.class ) ) {
            value = Byte.parseByte( p_NumberString );
        } else if ( p_Type.equals( Double.class ) || p_Type.equals( double.class ) ) {
            value = Double.parseDouble( p_NumberString );
        } else if ( p_Type.equals( Float.class ) || p_Type.equals( float.class ) ) {
            value = Float.parseFloat( p_NumberString );
        } else if ( p_Type.equals( Integer.class ) || p_Type.equals( int.class ) ) {
            value = Integer.parseInt( p_NumberString );
        } else if ( p_Type.equals( Long.class ) || p_Type.equals( long.class ) ) {
            value = Long.parseLong( p_NumberString );
        } else if ( p_Type.equals( Short.class ) || p_Type.equals( short.class ) ) {
            value = Short.parseShort( p_NumberString );
        } else {
            throw new IllegalArgumentException( "Unknown class type: " + p_Type.getSimpleName( ) );
        }

        return value;
    }


    /**
     * Prevents instantiation of this pure utility class.
     */
    private Numbers( ) {
        // Pure utility class, prevent instances.
    }

}
