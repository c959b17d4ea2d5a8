/*
 * Checks the provider list and the services registration. One test pins getServiceProviders to
 * exactly one class; another asks ServiceLoader which IOServiceProvider types the classpath
 * registers and requires both the shapefile and time-series text providers among them.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.nc2.iosp.IOServiceProvider;

/**
 * Performs integration tests on all public and private methods in
 * {@link NetcdfUGIospUtil}.
 */
public class NetcdfUGIospUtilTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = NetcdfUGIospUtil.class;
        Class<?> testingClass = NetcdfUGIospUtilTest.class;
        _TestAll.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Test
    public final void testGetServiceProviders() {
        // Adding a provider to getServiceProviders means raising this count.
        Assert.assertEquals(1, Iterables.size(NetcdfUGIospUtil.getServiceProviders()));
    }

    @Test
    public final void testServicesFile() {
        // NetcdfFiles.open registers the providers that META-INF/services names
        List<Class<?>> listed = Lists.newArrayList();
        // Provider.type() yields each registered class without instantiating it, so provider
        // constructors are never run here.
        ServiceLoader.load(IOServiceProvider.class).stream().forEach(provider -> listed.add(provider.type()));
        // containsAll lets other providers be registered too; on failure the message shows the
        // full list found.
        Assert.assertTrue(listed.toString(), listed.containsAll(Arrays.asList(ShapefileIOSP.class, TimeSeriesTextIOSP.class)));
    }
}
