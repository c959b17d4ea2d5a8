package gov.pelvovio.jem.surfacegenerator.app.util;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;
import gov.pelvovio.jem.surfacegenerator.app.Application;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Utility methods for writing NetCDF files.
 */
public class NetCDFWriterUtil {

    /**
     * Add global attributes.
     * @param p_NetcdfFile writer
     */
    public static void addGlobalAttributes(NetcdfWriter p_NetcdfFile) {
        NetcdfVarCreator.addStandardGlobalAttributes(p_NetcdfFile, "JEM Surface Generator",
                Application.getProductVersion(), "JEM");
    }

    /**
     * Utility method to return the number of days between two dates
     * @param p_Start start date
     * @param p_End end date
     * @return number of days between two dates
     */
    public static Integer getDaysSince(Date p_Start, Date p_End) {
        // Both dates are truncated to midnight in the default time zone before counting, so only
        // calendar days matter; 23:59 on one day to 00:01 the next gives 1. Returns a negative
        // count when the end is before the start, and fails on a null date.
        return Days.daysBetween(new DateTime(p_Start.getTime()).withTimeAtStartOfDay(),
                new DateTime(p_End.getTime()).withTimeAtStartOfDay()).getDays();
    }
}
