/*
 * Runs the whole raster-to-NetCDF conversion on small GeoTIFFs written into a fresh temporary
 * folder. Entries go into a RasterToNetCDFModel, the model is validated, and a
 * RasterToNetCDFModelProcessor runs it. The output is then reopened with NetcdfFile to check
 * coordinates, values, attributes and the time axis. The cases cover a static raster mixed with a
 * time series, an entry removed before the run, and an output path that names an existing folder.
 */
package gov.pelvovio.jem.dataconverter.util;

import gov.pelvovio.jem.cerp.netcdf.iosp.GridCoverageIOSPTest;
import gov.pelvovio.jem.dataconverter.Application;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.impl.NcEntry;
import gov.pelvovio.jem.dataconverter.models.impl.NcVariable;
import gov.pelvovio.jem.dataconverter.models.impl.RasterToNetCDFModel;

import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * The conversion job as the presenter joins it: entries go into a RasterToNetCDFModel, which is
 * validated and handed to a RasterToNetCDFModelProcessor.
 */
public class RasterToNetCDFModelProcessorTest {

	/**
	 * Milliseconds in one day, so new Date(n * DAY) lies n days after the epoch.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private File m_Dir;

	/**
	 * A float GeoTIFF in EPSG:32617, 30 m cells, top-left corner (500000, 4000000), no data -9999.
	 */
	private File writeGeoTiff(String p_Name, float[][] p_Values) throws Exception {
		// A single float band whose width comes from the first row and whose height is the number
		// of rows.
		WritableRaster raster = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, p_Values[0].length, p_Values.length, 1), null);
		for (int row = 0; row < p_Values.length; row++) {
			raster.setPixels(0, row, p_Values[row].length, 1, p_Values[row]);
		}
		// Rows are written top down, so row 0 lies along the northern edge at y 4000000.
		return GridCoverageIOSPTest.writeGeoTiff(new File(m_Dir, p_Name), raster, 500000, 4000000, 30, 32617, -9999);
	}

	private static INcEntry entry(String p_Variable, String p_Units, Date p_Date, File p_File) {
		NcVariable variable = new NcVariable();
		variable.setName(p_Variable);
		variable.setUnits(p_Units);
		NcEntry entry = new NcEntry();
		entry.setVariable(variable);
		entry.setDate(p_Date);
		entry.setFile(p_File);
		return entry;
	}

	/**
	 * Validation runs before the processor is given the model, the same order as the conversion
	 * job.
	 */
	private static IStatus convert(RasterToNetCDFModel p_Model) throws Exception {
		p_Model.validateModel();
		return new RasterToNetCDFModelProcessor(p_Model).run(new NullProgressMonitor());
	}

	@Before
	public void setUp() throws Exception {
		m_Dir = Files.createTempDirectory("dataconverter").toFile();
		m_Dir.deleteOnExit();
		Application.setProductVersion("1.2.3");
	}

	/**
	 * A static raster and a time series of two rasters give one NetCDF file: cell centres as x/y, the
	 * CRS variable, the values with no data as fill value, min/max, days since the first date.
	 */
	@Test
	public void testConvert() throws Exception {
		// The -9999 in row 1, column 0 is the no-data value and must come back as NaN.
		float[][] elev = { { 1.5f, 2.5f, 3.5f }, { -9999f, 5.5f, 6.5f }, { 7.5f, 8.5f, 9.5f } };
		RasterToNetCDFModel model = new RasterToNetCDFModel();
		model.addVariableEntry(entry("elev", "m", null, writeGeoTiff("elev.tif", elev)));
		// The two rain rasters, dated day 10 and day 13, form a time series; elev has no date and
		// stays static.
		model.addVariableEntry(entry("rain", "mm", new Date(10 * DAY), writeGeoTiff("rain1.tif", new float[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } })));
		model.addVariableEntry(entry("rain", "mm", new Date(13 * DAY), writeGeoTiff("rain2.tif", new float[][] { { 10, 11, 12 }, { 13, 14, 15 }, { 16, 17, -9999 } })));
		model.setOutputPath(new File(m_Dir, "out/converted.nc").getPath());

		Assert.assertTrue(convert(model).isOK());

		try (NetcdfFile nc = NetcdfFile.open(model.getOutputPath())) {
			// Cell centres are the corner plus half a cell: 500000 + 15 = 500015, then steps of 30
			// m.
			Assert.assertArrayEquals(new double[] { 500015, 500045, 500075 }, (double[]) nc.findVariable("x0").read().copyTo1DJavaArray(), 1e-9);
			// y falls from the top edge: 4000000 - 15 = 3999985, then 30 m lower for each row.
			Assert.assertArrayEquals(new double[] { 3999985, 3999955, 3999925 }, (double[]) nc.findVariable("y1").read().copyTo1DJavaArray(), 1e-9);
			Variable elevVar = nc.findVariable("elev");
			Assert.assertEquals("m", elevVar.getUnitsString());
			Assert.assertArrayEquals(new float[] { 1.5f, 2.5f, 3.5f, Float.NaN, 5.5f, 6.5f, 7.5f, 8.5f, 9.5f }, (float[]) elevVar.read().copyTo1DJavaArray(), 0);
			// The minimum is 1.5, not -9999, so no-data cells are left out of min and max.
			Assert.assertEquals(1.5, elevVar.findAttribute("min").getNumericValue().doubleValue(), 0);
			Assert.assertEquals(9.5, elevVar.findAttribute("max").getNumericValue().doubleValue(), 0);
			// grid_mapping names the CRS variable, which must exist in the file.
			Assert.assertNotNull(nc.findVariable(elevVar.findAttribute("grid_mapping").getStringValue()));
			Variable rain = nc.findVariable("rain");
			// Two time steps of 3 × 3 cells each.
			Assert.assertArrayEquals(new int[] { 2, 3, 3 }, rain.getShape());
			Assert.assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, Float.NaN }, (float[]) rain.read().copyTo1DJavaArray(), 0);
			// Days since the first date: day 10 gives 0 and day 13 gives 3.
			Assert.assertArrayEquals(new int[] { 0, 3 }, (int[]) nc.findVariable("t1").read().copyTo1DJavaArray());
			// The version 1.2.3 set in setUp shows here as v1.2.
			Assert.assertEquals("JEM Data Converter v1.2", nc.findGlobalAttribute("comment").getStringValue());
		}
	}

	/**
	 * A deleted entry leaves its variable, so it is neither listed nor converted.
	 */
	@Test
	public void testRemovedEntryIsNotConverted() throws Exception {
		RasterToNetCDFModel model = new RasterToNetCDFModel();
		File file = writeGeoTiff("rain.tif", new float[][] { { 1, 2 } });
		INcEntry removed = entry("rain", "mm", new Date(DAY), file);
		model.addVariableEntry(entry("rain", "mm", new Date(0), file));
		model.addVariableEntry(removed);
		model.addVariableEntry(entry("rain", "mm", new Date(2 * DAY), file));
		// Removing the middle entry leaves only the entries for days 0 and 2.
		model.removeVariableEntry(removed);
		Assert.assertEquals(2, model.getVariable("rain").getEntries().size());
		model.setOutputPath(new File(m_Dir, "removed.nc").getPath());

		Assert.assertTrue(convert(model).isOK());

		try (NetcdfFile nc = NetcdfFile.open(model.getOutputPath())) {
			// The steps are at days 0 and 2, with no step for the removed day 1.
			Assert.assertArrayEquals(new int[] { 0, 2 }, (int[]) nc.findVariable("t").read().copyTo1DJavaArray());
		}
	}

	/**
	 * An existing folder typed as the output file fails the conversion and keeps its files.
	 */
	@Test
	public void testFolderAsOutputIsKept() throws Exception {
		RasterToNetCDFModel model = new RasterToNetCDFModel();
		File raster = writeGeoTiff("elev.tif", new float[][] { { 1, 2 } });
		model.addVariableEntry(entry("elev", "m", null, raster));
		// The output path is the temporary folder itself, which also holds the raster.
		model.setOutputPath(m_Dir.getPath());

		Assert.assertFalse(convert(model).isOK());
		// The failed run must leave the raster inside that folder in place.
		Assert.assertTrue(raster.exists());
	}
}
