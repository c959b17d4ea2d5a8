package gov.pelvovio.jem.internal.numbers;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Range;

import java.text.DecimalFormat;

/**
 * Utility functions for dealing with instances of decimal formats.
 *
 */
public final class DecimalFormats {

    /**
     * Enumeration of possible pattern formats.
     */
    public enum TrailingZeroes {
        /**
         * Hidden zeroes (optional digit placement).
         */
        HIDDEN( "#" ),
        /**
         * Shown zeroes (required digit placement).
         */
        SHOWN( "0" );

        /**
         * Pattern to use when formatting numbers.
         */
        private final String m_Pattern;


        /**
         * {@link TrailingZeroes} enumeration constructor.
         *
         * @param p_Pattern
         *            pattern to use when formatting numbers
         */
        private TrailingZeroes( final String p_Pattern ) {
            // Each constant supplies the per-digit symbol appended after the decimal point; "#"
            // drops trailing zeroes and "0" keeps them.
            this.m_Pattern = checkNotNull( p_Pattern, "Pattern cannot be null." );
        }


        /**
         * @return pattern used to format numbers
         */
        public String getPattern( ) {
            return m_Pattern;
        }
    }

    /**
     * Separator between number groupings, i.e. x,xxx,xxx,xxx versus xxxxxxxxxx.
     */
    public enum Separator {
        /**
         * Separate numbers with a comma after each group of three digits.
         */
        COMMA( "," ),
        /**
         * Don't separate numbers into groupings.
         */
        NONE( "" );

        /**
         * Separator string.
         */
        private final String m_Separator;


        /**
         * {@link Separator} enumeration constructor.
         *
         * @param p_String
         *            separator string
         */
        private Separator( final String p_String ) {
            // NONE maps to an empty string, so the pattern built from it has no grouping symbol at
            // all.
            m_Separator = checkNotNull( p_String, "Separator cannot be null." );
        }


        /**
         * @return string used to separate number groupings, i.e. x,xxx,xxx,xxx
         */
        public String getSeparator( ) {
            return m_Separator;
        }
    }


    /**
     * Calculates the number of fraction digits required to allow decimal formats to represent the range or resolution
     * of values between a maximum and minimum value range. Decimal format ranges mainly take into account the number of
     * trailing digits (.#) it is able to represent.
     *
     * @param p_Range
     *            value range or resolution
     * @param p_MaxDigits
     *            maximum number of fraction digits
     * @return {@code int}, number of fraction digits required to format a range of the provided number of values,
     *         absolute values only
     */
    public static int calculateNumFractionDigits( final Double p_Range, final int p_MaxDigits ) {
        // Finds the smallest power whose step 10^-power is no larger than the range. For a range
        // of 0.05 and a maximum of 5: 1 > 0.05 gives 1, 0.1 > 0.05 gives 2, 0.01 is not greater
        // than 0.05, so the result is 2.
        int power = 0;
        // The cap is checked after the comparison, so a range of zero or below runs until power
        // exceeds p_MaxDigits and returns p_MaxDigits + 1. A null range throws when it is unboxed.
        while ( Math.pow( 10, -power ) > p_Range && power <= p_MaxDigits ) {
            power += 1;
        }

        return power;
    }


    /**
     * Calculates the number of fraction digits required to allow decimal formats to represent the range or resolution
     * of values between a maximum and minimum value range. Decimal format ranges mainly take into account the number of
     * trailing digits (.#) it is able to represent.
     *
     * @param p_Range
     *            value range
     * @param p_MaxDigits
     *            maximum number of fraction digits
     * @return {@code int}, number of fraction digits required to format a range of the provided number of values,
     *         absolute values only
     */
    public static int calculateNumFractionDigits( final Range <Double> p_Range, final int p_MaxDigits ) {
        // Only the width of the range matters, not where it lies. [10.0, 10.5] gives 0.5, which
        // gives 1 fraction digit.
        final double range = p_Range.upperEndpoint( ).doubleValue( ) - p_Range.lowerEndpoint( ).doubleValue( );
        return calculateNumFractionDigits( range, p_MaxDigits );
    }


    /**
     * Create a simple {@link DecimalFormat} with no separator or trailing zeros.
     *
     * @param p_TrailingDigits
     *            number of fractional (trailing) digits to format
     * @return Decimal format
     *
     */
    public static DecimalFormat createDecimalFormat( final int p_TrailingDigits ) {
        return createDecimalFormat( p_TrailingDigits, Separator.NONE, TrailingZeroes.HIDDEN );
    }


    /**
     * Creates a decimal format with the specified separator and trailing digits.
     *
     * @param p_TrailingDigits
     *            number of fractional (trailing) digits to display
     * @param p_Separator
     *            number separator
     * @param p_ZeroesType
     *            shown or hidden trailing zeroes
     * @return decimal format with separator and trailing digits
     */
    public static DecimalFormat createDecimalFormat( final int p_TrailingDigits, final Separator p_Separator, final TrailingZeroes p_ZeroesType ) {
        checkNotNull( p_Separator, "%s %s", "Separator", "argument cannot be null." );
        checkNotNull( p_ZeroesType, "%s %s", "Trailing zeroes", "argument cannot be null." );

        // With 2 digits, COMMA and SHOWN the pattern is "#,##0.00". With 0 digits no decimal point
        // is added, so the pattern is "#,##0" and fractions are rounded away.
        final StringBuilder formatString = new StringBuilder( String.format( "#%s##0%s", p_Separator.getSeparator( ), p_TrailingDigits == 0 ? "" : "." ) );
        // Appends one symbol per fraction digit. A negative count appends nothing, but the decimal
        // point is still added.
        for ( int i = 0; i < p_TrailingDigits; i++ ) {
            formatString.append( p_ZeroesType.getPattern( ) );
        }
        return new DecimalFormat( formatString.toString( ) );
    }


    /**
     * Private constructor to prevent instances of this utility class.
     */
    private DecimalFormats( ) {
        // Prevent instances of pure utility class
    }

}
