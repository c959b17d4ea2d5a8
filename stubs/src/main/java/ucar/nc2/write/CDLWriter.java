// Stands in for ucar.nc2.write.CDLWriter of netCDF-Java 5.x, which is not served: hands on to
// NetcdfFile.writeCDL of netCDF-Java 4.5.5.
package ucar.nc2.write;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import ucar.nc2.NetcdfFile;

public final class CDLWriter {

	private CDLWriter() {
	}

	/** Writes the CDL header of the file; strict gives names valid for ncgen. */
	public static void writeCDL(NetcdfFile ncfile, Writer out, boolean strict) {
		PrintWriter pw = new PrintWriter(out);
		ncfile.writeCDL(pw, strict);
		pw.flush();
	}

	public static void writeCDL(NetcdfFile ncfile, OutputStream out, boolean strict) {
		ncfile.writeCDL(out, strict);
	}
}
