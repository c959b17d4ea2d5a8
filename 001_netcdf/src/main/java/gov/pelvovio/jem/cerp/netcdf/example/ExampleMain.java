/*
 * Runs the examples in order on a single file. It writes the file, prints its header, reads it
 * back and then runs the coordinate round trip. Each step after the write reopens the file by
 * path, so the write must finish first.
 */
package gov.pelvovio.jem.cerp.netcdf.example;

import java.io.IOException;

import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.write.CDLWriter;

/**
 * 
 * Driver class for example code
 *
 */
public class ExampleMain
{
    public static void main(String[] p_Args) throws Exception
    {
        /** File name to write example output to. */
        String outputFile = ExampleConstants.NETCDF_FILE.getAbsolutePath();

        System.out.println("Creating new output file: " + outputFile);
        // Creates or overwrites the file that all later steps read.
        new ExampleWriter(true).execute(outputFile);

        // The dataset is closed after the header is printed, before the reader opens the file
        // again.
        try (NetcdfDataset dataset = NetcdfDatasets.openDataset(outputFile))
        {
            printHeader(dataset);
        }

        ExampleReader.execute(outputFile);

        ExampleCoordinateTransformation.execute(outputFile);
    }

    /**
     * Print header of written file.
     */
    private static void printHeader(NetcdfDataset p_Dataset) throws IOException
    {
         // Prints the file's structure as CDL text to standard output.
         CDLWriter.writeCDL(p_Dataset, System.out, false);
    }

    private ExampleMain() { /* Hidden Constructor */ }
}
