/*
 * Supplies the shapefile I/O service provider class as a new mutable one-element list, built fresh
 * on each call so callers may add to it.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.collect.Lists;

import java.util.List;

import ucar.nc2.iosp.IOServiceProvider;

@SuppressWarnings("javadoc")
public final class NetcdfUGIospUtil {
    public static List<Class<? extends IOServiceProvider>> getServiceProviders() {
        List<Class<? extends IOServiceProvider>> iosps = Lists.newArrayList();
        iosps.add(ShapefileIOSP.class);

        return iosps;
    }

    private NetcdfUGIospUtil() {}
}
