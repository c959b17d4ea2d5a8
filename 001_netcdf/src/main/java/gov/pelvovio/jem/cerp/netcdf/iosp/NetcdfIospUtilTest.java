/*
 * Checks the helpers that turn an IOSP into a NetcdfFile and that report the installed providers.
 * One test wraps a real temporary file with a minimal provider, and two tests check the provider
 * list: its size, and whether each entry is also found through `ServiceLoader`.
 */
package gov.pelvovio.jem.cerp.netcdf.iosp;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.io.IOException;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.nc2.iosp.IOServiceProvider;
import ucar.unidata.io.RandomAccessFile;

public class NetcdfIospUtilTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = NetcdfIospUtil.class;
        Class<?> testingClass = NetcdfIospUtilTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    /**
     * Any failure while wrapping the file is turned into an assertion failure rather than an
     * error. Closing `nc` also closes `raf` through the `close` override in `createNetcdfFile`.
     */
    @Test
    public final void testCreateNetcdfFile() {
        // Only the four abstract members are given. The test never reads data, so `readData` can
        // return null.
        AbstractIOServiceProvider iosp = new AbstractIOServiceProvider() {

            @Override
            public String getFileTypeDescription() {
                return "Test";
            }

            @Override
            public String getFileTypeId() {
                return "Test";
            }

            @Override
            public boolean isValidFile(RandomAccessFile p_RandomAccessFile) throws IOException {
                return true;
            }

            @Override
            public Array readData(Variable p_Variable, Section p_Section)
                    throws IOException, InvalidRangeException {
                // NOP
                return null;
            }
        };

        String path = AllTests.getTempFilePath();
        // The file is opened read-only, because the wrapper only needs to report its location.
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            try (NetcdfFile nc = NetcdfIospUtil.createNetcdfFile(iosp, raf)) {
                Assert.assertNotNull(nc);
                // The location comes from `raf.getLocation()`, so it must match the path the file
                // was opened with.
                Assert.assertEquals(path, nc.getLocation());
            } catch (Throwable t) {
                t.printStackTrace();
                Assert.fail(String.format("Unable to create NetCDF file from IOSP %s: %s",
                        path, t.getMessage()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail(String.format("Unable to open file %s: %s",
                    path, e.getMessage()));
        }
    }

    @Test
    public final void testGetServiceProviders() {
        // The count is exact, so adding a provider to `getServiceProviders` means changing this
        // number.
        Assert.assertEquals(1,
                Iterables.size(NetcdfIospUtil.getServiceProviders()));
    }

    @Test
    public final void testGetServiceProvidersInServicesFile() {
        // NetcdfFiles.open registers the providers that META-INF/services names, so the installed
        // ones must be listed there.
        final List<Class<?>> listed = Lists.newArrayList();
        // `provider.type()` gives the class without creating an instance, so the providers'
        // constructors do not run.
        ServiceLoader.load(IOServiceProvider.class).stream().forEach(provider -> listed.add(provider.type()));
        // Passing the discovered list as the message shows what was found when the check fails.
        Assert.assertTrue(listed.toString(), listed.containsAll(NetcdfIospUtil.getServiceProviders()));
    }

}
