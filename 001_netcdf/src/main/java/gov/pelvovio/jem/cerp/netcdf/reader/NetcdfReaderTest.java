/*
 * Tests how `NetcdfReader.openRemote` uses the direct open and the fallback, with a mocked
 * `DataFactory` and mocked catalog objects. The reader is given the factory and a function from a
 * dataset to a NetcdfDataset. The tests cover three cases: the factory succeeds, the factory fails
 * with no way around it, and the factory fails but an OPENDAP or DODS access exists. JUnit runs
 * the tests in name order.
 */
package gov.pelvovio.jem.cerp.netcdf.reader;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import thredds.client.catalog.Access;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.Service;
import thredds.client.catalog.ServiceType;
import thredds.client.catalog.tools.DataFactory;

import ucar.nc2.dataset.NetcdfDataset;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class NetcdfReaderTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = NetcdfReader.class;
        Class<?> testingClass = NetcdfReaderTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Test
    public final void testOpenRemote() throws IOException {
        Dataset invDataset = mock(Dataset.class);
        DataFactory factory = mock(DataFactory.class);

        NetcdfDataset netcdfDataset = mock(NetcdfDataset.class);
        // The stub matches only these exact arguments. Any other call on the mock returns
        // Mockito's default value.
        when(factory.openDataset(invDataset, false, null, null)).thenReturn(netcdfDataset);

        // The factory and the fallback function both yield the same mock. So this check holds
        // whichever path the reader takes.
        try (NetcdfDataset nc = new NetcdfReader(factory, (p_Dataset) -> netcdfDataset)
                .openRemote(invDataset)) {

            Assert.assertEquals(netcdfDataset, nc);
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail(String.format("Unable to connect to remote dataset: %s", e.getMessage()));
        }
    }

    @Test
    public final void testOpenRemoteFail() throws IOException {
        Dataset invDataset = mock(Dataset.class);
        List<Access> invAccesses = Lists.newArrayList();
        // An empty access list gives the reader no access to fall back on.
        when(invDataset.getAccess()).thenReturn(invAccesses);

        DataFactory factory = mock(DataFactory.class);
        IOException exception = new IOException("Fallback");
        when(factory.openDataset(invDataset, false, null, null)).thenThrow(exception);

        // The fallback yields null here, so the test expects the factory's exception to come out.
        try (NetcdfDataset nc = new NetcdfReader(factory, (p_Dataset) -> null)
                .openRemote(invDataset)) {

            Assert.fail("Failing to throw exceptions.");
        } catch (IOException e) {
            // `IOException` compares by identity, so the very same instance must be rethrown, not
            // wrapped.
            Assert.assertEquals(exception, e);
        }
    }

    @Test
    public final void testOpenRemoteFailover() throws IOException {
        // Each service type gets fresh mocks, so the two rounds cannot affect each other.
        for (ServiceType serviceType : new ServiceType[] {ServiceType.OPENDAP, ServiceType.DODS}) {
            Service service = mock(Service.class);
            when(service.getType()).thenReturn(serviceType);

            Access invAccess = mock(Access.class);
            when(invAccess.getService()).thenReturn(service);

            Dataset invDataset = mock(Dataset.class);
            List<Access> invAccesses = Lists.newArrayList(invAccess);
            when(invDataset.getAccess()).thenReturn(invAccesses);

            DataFactory factory = mock(DataFactory.class);
            when(factory.openDataset(invDataset, false, null, null))
                    .thenThrow(new IOException("Fallback"));
            // The stub matches this exact list instance, which is the same list that `getAccess`
            // returns.
            when(factory.chooseDatasetAccess(invAccesses)).thenReturn(invAccess);

            NetcdfDataset netcdfDataset = mock(NetcdfDataset.class);

            try (NetcdfDataset nc = new NetcdfReader(factory, (p_Dataset) -> netcdfDataset)
                    .openRemote(invDataset)) {

                // The result must be the dataset from the fallback function, because the direct
                // open always throws here.
                Assert.assertEquals(netcdfDataset, nc);
            } catch (IOException e) {
                e.printStackTrace();
                Assert.fail(String.format("Unable to connect to remote dataset: %s", e.getMessage()));
            }
        }
    }

}
