/*
 * String names for length units, with feet, foot and ft, and mile and miles, as spellings of the
 * same unit.
 */
package gov.pelvovio.jem.cerp.netcdf.constants;

/**
 * Units of length utilities.
 *
 */
public final class LengthDefs
{
    public static final String FEET = "feet";
    public static final String FOOT = "foot";
    public static final String FT = "ft";
    public static final String METER = "m";
    public static final String MILE = "mile";
    public static final String MILES = "miles";

    private LengthDefs()
    {
    }

}
