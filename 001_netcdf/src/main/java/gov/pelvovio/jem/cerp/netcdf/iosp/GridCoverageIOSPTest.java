/*
 * Tests the GridCoverage I/O service provider, which opens raster files such as GeoTIFF as NetCDF
 * files with CF-style metadata. Each test registers the provider in setUp. Files are then opened
 * either through NetcdfFiles.open, which picks the provider, or through GridCoverageIOSP.open with
 * a map of hints; hints can also be given as system properties keyed by each Hint's toString.
 * setProperty writes such a property and records the hint in a class-wide set, tearDown clears
 * every hint property after each test, and tearDownAfterClass fails, when GDAL is required, if any
 * Hint was never set that way. assertGeneralMetadata holds the metadata checks shared by several
 * tests, and writeGeoTiff builds a small GeoTIFF on the fly so reads can be checked against known
 * cell values.
 */
package gov.pelvovio.jem.cerp.netcdf.iosp;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Doubles;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.iosp.GridCoverageIOSP.Hint;
import gov.pelvovio.jem.cerp.netcdf.util.GDALBootstrapTest;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.CERPGlobalAttrs;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.unidata.io.RandomAccessFile;

/**
 * JUnit runs the test methods in ascending name order, so the sequence of tests is the same on
 * every run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GridCoverageIOSPTest {
    /**
     * Every Hint passed through setProperty during the class run. It is created in
     * setUpBeforeClass, so setProperty must not run before that, and tearDownAfterClass reads it
     * to require that each Hint was set.
     */
    private static Set<Hint> s_HintsTested;

    /**
     * Directory holding the test rasters, fetched anew from AllTests in each setUp.
     */
    private String m_DataDir;
    /**
     * Stub provider whose isValidFile returns true and whose readData returns null; its only use
     * is as the provider handed to NetcdfIospUtil.createNetcdfFile in
     * testOpenRandomAccessFileNetcdfFileCancelTask.
     */
    private AbstractIOServiceProvider m_EmptyIosp;
    /**
     * Absolute path of the main GeoTIFF fixture used by the single-file tests.
     */
    private String m_GTFile1;

    /**
     * Test standard metadata for all NetcdfFiles.
     *
     * @param p_NetcdfFile
     *            NetcdfFile to test.
     */
    static void assertGeneralMetadata(final NetcdfFile p_NetcdfFile) {
        // The location is the path the file was opened from. It must exist on disk, and its base
        // name without extension is also the expected data variable name.
        final String location = p_NetcdfFile.getLocation();
        Assert.assertEquals(String.format("File does not exist: %s", location), true, new File(location).exists());

        // CF Convention metadata.
        Attribute attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.CFCONVENTION.getName());
        Assert.assertNotNull(attr);
        Assert.assertEquals(String.format("%s", "CF-1.6"),
                attr.getStringValue());

        // Cerp Convention metadata.
        attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.CERPCONVENTION.getName());
        Assert.assertNotNull(attr);
        Assert.assertEquals(String.format("%s", "1.2"),
                attr.getStringValue());

        // History...
        attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.HISTORY.getName());
        Assert.assertNotNull(attr);
        // History only has to mention creation; the rest of its text is not fixed.
        Assert.assertTrue(attr.getStringValue().contains("Created"));

        // Source...
        attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.SOURCE.getName());
        Assert.assertNotNull(attr);
        // Source must start with the library's package name; anything after that is not checked.
        Assert.assertTrue(attr.getStringValue().startsWith("gov.pelvovio.jem.cerp.netcdf"));

        // Comment...
        attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.COMMENT.getName());
        Assert.assertNotNull(attr);
        Assert.assertFalse(attr.getStringValue().isEmpty());

        // Institution
        attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.INSTITUTION.getName());
        Assert.assertNotNull(attr);
        Assert.assertEquals("USGS", attr.getStringValue());

        // Author
        attr = p_NetcdfFile.findGlobalAttribute(CERPGlobalAttrs.AUTHOR.getName());
        Assert.assertNotNull(attr);
        Assert.assertEquals("JEM", attr.getStringValue());

        // Data Var
        final String dataVarName = Files.getNameWithoutExtension(location);
        final Variable dataVariable = p_NetcdfFile.findVariable(dataVarName);
        Assert.assertNotNull(dataVariable);

        // Only the presence of these attributes is checked, not their values.
        Assert.assertNotNull(dataVariable.findAttribute("long_name"));
        Assert.assertNotNull(dataVariable.findAttribute("coordinates"));
        Assert.assertNotNull(dataVariable.findAttribute("units"));
        Assert.assertNotNull(dataVariable.findAttribute("_FillValue"));
        Assert.assertNotNull(dataVariable.findAttribute("esri_pe_string"));
        Assert.assertNotNull(dataVariable.findAttribute("grid_mapping"));

        final CerpCRS cerpCRS;
        // The catch branch returns after Assert.fail because the compiler cannot see that fail
        // always throws, and the final cerpCRS must be definitely assigned before it is used.
        try {
            cerpCRS = CerpCRSFactory.getCerpCRS(p_NetcdfFile, dataVarName);
        } catch (final Exception e) {
            final String message = String.format("Unable to find CRS for file: %s", location);
            e.printStackTrace();
            Assert.fail(message);
            return;
        }

        Assert.assertNotNull(cerpCRS);
        // Any CRS that is not lat/long counts as projected. That choice selects the expected axis
        // strings below: GeoX/GeoY and projection_x_coordinate for projected files, Lon/Lat and
        // longitude/latitude otherwise.
        final boolean isProjected = !cerpCRS.isLatLong();

        // _x_
        final Variable xVariable = NetcdfVarReader.getXVariable(p_NetcdfFile, dataVarName);
        Assert.assertNotNull(xVariable);
        attr = xVariable.findAttribute("units");
        Assert.assertNotNull(attr);
        attr = xVariable.findAttribute("long_name");
        Assert.assertNotNull(attr);
        Assert.assertEquals(isProjected ? "x coordinate of projection" : "longitude", attr.getStringValue());
        attr = xVariable.findAttribute("_CoordinateAxisType");
        Assert.assertNotNull(attr);
        Assert.assertEquals(isProjected ? "GeoX" : "Lon", attr.getStringValue());
        attr = xVariable.findAttribute("standard_name");
        Assert.assertNotNull(attr);
        Assert.assertEquals(isProjected ? "projection_x_coordinate" : "longitude", attr.getStringValue());

        // _y_
        final Variable yVariable = NetcdfVarReader.getYVariable(p_NetcdfFile, dataVarName);
        Assert.assertNotNull(yVariable);
        // Unlike x, the y axis must also be of type double and be a coordinate variable.
        Assert.assertEquals(DataType.DOUBLE, yVariable.getDataType());
        Assert.assertEquals(true, yVariable.isCoordinateVariable());
        attr = yVariable.findAttribute("units");
        Assert.assertNotNull(attr);
        attr = yVariable.findAttribute("long_name");
        Assert.assertNotNull(attr);
        Assert.assertEquals(isProjected ? "y coordinate of projection" : "latitude", attr.getStringValue());
        attr = yVariable.findAttribute("_CoordinateAxisType");
        Assert.assertNotNull(attr);
        Assert.assertEquals(isProjected ? "GeoY" : "Lat", attr.getStringValue());
        attr = yVariable.findAttribute("standard_name");
        Assert.assertNotNull(attr);
        Assert.assertEquals(isProjected ? "projection_y_coordinate" : "latitude", attr.getStringValue());
    }

    /**
     * Creates a {@link FileFilter} to filter data files.
     *
     * @param p_AcceptValidFiles
     *            If true, return true only for "valid files"<br />
     *            If false, reject files with a valid extension<br />
     * @return the file filter
     */
    private static FileFilter createFileFilter(final boolean p_AcceptValidFiles) {
        // The extension list is filled only when GDAL is required. Otherwise it stays empty, the
        // filter accepts no file, and every loop over the listed files runs zero times.
        final List<String> validExtensions = Lists.newArrayList();
        if (GDALBootstrapTest.REQUIRE_GDAL) {
            validExtensions.addAll(Arrays.asList("tiff", "tif", "img", "asc"));
        }

        final FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(final File p_File) {
                final String name = p_File.getName();

                for (final String extension : validExtensions) {
                    // Each extension is compared as a case-sensitive suffix of the file name, and
                    // the first match in list order decides.
                    final boolean validExt = name.endsWith(extension);
                    if (validExt) {
                        // When accepting, an ASCII grid also sets the CRS hint as a side effect of
                        // listing. That system property then applies to every later open in the
                        // same test until tearDown clears it, and it marks CRS as tested.
                        if (p_AcceptValidFiles) {
                            // If the file has an extension and we're accepting
                            // valid files, return
                            // the result of the extension check.
                            if (extension.equals("asc")) {
                                // Need to pass CRS value for ASCII files
                                setProperty(Hint.CRS, "32615");
                            }
                            return validExt;
                        } else {
                            return !validExt;
                        }
                    }
                }

                return false;
            }
        };

        return filter;
    }

    /**
     * Writes a one-band raster as a GeoTIFF: ModelPixelScale and ModelTiepoint place cell (0, 0)'s top-left
     * corner at (x0, y0), the GeoKeys give the projected EPSG code, and GDAL's GDAL_NODATA tag the
     * no-data value.
     */
    public static File writeGeoTiff(final File p_File, final WritableRaster p_Raster, final double p_X0, final double p_Y0,
            final double p_CellSize, final int p_Epsg, final int p_NoData) throws IOException {
        // The color model is single-band gray with no alpha and takes its transfer type from the
        // raster's buffer, so the image has whatever type the raster holds (bytes in the test
        // below).
        final BufferedImage image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                false, false, Transparency.OPAQUE, p_Raster.getDataBuffer().getDataType()), p_Raster, false, null);

        final GeoTIFFTagSet geoTags = GeoTIFFTagSet.getInstance();
        // The directory is given both the baseline and the GeoTIFF tag sets so it can hold the
        // GeoTIFF fields added next. The GeoKey directory stores p_Epsg as one unsigned 16-bit
        // value, so only codes up to 65535 fit.
        final TIFFDirectory dir = new TIFFDirectory(new TIFFTagSet[] { BaselineTIFFTagSet.getInstance(), geoTags }, null);
        // The pixel scale is the cell size in x and in y, with 0 for z.
        dir.addTIFFField(new TIFFField(geoTags.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE), TIFFTag.TIFF_DOUBLE, 3,
                new double[] { p_CellSize, p_CellSize, 0 }));
        // The tie point maps raster point (0, 0, 0) to model point (x0, y0, 0). With the scale
        // above, the test below expects cell centres at x0 + (col + 0.5) * size and y0 - (row +
        // 0.5) * size; for example, 500000 and 30 give x values 500015 and 500045.
        dir.addTIFFField(new TIFFField(geoTags.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT), TIFFTag.TIFF_DOUBLE, 6,
                new double[] { 0, 0, 0, p_X0, p_Y0, 0 }));
        // GeoKey directory: version 1.1.0 with 2 keys; GTModelType (1024) projected, ProjectedCSType (3072)
        dir.addTIFFField(new TIFFField(geoTags.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY), TIFFTag.TIFF_SHORT, 12,
                new char[] { 1, 1, 0, 2, 1024, 0, 1, 1, 3072, 0, 1, (char) p_Epsg }));
        // GDAL_NODATA is the private tag 42113 and holds the no-data value as text, so a new
        // TIFFTag is built for it with ASCII as its only allowed type and a count of one string.
        dir.addTIFFField(new TIFFField(new TIFFTag("GDAL_NODATA", 42113, 1 << TIFFTag.TIFF_ASCII), TIFFTag.TIFF_ASCII,
                1, new String[] { String.valueOf(p_NoData) }));

        // Uses the first writer registered for the tiff format; next() throws if no such writer is
        // registered.
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        // Try-with-resources closes the stream, and the finally block disposes the writer, so both
        // are released even when write throws. The directory's fields go out as the image
        // metadata.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(p_File)) {
            writer.setOutput(out);
            writer.write(new IIOImage(image, null, dir.getAsMetadata()));
        } finally {
            writer.dispose();
        }
        return p_File;
    }

    /**
     * Stores the hint as a system property keyed by the Hint's toString, which is how tests that
     * open through NetcdfFiles.open supply hints. It also records the hint for the completeness
     * check in tearDownAfterClass.
     */
    private static void setProperty(final Hint p_Key, final String p_Value) {
        System.setProperty(p_Key.toString(), p_Value);
        s_HintsTested.add(p_Key);
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        final Class<?> classToTest = GridCoverageIOSP.class;
        final Class<?> testingClass = GridCoverageIOSPTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);

        // Sets up basic log4j console logging for the run.
        BasicConfigurator.configure();
        // Created here, before any test can call setProperty.
        s_HintsTested = Sets.newHashSet();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        // The completeness check applies only when GDAL is required, because otherwise no file
        // passes the filter and the loops that set hints never run.
        if (GDALBootstrapTest.REQUIRE_GDAL) {
            // Make certain we've tested all of the current hints
            for (final Hint hint : Hint.values()) {
                // Hints given only through the map passed to GridCoverageIOSP.open are not
                // recorded, so each Hint must be set through setProperty somewhere in this class.
                Assert.assertTrue(new StringBuilder("Missing test for hint: ").append(hint).toString(),
                        s_HintsTested.contains(hint));
            }
        }
    }

    /**
     * Opens the main fixture through the registered provider, runs the shared metadata checks,
     * times a full read of the data variable and checks the sum of its diagonal cells. It returns
     * the read time in milliseconds.
     */
    private long assertDataAndGetReadTime() {
        long readTime = 0;

        try (NetcdfFile nc = NetcdfFiles.open(m_GTFile1)) {
            assertGeneralMetadata(nc);
            final String dataVarName = Files.getNameWithoutExtension(nc.getLocation());
            final Variable dataVariable = nc.findVariable(dataVarName);

            // Only the read() call is timed; opening the file and checking metadata fall outside
            // the measurement.
            final long startTime = System.currentTimeMillis();
            final Array data = dataVariable.read();
            final long endTime = System.currentTimeMillis();
            readTime = endTime - startTime;

            // maxDim is one less than the smaller of the first two dimensions, so the loop stops
            // before the last diagonal cell. For a 3 by 4 grid it sums (0,0) and (1,1) only.
            // set(i, i) passes two indices, so the data is taken to be rank 2.
            final int maxDim = Math.min(data.getShape()[0], data.getShape()[1]) - 1;
            final double expectedSum = -665990.00;
            double actualSum = 0;
            for (int i = 0; i < maxDim; i++) {
                final double val = data.getDouble(data.getIndex().set(i, i));
                actualSum += val;
            }

            // A delta of Double.MIN_NORMAL makes this an essentially exact comparison of the sum.
            Assert.assertEquals(expectedSum, actualSum, Double.MIN_NORMAL);
        } catch (final IOException e) {
            final String message = String.format("Unable to get file type description for %s", m_GTFile1);
            e.printStackTrace();
            Assert.fail(message);
        }

        return readTime;
    }

    @Before
    public void setUp() throws Exception {
        // Registered before every test so that NetcdfFiles.open chooses this provider for the
        // raster fixtures.
        NetcdfFiles.registerIOProvider(GridCoverageIOSP.class);
        m_DataDir = AllTests.getDataDirectory();

        m_GTFile1 = new File(m_DataDir, "PFLCC_Scen_C_2060_r2_rec.tif").getAbsolutePath();
        m_EmptyIosp = new AbstractIOServiceProvider() {
            @Override
            public String getFileTypeDescription() {
                return "Test";
            }

            @Override
            public String getFileTypeId() {
                return "Test";
            }

            @Override
            public boolean isValidFile(final RandomAccessFile p_RandomAccessFile) throws IOException {
                return true;
            }

            @Override
            public Array readData(final Variable p_Variable, final Section p_Section)
                    throws IOException, InvalidRangeException {
                return null;
            }

        };
    }

    @After
    public void tearDown() {
        // Clears every hint property after each test, so hints set by one test do not change how
        // later tests open files. This includes the CRS hint set while listing files.
        for (final Hint hint : Hint.values()) {
            System.clearProperty(hint.toString());
        }
    }

    @Test
    public final void testClose() throws IOException {
        // Make a copy of the test file next to it so we can be certain of its deletion.
        final File refFile = new File(m_GTFile1);
        // The copy sits in the fixture's directory. Its temp-file name has the prefix
        // GridCoverageIOSPTest and the fixture's name as suffix, so it keeps the .tif extension;
        // deleteOnExit still removes it if the delete below fails.
        final File inputFile = File.createTempFile(getClass().getSimpleName(), refFile.getName(), refFile.getParentFile());
        inputFile.deleteOnExit();
        Files.copy(refFile, inputFile);

        try (NetcdfFile nc = NetcdfFiles.open(inputFile.getAbsolutePath())) {
            // Closing explicitly and then deleting checks that close releases the file. The
            // try-with-resources closes it a second time afterwards.
            nc.close();
            Assert.assertTrue("Unable to delete.", inputFile.delete());
        } catch (final IOException e) {
            final String message = String.format("Unable to close file: %s", inputFile);
            e.printStackTrace();
            Assert.fail(message);
        }
    }

    @Test
    public final void testGetFileTypeDescription() {
        try (final NetcdfFile nc = NetcdfFiles.open(m_GTFile1)) {
            // The provider must report this fixed description for any file it opens.
            Assert.assertEquals("GridCoverage", nc.getFileTypeDescription());
        } catch (final IOException e) {
            final String message = String.format("Unable to get file type description for %s", m_GTFile1);
            e.printStackTrace();
            Assert.fail(message);
        }
    }

    @Test
    public final void testGetFileTypeId() {
        try (NetcdfFile nc = NetcdfFiles.open(m_GTFile1)) {
            // The type id is expected to be the provider's fully qualified class name.
            Assert.assertEquals(GridCoverageIOSP.class.getName(), nc.getFileTypeId());
        } catch (final IOException e) {
            final String message = String.format("Unable to get file type description for %s", m_GTFile1);
            e.printStackTrace();
            Assert.fail(message);
        }
    }

    @Test
    public final void testIsValidFile() {
        // Calls the provider directly on a raw RandomAccessFile, without going through the
        // registry.
        final GridCoverageIOSP iosp = new GridCoverageIOSP();

        try (RandomAccessFile raf = new RandomAccessFile(m_GTFile1, "r")) {
            Assert.assertEquals(true, iosp.isValidFile(raf));
        } catch (final IOException e) {
            final String message = String.format("Unable to test if the file is valid: %s", m_GTFile1);
            e.printStackTrace();
            Assert.fail(message);
        }
    }

    @Test
    public final void testOpenFileMap() {
        // Lists the data files the filter accepts; when GDAL is not required, this array is empty.
        final File[] validFiles = new File(m_DataDir).listFiles(createFileFilter(true));

        for (final File file : validFiles) {
            final String dataVarName = "testDataVar";
            final String dataVarLongName = "testDataVarLong";
            final String dataVarUnits = "testDataVarUnits";
            final String fillValueS = "0.0";

            // These hints go in a map straight to GridCoverageIOSP.open instead of system
            // properties, so they are not recorded in s_HintsTested.
            final Map<Hint, String> hints = Maps.newHashMap();
            hints.put(Hint.DATA_VARIABLE_NAME, dataVarName);
            hints.put(Hint.DATA_VARIABLE_LONG_NAME, dataVarLongName);
            hints.put(Hint.DATA_VARIABLE_UNITS, dataVarUnits);
            hints.put(Hint.DATA_VARIABLE_FILL_VALUE, fillValueS);

            try (NetcdfFile nc = GridCoverageIOSP.open(file, hints)) {
                final Variable dataVar = nc.findVariable(dataVarName);
                Assert.assertNotNull(dataVar);
                Assert.assertEquals(dataVarLongName, dataVar.findAttribute("long_name").getStringValue());
                Assert.assertEquals(dataVarUnits, dataVar.getUnitsString());
                // The fill value hint is given as text and parsed the same way here, so "0.0" must
                // come back as 0.0.
                Assert.assertEquals(Double.parseDouble(fillValueS),
                        dataVar.findAttribute("_FillValue").getNumericValue().doubleValue(), Double.MIN_NORMAL);
            } catch (final IOException e) {
                final String message = String.format("Unable to create NC file: %s", file.getName());
                e.printStackTrace();
                Assert.fail(message);
            }
        }
    }

    /**
     * A GeoTIFF made here opens as NetCDF, through the registered provider and through open(File, hints):
     * the data variable holds the cell values (unsigned bytes above 127 included), the no-data value is
     * its fill value, x/y hold the cell centres, and the CRS is the file's EPSG:32615. Without a
     * reference date hint, the time axis starts at the epoch.
     */
    @Test
    public final void testOpenGeoTiffMadeHere() throws Exception {
        // Three rows of four cells. The values 128, 200, 254 and 255 check that bytes above 127
        // read back as unsigned values, not negatives, and 255 is also the no-data value.
        final int[][] values = { { 0, 1, 127, 128 }, { 200, 255, 254, 60 }, { 7, 8, 9, 10 } };
        // A one-band byte raster 4 cells wide and 3 high. Each row is written with setPixels at x
        // 0 and y row, one row high.
        final WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, 4, 3, 1, null);
        for (int row = 0; row < values.length; row++) {
            raster.setPixels(0, row, values[row].length, 1, values[row]);
        }
        final File file = File.createTempFile("geotiff", ".tif");
        file.deleteOnExit();
        // Top-left corner (500000, 4000000), 30-unit cells, EPSG 32615 and no-data value 255; the
        // expected x/y centres and fill value below follow from these.
        writeGeoTiff(file, raster, 500000, 4000000, 30, 32615, 255);
        // The data variable name follows the temp file's base name.
        final String dataVarName = Files.getNameWithoutExtension(file.getName());
        final Map<Hint, String> hints = Maps.newHashMap();
        // Only the file opened with this map gets a time dimension; the one opened through the
        // registry has none.
        hints.put(Hint.INCLUDE_TIME_DIMENSION, "true");

        try (NetcdfFile nc = NetcdfFiles.open(file.getAbsolutePath());
                NetcdfFile ncTime = GridCoverageIOSP.open(file, hints)) {
            // Both opened files must agree on data, axes and CRS. Only the rank differs: 2 without
            // time, and 3 with the time axis first.
            for (final NetcdfFile opened : new NetcdfFile[] { nc, ncTime }) {
                final Variable dataVar = opened.findVariable(dataVarName);
                Assert.assertEquals(255, dataVar.findAttribute("_FillValue").getNumericValue().intValue());
                final Array data = dataVar.read();
                final int rank = data.getRank();
                // Only the last two dimensions are compared, so the check holds for both ranks.
                Assert.assertArrayEquals(new int[] { 3, 4 }, Arrays.copyOfRange(data.getShape(), rank - 2, rank));
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 4; col++) {
                        // When there is a time axis, each cell is read at time index 0.
                        Assert.assertEquals(values[row][col], data.getInt(data.getIndex().set(rank == 3
                                ? new int[] { 0, row, col } : new int[] { row, col })));
                    }
                }
                // The x centres are 500000 + 15 + 30 * col, and the y centres are 4000000 - 15 -
                // 30 * row, so y decreases down the rows.
                Assert.assertArrayEquals(new double[] { 500015, 500045, 500075, 500105 },
                        (double[]) NetcdfVarReader.getXVariable(opened, dataVarName).read().copyTo1DJavaArray(), 1e-9);
                Assert.assertArrayEquals(new double[] { 3999985, 3999955, 3999925 },
                        (double[]) NetcdfVarReader.getYVariable(opened, dataVarName).read().copyTo1DJavaArray(), 1e-9);
                // esri_pe_string must equal the WKT of the CRS built from the same EPSG code.
                Assert.assertEquals(CerpCRSFactory.getCerpCRS("32615").getGeotoolsCRS().toWKT(),
                        dataVar.findAttribute("esri_pe_string").getStringValue());
            }
            Assert.assertEquals(2, nc.findVariable(dataVarName).getRank());
            Assert.assertEquals(Arrays.asList(new Date(0)), NetcdfVarReader.getDateList(ncTime, dataVarName));
        }
    }

    @Test
    public final void testOpenRandomAccessFileNetcdfFileCancelTask() {
        // Each accepted file is wrapped in a NetcdfFile through the stub provider, then checked by
        // a new GridCoverageIOSP instance on the same RandomAccessFile.
        final File[] validFiles = new File(m_DataDir).listFiles(createFileFilter(true));

        for (final File file : validFiles) {
            final GridCoverageIOSP iosp = new GridCoverageIOSP();

            try (RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r")) {
                try (NetcdfFile nc = NetcdfIospUtil.createNetcdfFile(m_EmptyIosp, raf)) {
                    Assert.assertEquals(true, iosp.isValidFile(raf));
                } catch (final IOException e) {
                    final String message = String.format("Unable to create NC file: %s", file.getName());
                    e.printStackTrace();
                    Assert.fail(message);
                }
            } catch (final IOException e) {
                final String message = String.format("Unable to create NC file: %s", file.getName());
                e.printStackTrace();
                Assert.fail(message);
            }
        }

        final File[] invalidFiles = new File(m_DataDir).listFiles(createFileFilter(false));
        for (final File file : invalidFiles) {
            final GridCoverageIOSP iosp = new GridCoverageIOSP();

            try (RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r")) {
                try (NetcdfFile nc = NetcdfIospUtil.createNetcdfFile(m_EmptyIosp, raf)) {
                    Assert.assertEquals(false, iosp.isValidFile(raf));
                } catch (final IOException e) {
                    final String message = String.format("Unable to create NC file: %s", file.getName());
                    e.printStackTrace();
                    Assert.fail(message);
                }
            } catch (final IOException e) {
                final String message = String.format("Unable to create NC file: %s", file.getName());
                e.printStackTrace();
                Assert.fail(message);
            }
        }
    }

    @Test
    public final void testOpenWithDataVarHints() {
        final File[] validFiles = new File(m_DataDir).listFiles(createFileFilter(true));

        for (final File file : validFiles) {
            final String dataVarName = "testDataVar";
            final String dataVarLongName = "testDataVarLong";
            final String dataVarUnits = "testDataVarUnits";
            final String fillValueS = "0.0";

            // As system properties, these hints stay in force for every file in the loop and are
            // cleared only in tearDown. Each setProperty call also marks its hint as tested.
            setProperty(Hint.DATA_VARIABLE_NAME, dataVarName);
            setProperty(Hint.DATA_VARIABLE_LONG_NAME, dataVarLongName);
            setProperty(Hint.DATA_VARIABLE_UNITS, dataVarUnits);
            setProperty(Hint.DATA_VARIABLE_FILL_VALUE, fillValueS);

            // When the file is opened through the registry, the property hints must take effect:
            // the data variable carries the hinted name instead of the file's base name.
            try (NetcdfFile nc = NetcdfFiles.open(file.getAbsolutePath())) {
                final Variable dataVar = nc.findVariable(dataVarName);
                Assert.assertNotNull(dataVar);
                Assert.assertEquals(dataVarLongName, dataVar.findAttribute("long_name").getStringValue());
                Assert.assertEquals(dataVarUnits, dataVar.getUnitsString());
                Assert.assertEquals(Double.parseDouble(fillValueS),
                        dataVar.findAttribute("_FillValue").getNumericValue().doubleValue(), Double.MIN_NORMAL);
            } catch (final IOException e) {
                final String message = String.format("Unable to create NC file: %s", file.getName());
                e.printStackTrace();
                Assert.fail(message);
            }
        }
    }

    @Test
    public final void testOpenWithMetadataCheck() {
        final File[] validFiles = new File(m_DataDir).listFiles(createFileFilter(true));

        for (final File file : validFiles) {
            // Every accepted file, opened with no hints, must pass the shared metadata checks.
            try (NetcdfFile nc = NetcdfFiles.open(file.getAbsolutePath())) {
                assertGeneralMetadata(nc);
            } catch (final IOException e) {
                final String message = String.format("Unable to create NC file: %s", file.getName());
                e.printStackTrace();
                Assert.fail(message);
            }
        }
    }

    @Test
    public final void testOpenWithTimeHints() {
        final File[] validFiles = new File(m_DataDir).listFiles(createFileFilter(true));

        for (final File file : validFiles) {
            // A reference time of 0 is the epoch, so each file's single date must have a getTime()
            // of 0.
            final boolean includeTime = true;
            final long refTime = 0L;

            setProperty(Hint.INCLUDE_TIME_DIMENSION, String.valueOf(includeTime));
            setProperty(Hint.TIME_REFERENCE_DATE, String.valueOf(refTime));

            final String dataVarName = Files.getNameWithoutExtension(file.getName());
            // The file is reopened once for each NcTimeStep value. TIME_STEP changes each time
            // while the other two hints stay set, and the step read back from the time variable
            // must equal the hinted one.
            for (final NcTimeStep timeStep : NcTimeStep.values()) {
                setProperty(Hint.TIME_STEP, String.valueOf(timeStep));

                try (NetcdfFile nc = NetcdfFiles.open(file.getAbsolutePath())) {
                    final Variable dataVar = nc.findVariable(dataVarName);
                    Assert.assertNotNull(dataVar);
                    final Variable timeVariable = NetcdfVarReader.getTimeVariable(nc, dataVarName);

                    final List<Date> dateList = NetcdfVarReader.getDateList(nc, dataVarName);
                    Assert.assertEquals(1, dateList.size());
                    Assert.assertEquals(refTime, dateList.get(0).getTime());

                    final String tVarName = NetcdfUtil.getName(timeVariable);
                    final NcTimeStep actualTimeStep = NetcdfVarReader.getTimeStep(nc, tVarName);
                    Assert.assertEquals(timeStep, actualTimeStep);
                } catch (final Exception e) {
                    final String message = String.format("Unable to check time for file: %s", file.getName());
                    e.printStackTrace();
                    Assert.fail(message);
                }
            }
        }
    }

    @Test
    public final void testReadData() {
        // The returned read time is not used here; testReadDataPixelByPixel does its own timing.
        assertDataAndGetReadTime();
    }

    @Test
    public final void testReadDataPixelByPixel() {
        // Uses a second fixture, vshift.tif, which has its own expected statistics.
        final String geoTiffFile = new File(m_DataDir, "vshift.tif").getAbsolutePath();
        // Opens the fixture anew on each call so the current USE_PIXEL_BY_PIXEL_FETCH property
        // applies. It checks the sum and mean of the non-fill cells and returns the read time in
        // milliseconds.
        final Supplier<Long> readDataSupplier = () -> {
            long readTime = 0;

            try (final NetcdfFile nc = NetcdfFiles.open(geoTiffFile)) {
                assertGeneralMetadata(nc);
                final String dataVarName = Files.getNameWithoutExtension(nc.getLocation());
                final Variable dataVariable = nc.findVariable(dataVarName);

                final double fillValue = NetcdfVarReader.getFillValue(dataVariable).doubleValue();

                final long startTime = System.currentTimeMillis();
                final Array data = dataVariable.read();
                final long endTime = System.currentTimeMillis();
                readTime = endTime - startTime;

                final double expectedSum = -90688713.86823;
                final double expectedAverage = -419.79491;

                // Cells equal to the fill value are dropped. Doubles.compare treats NaN as equal
                // to NaN, so a NaN fill value is filtered too, which a plain != would miss.
                // Walking the flat index covers every cell whatever the rank.
                final DoubleSummaryStatistics summaryStatistics = IntStream.range(0, (int) data.getSize())
                        .mapToDouble(data::getDouble).filter(v -> Doubles.compare(fillValue, v) != 0).summaryStatistics();

                Assert.assertEquals(expectedSum, summaryStatistics.getSum(), 1e-5);
                Assert.assertEquals(expectedAverage, summaryStatistics.getAverage(), 1e-5);
            } catch (final IOException e) {
                final String message = String.format("Unable to get data for %s", geoTiffFile);
                e.printStackTrace();
                Assert.fail(message);
            }

            return readTime;
        };

        // Pixel-by-pixel reading runs first, then block reading. The property is overwritten in
        // between and cleared by tearDown.
        setProperty(Hint.USE_PIXEL_BY_PIXEL_FETCH, String.valueOf(true));
        final long timePixelByPixel = readDataSupplier.get();
        setProperty(Hint.USE_PIXEL_BY_PIXEL_FETCH, String.valueOf(false));
        final long timeBlocks = readDataSupplier.get();

        final String message = String.format("Pixels (%sms) vs. Blocks (%sms)", timePixelByPixel, timeBlocks);
        // Block reading must take under half the pixel-by-pixel time. The halving is integer
        // division, so 300 ms pixel by pixel allows at most 149 ms in blocks.
        Assert.assertTrue(message, timeBlocks < timePixelByPixel / 2);
    }

    @Test
    public final void testReadNetCDFAndCopy() {
        final File[] validFiles = new File(m_DataDir).listFiles(createFileFilter(true));

        for (final File file : validFiles) {
            // Each copy goes to a fresh temp path from AllTests.
            final String destFilePath = AllTests.getTempFilePath();

            try (final NetcdfFile in = NetcdfFiles.open(file.getAbsolutePath())) {
                NetcdfUtil.copyNetcdfFile(in, new File(destFilePath));
            } catch (final Throwable t) {
                t.printStackTrace();
                Assert.fail(String.format("Unable to copy file %s: %s", file.getName(), t.getMessage()));
            }
        }
    }
}
