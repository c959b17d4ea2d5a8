package gov.pelvovio.jem.cerp.netcdf.util;

import java.util.Objects;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

import ucar.units.ConversionException;
import ucar.units.Converter;
import ucar.units.NoSuchUnitException;
import ucar.units.PrefixDBException;
import ucar.units.SpecificationException;
import ucar.units.Unit;
import ucar.units.UnitDBException;
import ucar.units.UnitFormatManager;
import ucar.units.UnitParseException;
import ucar.units.UnitSystemException;

/**
 * Allows for the creation of objects that can be used to change units.
 */
public final class UnitsConverter
    {

    /**
     * Builds a converter that takes values in the specified "from" unit and returns the value in the "to" unit.
     */
    public static final class Builder
        {
        /**
         * Stays null until from(...) is called. build() rejects a null value.
         */
        private Unit m_From;
        private Unit m_To;

        private Builder()
            {
            }

        /**
         * @return The converter from the "from" unit to the "to" unit
         * @throws Exception
         *             if either unit has not been specified, the units are not compatible or there is an Exception thrown by UCARUnits
         */
        public @NonNull Converter build() throws Exception
            {
            // Both units must be set, in either order, before build(). A missing unit gives a
            // NullPointerException with this message.
            Objects.requireNonNull(m_From, "'From' not specified.");
            Objects.requireNonNull(m_To, "'To' not specified.");
            // Incompatible units fail with IllegalStateException here, before the library's own
            // getConverterTo is tried.
            com.google.common.base.Preconditions.checkState(m_From.isCompatible(m_To), "Units %s and %s are not compatible.", m_From, m_To);
            return m_From.getConverterTo(m_To);
            }

        /**
         * Defines units to be converted from. Converts to lower case before parsing.
         *
         * @param p_From
         *            The units that are to be converted from.
         * @return The Builder
         * @throws NoSuchUnitException
         * @throws UnitParseException
         * @throws SpecificationException
         * @throws UnitDBException
         * @throws PrefixDBException
         * @throws UnitSystemException
         */
        public @NonNull Builder from(final @NonNull String p_From)
                throws NoSuchUnitException,
                    UnitParseException,
                    SpecificationException,
                    UnitDBException,
                    PrefixDBException,
                    UnitSystemException
            {
            Objects.requireNonNull(p_From);
            // Lower-casing lets "FT" parse the same as "ft". A case-sensitive symbol would also be
            // folded, so "Mm" becomes "mm".
            m_From = UnitFormatManager.instance().parse(p_From.toLowerCase());
            return this;
            }

        /**
         * Defines units to be converted from.
         *
         * @param p_From
         *            The units that are to be converted from.
         * @return The Builder
         */
        public @NonNull Builder from(final @NonNull Unit p_From)
            {
            Objects.requireNonNull(p_From);
            // The Unit is stored as given and is not lower-cased or re-parsed.
            m_From = p_From;
            return this;
            }

        /**
         * Defines units to be converted to. Converts to lower case before parsing.
         *
         * @param p_To
         *            The units that are to be converted to.
         * @return The Builder
         * @throws NoSuchUnitException
         * @throws UnitParseException
         * @throws SpecificationException
         * @throws UnitDBException
         * @throws PrefixDBException
         * @throws UnitSystemException
         */
        public @NonNull Builder to(final @NonNull String p_To)
                throws NoSuchUnitException,
                    UnitParseException,
                    SpecificationException,
                    UnitDBException,
                    PrefixDBException,
                    UnitSystemException
            {
            Objects.requireNonNull(p_To);
            // The same lower-casing as from(String) is applied, so a differently cased pair still
            // parses to the same units.
            m_To = UnitFormatManager.instance().parse(p_To.toLowerCase());
            return this;
            }

        /**
         * Defines units to be converted to.
         *
         * @param p_To
         *            The units that are to be converted to.
         * @return The Builder
         */
        public @NonNull Builder to(final @NonNull Unit p_To)
            {
            Objects.requireNonNull(p_To);
            m_To = p_To;
            return this;
            }
        }

    /**
     * Creates a Builder that can be used to create a converter that will take values in the specified "from" unit and returns the value in the "to" unit.
     *
     * @return The Builder
     */
    public static @NonNull Builder builder()
        {
        return new Builder();
        }

    /**
     * Parses both strings in lower case and returns the library converter. Incompatible units
     * throw the checked ConversionException here, while the Builder throws IllegalStateException.
     */
    private static @NonNull Converter createConverter(final @NonNull String p_FromUnits,
            final @NonNull String p_ToUnits)
                    throws NoSuchUnitException,
                        UnitParseException,
                        SpecificationException,
                        UnitDBException,
                        PrefixDBException,
                        UnitSystemException,
                        ConversionException
        {
        Objects.requireNonNull(p_FromUnits);
        Objects.requireNonNull(p_ToUnits);
        final Unit fromUnit = UnitFormatManager.instance().parse(p_FromUnits.toLowerCase());
        final Unit toUnit = UnitFormatManager.instance().parse(p_ToUnits.toLowerCase());
        if (!fromUnit.isCompatible(toUnit))
            {
            // Thrown before getConverterTo, so the caller sees this checked exception type for
            // incompatible units.
            throw new ConversionException(fromUnit, toUnit);
            }
        final String message = String.format("Unable to create a converter from %s to %s.", p_FromUnits, p_ToUnits);
        // A null converter from the library is turned into a NullPointerException that names both
        // unit strings.
        final Converter converter = Objects.requireNonNull(fromUnit.getConverterTo(toUnit), message);
        return converter;
        }

    /**
     * Converts units from {@code p_FromUnits} to {@code p_ToUnits} using UCARUnits to create a {@link Function} representing the units conversion.
     *
     * @param p_FromUnits
     *            the starting units
     * @param p_ToUnits
     *            the ending units
     * @return {@code Function<Double, Double>} that takes as its sole argument a {@code Double} representing the value to be converted and returns {@code Double}
     *         representing the converted value
     * @throws NoSuchUnitException
     * @throws UnitParseException
     * @throws SpecificationException
     * @throws UnitDBException
     * @throws PrefixDBException
     * @throws UnitSystemException
     * @throws ConversionException
     */
    public static @NonNull Function<Double, Double> createForDoubles(final @NonNull String p_FromUnits,
            final @NonNull String p_ToUnits)
                    throws NoSuchUnitException,
                        UnitParseException,
                        SpecificationException,
                        UnitDBException,
                        PrefixDBException,
                        UnitSystemException,
                        ConversionException
        {
        Objects.requireNonNull(p_FromUnits);
        Objects.requireNonNull(p_ToUnits);
        // Same strings ignoring case give the identity function. This skips parsing, so an unknown
        // unit such as "xyz" to "XYZ" does not throw.
        if (p_FromUnits.equalsIgnoreCase(p_ToUnits))
            {
            return x -> x;
            }
        final Converter converter = createConverter(p_FromUnits, p_ToUnits);
        // Boxed input is unboxed, so a null argument to the returned function throws
        // NullPointerException.
        return x -> converter.convert(x);
        }

    /**
     * Converts units from {@code p_FromUnits} to {@code p_ToUnits} using UCARUnits to create a {@link Function} representing the units conversion.
     *
     * @param p_FromUnits
     *            the starting units
     * @param p_ToUnits
     *            the ending units
     * @return {@code Function<Float, Float>} that takes as its sole argument a {@code Float} representing the value to be converted and returns {@code Float}
     *         representing the converted value
     * @throws NoSuchUnitException
     * @throws UnitParseException
     * @throws SpecificationException
     * @throws UnitDBException
     * @throws PrefixDBException
     * @throws UnitSystemException
     * @throws ConversionException
     */
    public static @NonNull Function<Float, Float> createForFloats(final @NonNull String p_FromUnits,
            final @NonNull String p_ToUnits)
                    throws NoSuchUnitException,
                        UnitParseException,
                        SpecificationException,
                        UnitDBException,
                        PrefixDBException,
                        UnitSystemException,
                        ConversionException
        {
        Objects.requireNonNull(p_FromUnits);
        Objects.requireNonNull(p_ToUnits);
        if (p_FromUnits.equalsIgnoreCase(p_ToUnits))
            {
            return x -> x;
            }
        final Converter converter = createConverter(p_FromUnits, p_ToUnits);
        // Takes the float overload. For example, 1f from "FT" to "mm" gives about 304.8f, within
        // float precision.
        return x -> converter.convert(x.floatValue());
        }

    private UnitsConverter()
        {
        }

    }
