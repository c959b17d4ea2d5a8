/*
 * Shared metadata strings and length units for CERP NetCDF output.
 */
package gov.pelvovio.jem.cerp.netcdf.constants;

import javax.measure.Unit;
import javax.measure.quantity.Length;

import tec.uom.se.unit.Units;

/**
 * CERP NetCDF constants.
 *
 */
public final class CerpNcConstants
{
    public static final String AUTHOR = "JEM";
    public static final String CERPVERSION = "1.2";
    public static final String CFVERSION = "CF-1.6";
    public static final String INSTITUTION = "USGS";
    /**
     * Derived as the metre scaled by 1000, so 1 kilometre converts to 1000 metres.
     */
    public static final Unit<Length> KILOMETER = Units.METRE.multiply(1000.0);
    public static final Unit<Length> METER = Units.METRE;

    private CerpNcConstants()
    {
    }
}
