package gov.pelvovio.jem.cerp.netcdf.iosp;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import ucar.nc2.NetcdfFile;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.nc2.iosp.IOServiceProvider;
import ucar.nc2.util.CancelTask;
import ucar.unidata.io.RandomAccessFile;

/**
 * Providers utility methods for executing IOSPs.
 */
public final class NetcdfIospUtil {

    /**
     * NetcdfFile's constructor taking a provider and an open file is not public, so this subclass
     * exists only to reach it.
     */
    private static class MakeNetcdfFile extends NetcdfFile {

        MakeNetcdfFile(IOServiceProvider p_SPI, RandomAccessFile p_Raf, String p_Location, CancelTask p_CancelTask)
                throws IOException {
            super(p_SPI, p_Raf, p_Location, p_CancelTask);
        }

    }

    /**
     * Creates a NetcdfFile from a specific Service Provider instance and a RandomAccessFile.
     *
     * @param p_SPI a {@link AbstractIOServiceProvider} instance to open the file.
     * @param p_Raf a {@link RandomAccessFile} to the file.
     * @return a {@link NetcdfFile} instance wrapping this file.
     * @throws IOException thrown on I/O error opening file.
     */
    public static NetcdfFile createNetcdfFile(AbstractIOServiceProvider p_SPI,
            RandomAccessFile p_Raf) throws IOException {
        // The location comes from the open file itself, and no cancel task is passed.
        return new MakeNetcdfFile(p_SPI, p_Raf, p_Raf.getLocation(), null) {
            @Override
            public synchronized void close() throws IOException {
                // The provider is closed first, then the file it read from, so the returned object
                // owns the file handle.
                super.close();
                p_Raf.close();
            }
        };
    }

    /**
     * Return a list of the installed service providers.
     *
     * @return a list of the installed service providers.
     */
    public static List<Class<? extends IOServiceProvider>> getServiceProviders() {
        // A new mutable list on each call; callers may change it without affecting later calls.
        List<Class<? extends IOServiceProvider>> iosps = Lists.newArrayList();
        iosps.add(GridCoverageIOSP.class);
        return iosps;
    }

    private NetcdfIospUtil() {
    }

}
