/*
 * Runs the example from start to finish. It writes the file with ExampleWriterUG, prints the
 * file's CDL header, then reads the file back through ExampleReaderUG. The header dataset is
 * closed by try-with-resources before the reader opens the file again.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.example;

import java.io.IOException;

import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.write.CDLWriter;

public class ExampleMainUG {
    public static void main(String[] args) throws Exception {
        String netcdfFile = ExampleConstantsUG.NETCDF_FILE.getAbsolutePath();
        System.out.println("Creating new output file: " + netcdfFile);
        new ExampleWriterUG(true).execute(netcdfFile);

        try (NetcdfDataset netcdfDataset = NetcdfDatasets.openDataset(netcdfFile)) {
            printHeader(netcdfDataset);
        }

        ExampleReaderUG.execute(netcdfFile);
    }

    private static void printHeader(NetcdfDataset netcdfDataset) throws IOException {
        CDLWriter.writeCDL(netcdfDataset, System.out, false);
    }

    private ExampleMainUG() {
    }
}
