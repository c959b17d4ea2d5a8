/*
 * Stateless helpers: min/max and fill-value replacement over 2-D Number grids, time-step to
 * Calendar field mapping, SWT date to UTC Date, whole-day differences, per-type default fill
 * values, GeoTools parameters to a name/text map, and quiet closing of a NetCDF writer.
 */
package gov.pelvovio.jem.dataconverter.util;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.DateTime;
import org.geotools.parameter.FloatParameter;
import org.geotools.parameter.Parameter;
import org.joda.time.Days;
import org.opengis.parameter.GeneralParameterDescriptor;
import org.opengis.parameter.GeneralParameterValue;

import ucar.ma2.MAMath;

@SuppressWarnings("MagicNumber")
public final class Util
{

    /**
     * A non-null p_MinMax is updated in place and returned, so several grids can be accumulated
     * into one result. Fill cells are matched with equals, so the boxed types must agree: an
     * Integer 0 fill never skips a Double 0.0, while a Double NaN fill does skip NaN cells.
     */
    public static MAMath.MinMax calculateMinMax(Number[][] p_Values, Number p_FillValue, MAMath.MinMax p_MinMax)
    {
        // The sentinels start inverted, so a grid holding only fill values returns min
        // Double.MAX_VALUE and max -Double.MAX_VALUE.
        MAMath.MinMax minMax = p_MinMax == null ? new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE) : p_MinMax;

        for (Number[] p_Value : p_Values)
            for (int x = 0; x < p_Values[0].length; x++) {
                Number value = p_Value[x];
                if (!value.equals(p_FillValue)) {
                    if (value.doubleValue() < minMax.min)
                        minMax.min = value.doubleValue();

                    if (value.doubleValue() > minMax.max)
                        minMax.max = value.doubleValue();
                }
            }

        return minMax;
    }

    /**
     * Any exception from close is logged and swallowed, and a null writer is ignored.
     */
    public static void close(NetcdfWriter p_NC)
    {
        try {
            if (p_NC != null)
                p_NC.close();
        }
        catch (Exception e) {
            Logger.getLogger(Util.class).error("Unable to close nc file.", e);
        }
    }

    public static int getCalendarField(NetcdfVarCreator.NcTimeStep p_TimeStep)
    {
        switch (p_TimeStep)
        {
            case days:
                return Calendar.DAY_OF_YEAR;
            case hours:
                return Calendar.HOUR_OF_DAY;
            case minutes:
                return Calendar.MINUTE;
            case months:
                return Calendar.MONTH;
            case seconds:
                return Calendar.SECOND;
            case years:
                return Calendar.YEAR;
        }
        // Reached for any time step not listed above.
        return -1;
    }

    /**
     * Gives midnight UTC of the picker's day; SWT DateTime and Calendar both count months from
     * zero, so the month passes through unchanged.
     */
    public static Date getDate(DateTime p_DateTime)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(p_DateTime.getYear(), p_DateTime.getMonth(), p_DateTime.getDay(), 0, 0, 0);
        // The six-field set leaves milliseconds as they were, so they are cleared here to get an
        // exact midnight.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Integer getDaysSince(Date p_Start, Date p_End)
    {
        // Both instants are cut to the start of their day first, so 23:00 to 01:00 the next day
        // counts as 1, and an end before the start gives a negative count.
        return Days.daysBetween(
                new org.joda.time.DateTime(p_Start.getTime()).withTimeAtStartOfDay(),
                new org.joda.time.DateTime(p_End.getTime()).withTimeAtStartOfDay()
        ).getDays();
    }

    /**
     * A null sample yields NaN; otherwise the NetCDF data type matching the sample's runtime class
     * supplies the default.
     */
    public static Number getFillValueDefault(Number p_SampleNumber)
    {
        return p_SampleNumber == null
                ? Double.NaN
                : NetcdfVarCreator.NcDataType.fromClassType(p_SampleNumber.getClass()).fillValueDefault();
    }

    /**
     * Parameter is tested before FloatParameter, and other kinds of value are skipped. A null
     * array gives an empty map, and two parameters with the same name make build throw
     * IllegalArgumentException.
     */
    public static ImmutableMap<String, String> mapOf(GeneralParameterValue[] p_Parameters)
    {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        if (p_Parameters == null) {
            return builder.build();
        }

        for (GeneralParameterValue parameter : p_Parameters)
        {
            if (parameter instanceof Parameter) {
                Parameter<?> param = (Parameter<?>) parameter;
                GeneralParameterDescriptor descriptor = parameter.getDescriptor();
                String paramName = String.valueOf(descriptor.getName());
                builder.put(paramName, String.valueOf((Object) param.getValue()));
            } else if (parameter instanceof FloatParameter) {
                FloatParameter param = (FloatParameter) parameter;
                GeneralParameterDescriptor descriptor = parameter.getDescriptor();
                String paramName = String.valueOf(descriptor.getName());
                builder.put(paramName, String.valueOf(param.getValue()));
            }
        }
        return builder.build();
    }

    /**
     * Replaces cells in place using equals, so the same boxed-type rule as in calculateMinMax
     * applies.
     */
    public static void replaceFillValues(Number[][] p_Values, Number p_SrcFillValue, Number p_DestFillValue)
    {
        for (int y = 0; y < p_Values.length; y++)
            for (int x = 0; x < p_Values[0].length; x++)
                if (p_Values[y][x].equals(p_SrcFillValue))
                    p_Values[y][x] = p_DestFillValue;
    }
}
