package gov.pelvovio.jem.cerp.netcdf.reader;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import thredds.client.catalog.Access;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.ServiceType;
import thredds.client.catalog.tools.DataFactory;

import ucar.nc2.dataset.NetcdfDataset;

/**
 * Opens a THREDDS catalog dataset. When the factory fails on a dataset whose chosen access is
 * OPeNDAP (or DODS), the fallback function opens it instead.
 */
public class NetcdfReader {

    private final DataFactory m_Factory;

    private final Function<Dataset, NetcdfDataset> m_Fallback;

    public NetcdfReader(DataFactory p_Factory, Function<Dataset, NetcdfDataset> p_Fallback) {
        m_Factory = p_Factory;
        m_Fallback = p_Fallback;
    }

    /**
     * @throws IOException the factory's own exception, when there is no OPeNDAP/DODS access to fall
     *         back on
     */
    public NetcdfDataset openRemote(Dataset p_Dataset) throws IOException {
        try {
            return m_Factory.openDataset(p_Dataset, false, null, null);
        } catch (IOException e) {
            List<Access> accesses = p_Dataset.getAccess();
            if (accesses == null || accesses.isEmpty()) {
                throw e;
            }
            Access access = m_Factory.chooseDatasetAccess(accesses);
            ServiceType type = access == null ? null : access.getService().getType();
            if (type != ServiceType.OPENDAP && type != ServiceType.DODS) {
                throw e;
            }
            return m_Fallback.apply(p_Dataset);
        }
    }
}
