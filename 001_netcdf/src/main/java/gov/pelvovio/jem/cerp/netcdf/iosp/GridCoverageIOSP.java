/*
 * Presents one raster grid coverage file, such as a GeoTIFF, Erdas Imagine or Arc grid, as a
 * read-only NetCDF dataset through the NetCDF-Java I/O service provider interface. isValidFile
 * probes the file against a fixed list of GeoTools format factories. open picks the format, with
 * results cached per File across instances, reads the coverage, and derives grid size, cell size,
 * sample type, fill value and CRS. It then declares an optional time variable, y, x, a CRS
 * variable, the data variable and global attributes. readData later builds coordinate values from
 * the envelope and cell sizes and pulls data values from the coverage, either as one raster block
 * or cell by cell. Instance hints, then environment variables, then system properties steer
 * naming, fill value, time dimension and fetch mode.
 */
package gov.pelvovio.jem.cerp.netcdf.iosp;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.WKTUnitParser;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.util.GDALBootstrap;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIosp;

import it.geosolutions.imageio.gdalframework.GDALCommonIIOImageMetadata;
import it.geosolutions.imageio.plugins.erdasimg.ErdasImgImageReaderSpi;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.Nullable;
import org.geotools.arcsde.data.ArcSDERasterFormatFactory;
import org.geotools.coverage.Category;
import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.TypeMap;
import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.coverage.grid.io.UnknownFormat;
import org.geotools.coverageio.gdal.aig.AIGFormat;
import org.geotools.coverageio.gdal.aig.AIGFormatFactory;
import org.geotools.coverageio.gdal.ehdr.EsriHdrFormatFactory;
import org.geotools.coverageio.gdal.erdasimg.ErdasImgFormatFactory;
import org.geotools.coverageio.gdal.erdasimg.ErdasImgReader;
import org.geotools.coverageio.gdal.jp2kak.JP2KFormatFactory;
import org.geotools.gce.geotiff.GeoTiffFormatFactorySpi;
import org.geotools.gce.gtopo30.GTopo30FormatFactory;
import org.geotools.gce.image.WorldImageFormatFactory;
import org.geotools.gce.imagemosaic.ImageMosaicFormatFactory;
import org.geotools.gce.imagemosaic.jdbc.ImageMosaicJDBCFormatFactory;
import org.geotools.gce.imagepyramid.ImagePyramidFormatFactory;
import org.geotools.geometry.Envelope2D;
import org.geotools.image.util.ImageUtilities;
import org.geotools.parameter.FloatParameter;
import org.geotools.parameter.Parameter;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.util.factory.GeoTools;
import org.geotools.util.factory.Hints;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.coverage.SampleDimensionType;
import org.opengis.coverage.grid.GridCoverage;
import org.opengis.parameter.GeneralParameterDescriptor;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.nc2.util.CancelTask;
import ucar.unidata.io.RandomAccessFile;
import ucar.units.StandardUnitDB;
import ucar.units.Unit;
import ucar.units.UnitDBException;

/**
 * Convert a GridCoverage object to NetCDF.
 */
public class GridCoverageIOSP extends AbstractIOServiceProvider {
    private static final Logger log = Logger.getLogger(GridCoverageIOSP.class);

    /**
     * Keys are matched as case-insensitive substrings of a projection name. The table is consulted
     * only as a last resort in getFormatSpecificCRS, after both WKT parses have failed.
     */
    private static final ImmutableMap<String, String> PROJ_NAME_TO_EPSG = ImmutableMap.of(
            "Web_Mercator_Auxiliary_Sphere", "3857");
    /**
     * Shared by every instance and keyed by File, so reopening the same path reuses the format
     * instead of probing every factory again. It holds at most 100 entries. An UnknownFormat
     * result is cached as well, so a failed probe for a File is not retried while its entry stays
     * in the cache.
     */
    private static Cache<File, AbstractGridFormat> s_Format = CacheBuilder.newBuilder().maximumSize(100).build();
    /**
     * Evaluates to "time". readData recognises the time coordinate variable by comparing against
     * this name, so the variable created in open must use it too.
     */
    public static final String TIME_VAR_NAME = "Time".toLowerCase();

    static {
        // Runs once when the class loads. The native GDAL libraries must be loaded before the
        // GDAL-backed factories in getFormat can report themselves available; otherwise removeIf
        // drops them.
        GDALBootstrap.loadGDAL();
        GridFormatFinder.scanForPlugins();
    }

    /**
     * One time step whose value is 0, meaning no offset from the reference date. This matches the
     * length 1 passed to createTimeVariable in open and the time extent of 1 that readData
     * assumes, so all three must change together.
     */
    private static Array createTArray() {
        // Assume only one time. For now.
        final Array cacheData = Array.factory(DataType.INT, new int[] { 1 });
        cacheData.setInt(0, 0);
        return cacheData;
    }

    /**
     * Returns "EPSG:<code>" for the first table entry whose key occurs, ignoring case, within the
     * given name, or null when none matches. Example: "WGS_1984_Web_Mercator_Auxiliary_Sphere"
     * lowercased contains "web_mercator_auxiliary_sphere", so the result is "EPSG:3857". A null
     * name fails checkNotNull with a NullPointerException.
     */
    private static String getEPSG(final String p_ProjCRSName) {
        final String format = "EPSG:%s";
        final String projName = Preconditions.checkNotNull(p_ProjCRSName, "Projection name cannot be null.")
                .toLowerCase();
        for (final Map.Entry<String, String> entry : PROJ_NAME_TO_EPSG.entrySet()) {
            if (projName.contains(entry.getKey().toLowerCase())) {
                return String.format(format, entry.getValue());
            }
        }

        return null;
    }

    /**
     * Builds fresh factory instances on every call, drops those reporting themselves unavailable,
     * and returns the first format that accepts the file under the default GeoTools hints. List
     * order decides the winner when several formats accept the same file, so reordering the list
     * can change which reader opens a given file. A null file fails checkArgument with an
     * IllegalArgumentException.
     */
    private static Optional<AbstractGridFormat> getFormat(final File p_File) {
        Preconditions.checkArgument(p_File != null, "No format provided.");

        final Hints defaultHints = GeoTools.getDefaultHints();
        final List<GridFormatFactorySpi> availableFormats = Lists.newArrayList();
        availableFormats.add(new GeoTiffFormatFactorySpi());
        availableFormats.add(new ErdasImgFormatFactory());
        availableFormats.add(new AIGFormatFactory());
        availableFormats.add(new WorldImageFormatFactory());
        availableFormats.add(new GTopo30FormatFactory());
        availableFormats.add(new ImageMosaicFormatFactory());
        availableFormats.add(new ImagePyramidFormatFactory());
        availableFormats.add(new ImageMosaicJDBCFormatFactory());
        availableFormats.add(new ArcSDERasterFormatFactory());
        availableFormats.add(new JP2KFormatFactory());
        availableFormats.add(new EsriHdrFormatFactory());

        // Purge the list of unavailable formats
        availableFormats.removeIf(x -> !x.isAvailable());

        for (final GridFormatFactorySpi spi : availableFormats) {
            final AbstractGridFormat format = spi.createFormat();
            if (format.accepts(p_File, defaultHints)) {
                return Optional.of(format);
            }
        }

        return Optional.empty();
    }

    /**
     * Refines the CRS only when the reader is an ErdasImgReader; any other reader gets defaultCRS
     * back unchanged. For Erdas files it reads GDAL metadata for the first image and parses its
     * WKT. On failure it retries with the VERTCS clause removed, then looks up an EPSG code by
     * projection name. Every path that finds nothing returns the very same defaultCRS instance,
     * which is how internalInitCRS tells success from failure.
     */
    private static CerpCRS getFormatSpecificCRS(final File p_SourceFile, final AbstractGridCoverage2DReader p_Reader,
            final CerpCRS defaultCRS) throws IOException {
        Preconditions.checkNotNull(p_SourceFile, "Source file cannot be null.");
        Preconditions.checkNotNull(p_Reader, "Source reader cannot be null.");
        Preconditions.checkArgument(p_SourceFile.exists(), "Source file does not exist: %s",
                p_SourceFile.getAbsolutePath());

        // Try GDAL WKT string
        ImageReaderSpi spi = null;

        if (p_Reader instanceof ErdasImgReader) {
            spi = new ErdasImgImageReaderSpi();
        }

        if (spi == null) {
            return defaultCRS;
        }

        log.info("Using SPI: " + spi.getClass().getCanonicalName());

        // Try to get CRS from WKT (if available)
        ImageReader reader = null;

        // Read metadata from file
        reader = spi.createReaderInstance();
        // Only image index 0 is examined, so a multi-image file contributes the WKT of its first
        // image.
        reader.setInput(p_SourceFile);
        final IIOMetadata metadata = reader.getImageMetadata(0);
        GDALCommonIIOImageMetadata gdalMetadata = null;

        try {
            // Only GDAL-backed metadata carries the WKT projection string, so any other metadata
            // type ends the refinement.
            if (metadata instanceof GDALCommonIIOImageMetadata) {
                gdalMetadata = (GDALCommonIIOImageMetadata) metadata;
            } else {
                log.error(String.format("Metadata is not an instance of GDALCommonIIOImageMetadata: %s",
                        metadata.getClass().getCanonicalName()));
                return defaultCRS;
            }

            final String wkt = gdalMetadata.getProjection();

            // Try to create a CRS from the WKT
            try {
                log.info(String.format("Using WKT: %s", wkt));
                return CerpCRSFactory.getCerpCRSFromWKT(wkt);
            } catch (final Exception e) {
                // Re-try after looking to remove nested parameter
                final String parameterName = "VERTCS";
                // A WKT that also nests a vertical coordinate system can fail to parse as a single
                // CRS. Removing the ",VERTCS[...]" block leaves the horizontal part for a second
                // attempt.
                final String wktCleaned = removeNestedParameter(wkt, parameterName);

                try {
                    log.info(String.format("Using WKT: %s", wktCleaned));
                    return CerpCRSFactory.getCerpCRSFromWKT(wktCleaned);
                } catch (final Exception e2) {
                    log.warn(String.format("Unable to get CRS from WKT: %s", wktCleaned), e2);
                }

                // Logged only after both the original and the cleaned WKT have failed, with the
                // first exception attached.
                log.error(String.format("Unable to create CerpCRS from string: %s", wkt), e);

                // Get the token that identifies the name of the projection
                final ImmutableList<String> tokens = ImmutableList.copyOf(Splitter.on('"').split(wkt));

                if (tokens.size() < 2) {
                    return defaultCRS;
                }

                final boolean isProj = tokens.get(0).toLowerCase().contains("projcs");
                final String epsg = getEPSG(tokens.get(1));

                // The name lookup applies only to projected systems, and only when getEPSG found a
                // table entry.
                if (isProj && Strings.isNullOrEmpty(epsg) == false) {
                    try {
                        log.info(String.format("Using code: %s", epsg));
                        return CerpCRSFactory.getCerpCRS(epsg);
                    } catch (final NoSuchAuthorityCodeException e1) {
                        log.error(String.format("Unable to create CerpCRS from EPSG: %s", epsg), e1);
                    } catch (final FactoryException e1) {
                        log.error(String.format("Unable to create CerpCRS from EPSG: %s", epsg), e1);
                    }
                }
            }
        } finally {
            // Disposes the image reader on every return from inside the try, including the early
            // metadata-type return.
            reader.dispose();
        }

        // Reached when the WKT attempts failed and the EPSG fallback either found no code or could
        // not build a CRS from it.
        return defaultCRS;
    }

    /**
     * Chooses the boxed Java class that holds one sample of the first band. This class then
     * selects m_NcDataType in open and is the cast target in getValueAt and getValues. Buffer
     * types not listed, such as DataBuffer.TYPE_USHORT for unsigned 16-bit samples, fall through
     * to Double.
     */
    private static Class<? extends Number> getNumberClassForSampleDimensionType(final SampleDimensionType p_Type) {
        Preconditions.checkArgument(p_Type != null, "Type cannot be null.");

        final int transferType = TypeMap.getDataBufferType(p_Type);

        switch (transferType) {
        case DataBuffer.TYPE_BYTE:
            // Java bytes are signed, so unsigned 8-bit samples widen to Short to keep values 128
            // to 255. Example: a stored 200 stays 200 instead of becoming -56. Signed 8-bit
            // samples stay Byte.
            return p_Type == SampleDimensionType.UNSIGNED_8BITS ? Short.class : Byte.class;
        case DataBuffer.TYPE_DOUBLE:
            return Double.class;
        case DataBuffer.TYPE_FLOAT:
            return Float.class;
        case DataBuffer.TYPE_INT:
            return Integer.class;
        case DataBuffer.TYPE_SHORT:
            return Short.class;
        default:
            break;
        }

        return Double.class;
    }

    /**
     * Wraps the CRS the reader reports. If that equals GeoTools' default CRS, which is what a
     * reader returns when the file carries no usable CRS, it asks getFormatSpecificCRS for
     * something better. IOExceptions from that lookup propagate to open, which then falls back to
     * the CRS hint.
     */
    private static CerpCRS internalInitCRS(final File p_SourceFile, final AbstractGridCoverage2DReader p_Reader)
            throws IOException {
        // Sets a JVM-wide GeoTools switch that forces x/longitude-first axis order. It affects
        // every later CRS decoding in the process, not just this instance.
        System.setProperty("org.geotools.referencing.forceXY", "true");
        final CoordinateReferenceSystem crs = p_Reader.getCoordinateReferenceSystem();
        // The cast requires a single CRS. A compound CRS from the reader fails here with
        // ClassCastException, which is not an IOException and so bypasses open's CRS hint
        // fallback.
        CerpCRS cerpCRS = new CerpCRS((SingleCRS) crs, Optional.empty());

        // Try to get a more appropriate CRS from format-specific details
        if (Objects.equal(crs, AbstractGridFormat.getDefaultCRS())) {
            // Reference inequality is enough to detect success, because getFormatSpecificCRS
            // returns the passed-in object whenever it finds nothing.
            final CerpCRS tempCRS = getFormatSpecificCRS(p_SourceFile, p_Reader, cerpCRS);

            if (tempCRS != cerpCRS) {
                log.info(String.format("Replacing default CRS with format-specific CRS. EPSG: %s, GeoTools CRS: %s",
                        tempCRS.getEpsgCode(), tempCRS.getGeotoolsCRS()));
                cerpCRS = tempCRS;
            }
        }

        return cerpCRS;
    }

    /**
     * Flattens read parameters into name-to-string pairs, keeping only Parameter and
     * FloatParameter entries and skipping anything else, such as parameter groups. Values are
     * stringified with String.valueOf, so a null value becomes "null". Duplicate names make the
     * ImmutableMap builder throw at build().
     */
    private static ImmutableMap<String, String> mapOf(final GeneralParameterValue[] p_Parameters) {
        final Builder<String, String> builder = ImmutableMap.builder();

        // open's retry loop passes null on its last attempt, which yields an empty map here.
        if (p_Parameters == null) {
            return builder.build();
        }

        for (final GeneralParameterValue parameter : p_Parameters) {
            if (parameter instanceof Parameter) {
                final Parameter<?> param = (Parameter<?>) parameter;
                final GeneralParameterDescriptor descriptor = parameter.getDescriptor();
                final String paramName = String.valueOf(descriptor.getName());
                builder.put(paramName, String.valueOf((Object) param.getValue()));
            } else if (parameter instanceof FloatParameter) {
                final FloatParameter param = (FloatParameter) parameter;
                final GeneralParameterDescriptor descriptor = parameter.getDescriptor();
                final String paramName = String.valueOf(descriptor.getName());
                builder.put(paramName, String.valueOf(param.getValue()));
            }
        }

        return builder.build();
    }

    /**
     * Entry point for callers that want hints. The hints are copied into a new instance, and the
     * file is opened read-only, with NetcdfIospUtil binding the two together. A null hint map
     * fails in the constructor.
     */
    public static NetcdfFile open(final File p_File, final Map<Hint, String> p_Hints) throws IOException {
        return NetcdfIospUtil.createNetcdfFile(new GridCoverageIOSP(p_Hints),
                new RandomAccessFile(p_File.getAbsolutePath(), "r"));
    }

    /**
     * Removes the first ",NAME[...]" clause, including nested brackets, by tracking bracket depth.
     * Example: "COMPD[P[1],VERTCS[V[2]]]" becomes "COMPD[P[1]]". Only the first occurrence is
     * removed, and input without the clause comes back unchanged.
     */
    private static String removeNestedParameter(final String p_WKT, final String p_ParameterName) {
        final String parameter = String.format(",%s[", p_ParameterName);
        final int start = p_WKT.indexOf(parameter);

        if (start < 0) {
            return p_WKT;
        }

        // Depth starts at 1 to stand for the element that encloses the clause. The scan therefore
        // stops on that element's closing bracket, not on the clause's own closing bracket. The
        // string must contain that enclosing closing bracket after the clause; otherwise charAt
        // runs past the end and throws StringIndexOutOfBoundsException.
        int count = 1;
        int index = start + 1;

        while (count > 0) {
            final char charAt = p_WKT.charAt(index);

            if (charAt == '[') {
                count++;
            } else if (charAt == ']') {
                count--;
            }

            if (count > 0) {
                index++;
            }
        }

        final StringBuilder builder = new StringBuilder(p_WKT);
        // The end index is exclusive, so the enclosing element's closing bracket, where the scan
        // stopped, survives. In the example above, characters from the comma through the clause's
        // last ']' are deleted.
        builder.delete(start, index);

        return builder.toString();
    }

    /**
     * World units per grid cell along x. Computed in open from the envelope span divided by the
     * column count, and used to place the cell centres in createXArray.
     */
    private double m_CellSizeX;
    /**
     * World units per grid cell along y. createYArray subtracts it once per row, because rows run
     * from the top of the envelope downwards.
     */
    private double m_CellSizeY;
    private CerpCRS m_CerpCRS;
    private GridCoverage2D m_Coverage;
    private String m_DataVariableName;
    private Envelope2D m_Envelope;
    private AbstractGridFormat m_Format;
    private GridEnvelope2D m_GridEnvelope;
    /**
     * Hints given at construction take precedence over environment variables and system properties
     * in getProperty.
     */
    private Map<Hint, String> m_Hints = Maps.newHashMap();
    private boolean m_IncludeTime;
    private NcDataType m_NcDataType;
    /**
     * Fill value for the data variable, converted to the raster's number class, or to the NetCDF
     * primitive type when the fill hint is set. It is also what getValueAt returns for unhandled
     * types.
     */
    private Number m_NoDataValue;
    private Coordinate m_PreferredTileSize;
    private Class<? extends Number> m_RasterDataType;
    private File m_RasterFile;
    private AbstractGridCoverage2DReader m_Reader;
    private int m_SizeX;
    private int m_SizeY;
    /**
     * Coordinate variables in the order time (if enabled), y, x. readData uses membership in this
     * list to decide whether a variable's values are generated from the grid geometry.
     */
    private final List<Variable> m_SupportingVariables = Lists.newArrayList();
    /**
     * Chooses between the cell-by-cell evaluate path and the block raster path in readData. Set
     * from a hint at the end of open.
     */
    private boolean m_UsePixelByPixel = false;

    /** Default constructor no-op. */
    public GridCoverageIOSP() {

    }

    /**
     * Copies each entry, so later changes to the caller's map do not reach this instance. A null
     * map throws NullPointerException.
     */
    private GridCoverageIOSP(final Map<Hint, String> p_Hints) {
        java.util.Objects.requireNonNull(p_Hints, "Hints map cannot be null.").forEach((k, v) -> m_Hints.put(k, v));
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // Dispose of resources
        if (raf != null) {
            // Every resource is null-checked and then nulled. This lets open's failure paths call
            // close at any stage of setup, and a second call leaves raf, the reader and the
            // coverage untouched.
            raf.close();
        }

        raf = null;

        if (m_Reader != null) {
            m_Reader.dispose();
        }

        m_Reader = null;

        if (m_Coverage != null) {
            // The rendered image is disposed before the coverage, so the image's tiles and any
            // image reader it holds are released along with the coverage.
            ImageUtilities.disposeImage(m_Coverage.getRenderedImage());
            m_Coverage.dispose(true);
        }

        m_Coverage = null;
        m_Format = null;
        m_GridEnvelope = null;
        m_SupportingVariables.clear();

        super.close();
    }

    /**
     * Produces cell-centre x values, starting half a cell inside the minimum edge. Example: min x
     * 100, cell size 30 and three columns give 115, 145, 175.
     */
    private Array createXArray() {
        final Array cacheData = Array.factory(DataType.DOUBLE, new int[] { m_SizeX });
        double currentX = m_Envelope.getMinimum(0) + 0.5 * m_CellSizeX;

        for (int i = 0; i < m_SizeX; i++) {
            cacheData.setObject(i, currentX);
            currentX += m_CellSizeX;
        }

        return cacheData;
    }

    /**
     * Produces cell-centre y values from the top down, matching image row 0 at the maximum y.
     * Example: max y 1000, cell size 30 and three rows give 985, 955, 925.
     */
    private Array createYArray() {
        final Array cacheData = Array.factory(DataType.DOUBLE, new int[] { m_SizeY });
        double currentY = m_Envelope.getMaximum(1) - 0.5 * m_CellSizeY;

        for (int i = 0; i < m_SizeY; i++) {
            cacheData.setObject(i, currentY);
            currentY -= m_CellSizeY;
        }

        return cacheData;
    }

    /**
     * Derives the data variable name from the file's base name, unless the DATA_VARIABLE_NAME hint
     * gives one, and then passes the result through makeNetcdfName.
     */
    private String getDataVariableName() {
        String nameFromFile = Files.getNameWithoutExtension(raf.getLocation());

        // Special case for filenames
        if (m_Format instanceof AIGFormat) {
            // An Arc grid is opened through a file inside its coverage directory, so the name
            // comes from that directory. Example: ".../elev/hdr.adf" gives "elev".
            nameFromFile = Files.getNameWithoutExtension(new File(raf.getLocation()).getParent());
        }

        return NetcdfVarCreator.makeNetcdfName(getProperty(Hint.DATA_VARIABLE_NAME).orElse(nameFromFile));
    }

    /** {@inheritDoc} */
    @Override
    public String getFileTypeDescription() {
        return GridCoverage.class.getSimpleName();
    }

    /** {@inheritDoc} */
    @Override
    public String getFileTypeId() {
        return GridCoverageIOSP.class.getCanonicalName();
    }

    /**
     * Looks up a setting in three places, in order: the instance hints, then an environment
     * variable, then a system property. The last two are keyed by Hint.toString(). Example: CRS is
     * looked up as "GridCoverageIOSP.CRS". Returns empty when none is set.
     */
    private Optional<String> getProperty(final Hint p_Key) {
        final String hintString = m_Hints.get(p_Key);

        if (hintString != null) {
            return Optional.of(hintString);
        }

        final String key = p_Key.toString();

        String prop = System.getenv(key);

        if (prop == null) {
            prop = System.getProperty(key);
        }

        return Optional.ofNullable(prop);
    }

    /**
     * Evaluates one cell at a grid column and row and returns the value of the first array slot,
     * read in the Java type that suits m_NcDataType. The BYTE, SHORT and LONG results are
     * converted through the raster's number class.
     */
    private Number getValueAt(final Integer p_XIndex, final Integer p_YIndex) {
        switch (m_NcDataType) {
        case BYTE: {
            final int[] v = new int[1];
            m_Coverage.evaluate(new GridCoordinates2D(p_XIndex, p_YIndex), v);

            return NetcdfUtil.cast(v[0], m_RasterDataType);
        }
        case DOUBLE: {
            final double[] v = new double[1];
            m_Coverage.evaluate(new GridCoordinates2D(p_XIndex, p_YIndex), v);

            return v[0];
        }
        case FLOAT: {
            final float[] v = new float[1];
            m_Coverage.evaluate(new GridCoordinates2D(p_XIndex, p_YIndex), v);

            return v[0];
        }
        case INT: {
            final int[] v = new int[1];
            m_Coverage.evaluate(new GridCoordinates2D(p_XIndex, p_YIndex), v);

            return v[0];
        }
        case LONG: {
            // LONG samples are fetched as doubles and then converted, since evaluate has no
            // long-array variant.
            final double[] v = new double[1];
            m_Coverage.evaluate(new GridCoordinates2D(p_XIndex, p_YIndex), v);

            return NetcdfUtil.cast(v[0], m_RasterDataType);
        }
        case SHORT: {
            final int[] v = new int[1];
            m_Coverage.evaluate(new GridCoordinates2D(p_XIndex, p_YIndex), v);

            return NetcdfUtil.cast(v[0], m_RasterDataType);
        }
        default:
            break;
        }

        // Any NcDataType outside the switch gets the fill value instead of a sample.
        return m_NoDataValue;
    }

    /**
     * Fetches the section's rectangle from the rendered image as a single Raster and copies it
     * into a NetCDF array shaped like the section. The pixels arrive row by row, x varying
     * fastest, which matches the [y, x] or [1, y, x] layout; a time extent of 1 leaves that flat
     * order unchanged. Example: origin (y 10, x 20) and shape (2, 3) read x 20 to 22 on rows 10
     * and 11, six values.
     */
    private Array getValues(final Section p_Section) {
        final int yOrigin = p_Section.getOrigin(getYIndex());
        final int xOrigin = p_Section.getOrigin(getXIndex());

        final int ySize = p_Section.getShape(getYIndex());
        final int xSize = p_Section.getShape(getXIndex());

        final RenderedImage image = m_Coverage.getRenderedImage();
        final Rectangle fetchArea = new Rectangle(xOrigin, yOrigin, xSize, ySize);
        // The returned Raster keeps image coordinates, so getPixels below uses the same origin
        // rather than 0,0.
        final Raster rectData = image.getData(fetchArea);
        final DataType dataType = m_NcDataType.getDataType();

        switch (m_NcDataType) {
        case BYTE: {
            final int[] pArray = new int[xSize * ySize];
            rectData.getPixels(xOrigin, yOrigin, xSize, ySize, pArray);

            final byte[] cArray = new byte[pArray.length];

            for (int i = 0; i < cArray.length; i++) {
                // Samples are converted through the raster's number class and then narrowed to
                // byte to fill the BYTE array.
                cArray[i] = NetcdfUtil.cast(pArray[i], m_RasterDataType).byteValue();
            }
            return Array.factory(dataType, p_Section.getShape(), cArray);
        }
        case DOUBLE: {
            final double[] pArray = new double[xSize * ySize];
            rectData.getPixels(xOrigin, yOrigin, xSize, ySize, pArray);

            return Array.factory(dataType, p_Section.getShape(), pArray);
        }
        case FLOAT: {
            final float[] pArray = new float[xSize * ySize];
            rectData.getPixels(xOrigin, yOrigin, xSize, ySize, pArray);

            return Array.factory(dataType, p_Section.getShape(), pArray);
        }
        case INT: {
            final int[] pArray = new int[xSize * ySize];
            rectData.getPixels(xOrigin, yOrigin, xSize, ySize, pArray);

            return Array.factory(dataType, p_Section.getShape(), pArray);
        }
        case LONG: {
            // LONG data is read as doubles and converted per value, because Raster.getPixels has
            // no long-array form.
            final double[] pArray = new double[xSize * ySize];
            rectData.getPixels(xOrigin, yOrigin, xSize, ySize, pArray);

            final long[] cArray = new long[pArray.length];

            for (int i = 0; i < cArray.length; i++) {
                cArray[i] = NetcdfUtil.cast(pArray[i], m_RasterDataType).longValue();
            }
            return Array.factory(dataType, p_Section.getShape(), cArray);
        }
        case SHORT: {
            final int[] pArray = new int[xSize * ySize];
            rectData.getPixels(xOrigin, yOrigin, xSize, ySize, pArray);

            final short[] cArray = new short[pArray.length];

            for (int i = 0; i < cArray.length; i++) {
                cArray[i] = NetcdfUtil.cast(pArray[i], m_RasterDataType).shortValue();
            }
            return Array.factory(dataType, p_Section.getShape(), cArray);
        }
        default:
            // Reached only if NcDataType gains a constant this switch does not list.
            throw new IllegalArgumentException("Unhandled type: " + m_NcDataType);
        }
    }

    /**
     * Axis position of x in the data variable's shape: 1 for [y, x], 2 for [time, y, x].
     */
    private int getXIndex() {
        int xIndex = 1;

        if (m_IncludeTime) {
            xIndex++;
        }

        return xIndex;
    }

    /**
     * Axis position of y: 0 without time, 1 when time leads.
     */
    private int getYIndex() {
        int yIndex = 0;

        if (m_IncludeTime) {
            yIndex++;
        }

        return yIndex;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidFile(final RandomAccessFile p_RAF) throws IOException {
        // A null file is rejected without probing. Note that an existing path is still re-probed
        // through getFormat on every call, without consulting the shared format cache.
        if (p_RAF == null) {
            return false;
        }

        m_RasterFile = new File(p_RAF.getLocation());

        if (m_RasterFile.exists() == false) {
            log.error("Raster file does not exist: " + m_RasterFile.getAbsolutePath());
            return false;
        }

        final Optional<AbstractGridFormat> formatOpt = getFormat(m_RasterFile);

        return formatOpt.isPresent();
    }

    /** {@inheritDoc} */
    @Override
    public void open(final RandomAccessFile p_RAF, final NetcdfFile p_NetcdfFile, final CancelTask p_CancelTask)
            throws IOException {
        // The superclass stores raf, which getDataVariableName and later steps here read for the
        // file location.
        super.open(p_RAF, p_NetcdfFile, p_CancelTask);

        m_RasterFile = new File(p_RAF.getLocation());

        try {
            // Guava caches cannot hold null, so a failed probe is stored as an UnknownFormat
            // sentinel, which the next check rejects.
            m_Format = s_Format.get(m_RasterFile, () -> {
                final Optional<AbstractGridFormat> format = getFormat(m_RasterFile);
                return format.orElse(new UnknownFormat());
            });
        } catch (final ExecutionException e) {
            final String message = String.format("The appropriate format for %s is unknown.", m_RasterFile);
            close();
            throw new IOException(message, e);
        }

        if (m_Format instanceof UnknownFormat) {
            final String message = String.format("The appropriate format for %s is unknown.", m_RasterFile);
            close();
            throw new IOException(message);
        }

        // Some formats return null instead of throwing when they cannot read a file, so the null
        // check below is the failure signal.
        m_Reader = m_Format.getReader(m_RasterFile);

        if (m_Reader == null) {
            final String message = String.format("Unable to retrieve reader for file %s", m_RasterFile);
            close();
            throw new IOException(message);
        }

        // The format's default read parameters are used only on the second attempt, if reading
        // with no parameters returns null.
        final GeneralParameterValue[] parameters = m_Format.getReadParameters().values()
                .toArray(new GeneralParameterValue[] {});
        // The first attempt reads with no parameters. If it returns null, the loop tries the
        // default parameters and then null once more. The first non-null coverage breaks out of
        // the loop.
        GridCoverage2D coverage = (GridCoverage2D) m_Reader.read(null);
        String cmessage = null;

        if (coverage == null) {
            for (final GeneralParameterValue[] params : new GeneralParameterValue[][] { parameters, null }) {
                if (coverage != null) {
                    coverage.dispose(true);
                }

                try {
                    cmessage = String.format(
                            "Attempt read with params=%s; file=%s; format=%s; reader=%s;",
                            Arrays.toString(params), m_RasterFile.getName(), m_Format.getClass().getSimpleName(),
                            m_Reader.getClass().getSimpleName());
                    // checkNotNull turns a null read into an exception, which the catch below
                    // swallows so that the next parameter set is tried.
                    coverage = (GridCoverage2D) Preconditions.checkNotNull(m_Reader.read(params),
                            "Unable to read grid coverage from raster. Params: %s", Arrays.toString(parameters));
                    final ImmutableMap<ParameterName, String> paramMap = ParameterName.convert(mapOf(params));

                    for (final Map.Entry<ParameterName, String> entry : paramMap.entrySet()) {
                        switch (entry.getKey()) {
                        case SUGGESTED_TILE_SIZE:
                            final List<Integer> values = Lists.newArrayList();

                            // Parses a value such as "256,256" into Coordinate(256, 256). Tokens
                            // that are not integers are logged and skipped. With fewer than two
                            // good numbers the field stays null, and the 512 default below
                            // applies.
                            for (final String token : Splitter.on(",").split(String.valueOf(entry.getValue()))) {
                                try {
                                    values.add(Integer.parseInt(token));
                                } catch (final NumberFormatException e) {
                                    log.warn(String.format("Unable to parse integer: %s", token), e);
                                }
                            }

                            if (values.size() >= 2) {
                                m_PreferredTileSize = new Coordinate(values.get(0), values.get(1));
                            }

                            break;
                        default:
                            break;
                        }
                    }

                    break;
                } catch (final Throwable t) {
                    if (Strings.isNullOrEmpty(cmessage)) {
                        cmessage = String.format(
                                "Unable to read coverage for file=%s; format=%s; reader=%s; params=%s; error=%s",
                                m_RasterFile.getName(), m_Format.getClass().getSimpleName(),
                                m_Reader.getClass().getSimpleName(), Arrays.toString(params), t.getMessage());
                    }
                }
            }
        }

        // Every attempt returned null or threw. The message describes the last attempt made.
        if (coverage == null) {
            log.error(cmessage);
            close();
            throw new IOException(cmessage);
        }

        m_Coverage = coverage;
        m_Envelope = (Envelope2D) m_Coverage.getEnvelope2D();

        if (m_Envelope == null) {
            final String message = String.format("Unable to retrieve envelope for coverage: %s", m_Coverage);
            log.error(message);
            close();
            throw new IOException(message);
        }

        // Pixel dimensions come from the reader's original grid range, while world extent comes
        // from the coverage envelope. Cell size is the ratio of the two.
        m_GridEnvelope = (GridEnvelope2D) m_Reader.getOriginalGridRange();

        if (m_GridEnvelope == null) {
            final String message = "Unable to get original grid range for grid envelope.";
            log.error("Unable to get original grid range for grid envelope.");
            close();
            throw new IOException("Unable to get original grid range for grid envelope.");
        }

        m_SizeX = m_GridEnvelope.getSpan(0);
        m_SizeY = m_GridEnvelope.getSpan(1);

        // Example: an envelope 3000 units wide over 100 columns gives a cell size of 30.
        m_CellSizeX = m_Envelope.getSpan(0) / m_SizeX;
        m_CellSizeY = m_Envelope.getSpan(1) / m_SizeY;

        // The default tile is capped at 512 cells per side. Example: a 300 by 2000 grid gets (300,
        // 512).
        m_PreferredTileSize = MoreObjects.firstNonNull(m_PreferredTileSize,
                new Coordinate(Math.min(m_SizeX, 512), Math.min(m_SizeY, 512)));

        Number noData = null;
        // Only the first band determines the data type and fill value.
        final GridSampleDimension sampleDim = m_Coverage.getSampleDimension(0);
        m_RasterDataType = getNumberClassForSampleDimensionType(sampleDim.getSampleDimensionType());
        m_NcDataType = NcDataType.fromClassType(m_RasterDataType);

        // Attempt to get a suitable no data value
        final List<Category> categories = sampleDim.getCategories();

        // A category named like GeoTools' NODATA category supplies the fill value from the minimum
        // of its range.
        for (final Category cat : categories) {
            if (cat.getName().compareTo(Category.NODATA.getName()) == 0) {
                noData = NetcdfUtil.cast((Number) cat.getRange().getMinValue(), m_RasterDataType);
                break;
            }
        }

        // Without such a category, the minimum of the sample type's full range is used. Example:
        // signed 16-bit samples give -32768.
        if (noData == null) {
            final SampleDimensionType type = sampleDim.getSampleDimensionType();
            noData = (Number) TypeMap.getRange(type).getMinValue();

            if (noData != null) {
                noData = NetcdfUtil.cast(noData, m_RasterDataType);
            }
        }

        m_NoDataValue = noData;

        // The fill-value hint overrides both sources above and is converted to the NetCDF
        // primitive type. Text that is not a number throws NumberFormatException out of open.
        getProperty(Hint.DATA_VARIABLE_FILL_VALUE)
                .ifPresent(str -> m_NoDataValue = NetcdfUtil.cast(Double.parseDouble(str), m_NcDataType.getPrimitiveType()));

        // Try to get the CRS from the reader and fall back to the CRS hint
        final StringBuilder crsError = new StringBuilder();
        crsError.append("Unable to determine coordinate reference system. ");
        crsError.append("Use CRS hint as workaround. ");

        // An engineering CRS is GeoTools' placeholder for an unknown system, so it is treated as a
        // failure. The deliberate IOException sends it to the same fallback as a real I/O error.
        // That fallback tries the CRS hint first as an authority code and then as WKT.
        try {
            m_CerpCRS = internalInitCRS(m_RasterFile, m_Reader);

            if (m_CerpCRS != null) {
                final SingleCRS geotoolsCRS = m_CerpCRS.getGeotoolsCRS();

                if (geotoolsCRS instanceof DefaultEngineeringCRS) {
                    crsError.append("Default CRS: ").append(geotoolsCRS.toString());
                    m_CerpCRS = null;
                    throw new IOException("Wildcard CRS in use!");
                }
            }
        } catch (final IOException e) {
            // Without a hint the empty string is tried, both factory calls fail, and m_CerpCRS
            // stays null for the check below.
            final String crsHint = getProperty(Hint.CRS).orElse("");

            try {
                m_CerpCRS = CerpCRSFactory.getCerpCRS(crsHint);
            } catch (final Throwable t) {
                // Try CRS from WKT string as well
                try {
                    m_CerpCRS = CerpCRSFactory.getCerpCRSFromWKT(crsHint);
                } catch (final Throwable t2) {
                    log.error(String.format("Unable to create CRS for hint: '%s', nested exceptions: %s %s", crsHint,
                            t2.getMessage(), t.getMessage()), e);
                }
            }
        }

        // Throws NullPointerException carrying the accumulated message when neither the file nor
        // the hint produced a CRS.
        Preconditions.checkNotNull(m_CerpCRS, crsError.toString());

        final SingleCRS geotoolsCRS = m_CerpCRS.getGeotoolsCRS();
        // Geographic systems get "degree". Projected systems default to "meter" and then take the
        // WKT unit name, normalised by substring. Example: a unit named "US survey foot" contains
        // "foot" and becomes "feet"; a name containing "mile" becomes "miles". A parse failure
        // keeps "meter".
        String coordinateUnitString = "degree";

        if (geotoolsCRS instanceof ProjectedCRS) {
            final WKTUnitParser parser = new WKTUnitParser();
            final String wkt = geotoolsCRS.toWKT();
            coordinateUnitString = "meter";

            try {
                coordinateUnitString = parser.getUnitKey(wkt);
                final String coordinateUnitStringLowerCase = coordinateUnitString.toLowerCase();

                if (coordinateUnitStringLowerCase.contains("feet") || coordinateUnitStringLowerCase.contains("foot")
                        || coordinateUnitStringLowerCase.contains("ft")) {
                    coordinateUnitString = "feet";
                } else if (coordinateUnitStringLowerCase.contains("mile")) {
                    coordinateUnitString = "miles";
                }
            } catch (final ParseException e) {
                log.warn(String.format("Trying to parse: %s", wkt), e);
            }
        }

        Unit coordinateUnit;

        StandardUnitDB standardUnitDB = null;

        try {
            standardUnitDB = StandardUnitDB.instance();
        } catch (final UnitDBException e) {
            final String message = "Unable to get coordinate units.";
            log.error("Unable to get coordinate units.", e);
            close();
            throw new IOException("Unable to get coordinate units.", e);
        }

        // The unit is looked up by symbol first and then by name. It can remain null, and is
        // passed to createCRSVariable as it is.
        coordinateUnit = standardUnitDB.getBySymbol(coordinateUnitString);

        if (coordinateUnit == null) {
            coordinateUnit = standardUnitDB.getByName(coordinateUnitString);
        }

        // Time stays off unless the hint parses as "true". The reference date defaults to the epoch, a
        // non-numeric date hint makes Long.parseLong throw, and an unknown step name makes
        // NcTimeStep.valueOf throw.
        m_IncludeTime = Boolean.parseBoolean(getProperty(Hint.INCLUDE_TIME_DIMENSION).orElse("false"));

        // These hints are parsed whether or not time is enabled, so a bad date or step hint fails
        // open even with the time dimension off.
        final long refTime = Long.parseLong(getProperty(Hint.TIME_REFERENCE_DATE).orElse("0"));
        final NcTimeStep timeStep = NcTimeStep.valueOf(getProperty(Hint.TIME_STEP).orElse(String.valueOf(NcTimeStep.days)));

        // Supporting variables are added in the order time, y, x. This is the axis order that
        // readData's default section, getXIndex and getYIndex assume for the data variable.
        if (m_IncludeTime) {
            // Create the t coordinate variable
            Variable tVariable = null;

            try {
                tVariable = NetcdfVarCreatorIosp.createTimeVariable(p_NetcdfFile, TIME_VAR_NAME, new Date(refTime), 1, timeStep);
            } catch (final Exception e) {
                final String message = "Unable to create t coordinate variable.";
                log.error("Unable to create t coordinate variable.", e);
                close();
                throw new IOException("Unable to create t coordinate variable.", e);
            }

            m_SupportingVariables.add(tVariable);
        }

        // Create the y coordinate variable
        Variable yVariable = null;

        try {
            yVariable = NetcdfVarCreatorIosp.createYVariable(p_NetcdfFile, "y", coordinateUnitString, m_SizeY, true);
        } catch (final Exception e) {
            final String message = "Unable to create y coordinate variable.";
            log.error("Unable to create y coordinate variable.", e);
            close();
            throw new IOException("Unable to create y coordinate variable.", e);
        }

        m_SupportingVariables.add(yVariable);

        // Create the x coordinate variable
        Variable xVariable = null;

        try {
            xVariable = NetcdfVarCreatorIosp.createXVariable(p_NetcdfFile, "x", coordinateUnitString, m_SizeX, true);
        } catch (final Exception e) {
            final String message = "Unable to create x coordinate variable.";
            log.error("Unable to create x coordinate variable.", e);
            close();
            throw new IOException("Unable to create x coordinate variable.", e);
        }

        m_SupportingVariables.add(xVariable);

        // Create the data variable
        m_DataVariableName = getDataVariableName();

        // Create CRS variable
        Variable crsVar;

        try {
            crsVar = NetcdfVarCreatorIosp.createCRSVariable(m_CerpCRS, p_NetcdfFile, coordinateUnit);

            // The CRS variable is scalar; give it empty cached data
            NetcdfUtil.setCachedData(crsVar, Array.factory(crsVar.getDataType(), new int[] {}));
        } catch (final Exception e) {
            final String message = String.format("Unable to create CRS variable.");
            log.error(message, e);
            close();
            throw new IOException(message, e);
        }

        // Default long name is the file's base name followed by the variable name. Example:
        // "dem.tif" with no name hint gives "dem dem" when makeNetcdfName leaves "dem" unchanged.
        final String dataVarLongName = getProperty(Hint.DATA_VARIABLE_LONG_NAME).orElse(
                String.format("%s %s", Files.getNameWithoutExtension(raf.getLocation()), m_DataVariableName));
        final String dataVarUnits = getProperty(Hint.DATA_VARIABLE_UNITS).orElse("");
        Variable dataVariable = null;

        try {
            dataVariable = NetcdfVarCreatorIosp.createDataVariable(p_NetcdfFile, m_NcDataType, m_DataVariableName,
                    dataVarLongName, dataVarUnits, m_SupportingVariables, m_NoDataValue);
        } catch (final Exception e) {
            final String message = "Unable to create data variable.";
            log.error("Unable to create data variable.", e);
            close();
            throw new IOException("Unable to create data variable.", e);
        }

        // Assign CRS to data variable
        try {
            NetcdfVarCreatorIosp.assignCRSToDataVariable(p_NetcdfFile, m_CerpCRS, dataVariable, crsVar);
        } catch (final Exception e) {
            final String message = "Unable to assign CRS variable to data variable.";
            log.error("Unable to assign CRS variable to data variable.", e);
            close();
            throw new IOException("Unable to assign CRS variable to data variable.", e);
        }

        NetcdfVarCreatorIosp.addStandardGlobalAttributes(p_NetcdfFile,
                String.format("JEM NetCDF %s", this.getClass().getSimpleName()), "1.0", "USGS");
        NetcdfVarCreatorIosp.addSourceGlobalAttribute(p_NetcdfFile, this.getClass().getCanonicalName());
        // The history attribute records the source file's last-modified time.
        NetcdfVarCreatorIosp.addHistoryGlobalAttribute(p_NetcdfFile, String.format("Created %s",
                new Date(new File(raf.getLocation()).lastModified())));
        NetcdfVarCreatorIosp.addAuthorGlobalAttribute(p_NetcdfFile, "JEM");

        m_UsePixelByPixel = Boolean
                .parseBoolean(getProperty(Hint.USE_PIXEL_BY_PIXEL_FETCH).orElse("false"));

        // Called last, once every variable and attribute has been declared.
        NetcdfUtil.finish(p_NetcdfFile);
    }

    /** {@inheritDoc} */
    @Override
    public Array readData(final Variable p_Variable, @Nullable final Section p_Section) throws IOException,
            InvalidRangeException {
        // Coordinate variables are generated on first read and cached on the variable, so later
        // reads go through p_Variable.read at the bottom, and NetCDF-Java applies the section
        // there. The CRS variable was given empty cached data in open, so it always takes that
        // route. The data variable is never cached, so each of its reads goes back to the
        // coverage.
        final boolean hasCachedData = p_Variable.hasCachedData();

        if (hasCachedData == false) {
            final String shortName = NetcdfUtil.getName(p_Variable);

            if (m_SupportingVariables.contains(p_Variable)) {
                Array cacheData = null;

                if (shortName.equals("y")) {
                    cacheData = createYArray();
                } else if (shortName.equals("x")) {
                    cacheData = createXArray();
                } else if (shortName.equals(TIME_VAR_NAME)) {
                    cacheData = createTArray();
                } else {
                    // A listed supporting variable with an unexpected name closes the provider
                    // before failing.
                    final String message = String.format("Unknown variable! %s", shortName);
                    log.error(message);
                    close();
                    throw new IOException(message);
                }

                NetcdfUtil.setCachedData(p_Variable, cacheData);
            } else if (m_DataVariableName.equals(shortName)) {
                final boolean noSection = p_Section == null;

                // Check dimensions
                if (noSection == false) {
                    // The rank must be 2, or 3 with time, otherwise checkArgument throws
                    // IllegalArgumentException.
                    int expectedRank = 2;

                    if (m_IncludeTime) {
                        expectedRank++;
                    }

                    if (p_Section == null) {
                        // Do nothing
                    } else {
                        Preconditions.checkArgument(p_Section.getRank() == expectedRank,
                                "Invalid section rank. Expected %s but found %s.", expectedRank, p_Section.getRank());
                    }
                }

                // If no section, create one
                final Section section = p_Section == null ? new Section(m_IncludeTime ? new int[] { 1, m_SizeY, m_SizeX }
                        : new int[] { m_SizeY, m_SizeX }) : p_Section;

                // The cell-by-cell path prefetches the rectangle and then evaluates each cell.
                // Results are written relative to the section origin, so the output starts at
                // index 0. Example: with origin (y 5, x 7), grid cell (5, 7) lands at [0, 0]. The
                // time index written is always 0.
                if (m_UsePixelByPixel) {
                    final int[] shape = section.getShape();
                    final int yOrigin = section.getOrigin(getYIndex());
                    final int xOrigin = section.getOrigin(getXIndex());
                    final int ySize = section.getShape(getYIndex());
                    final int xSize = section.getShape(getXIndex());
                    final Array data = Array.factory(m_NcDataType.getDataType(), shape);
                    final Index index = data.getIndex();
                    m_Coverage.prefetch(new Rectangle(xOrigin, yOrigin, xSize, ySize));

                    for (final Range.Iterator yIter = section.getRange(getYIndex()).getIterator(); yIter.hasNext();) {
                        final int yGridIndex = yIter.next();
                        final int yIndex = yGridIndex - yOrigin;

                        for (final Range.Iterator xIter = section.getRange(getXIndex()).getIterator(); xIter.hasNext();) {
                            final int xGridIndex = xIter.next();
                            final int xIndex = xGridIndex - xOrigin;

                            if (m_IncludeTime) {
                                index.set(0, yIndex, xIndex);
                            } else {
                                index.set(yIndex, xIndex);
                            }

                            final Number value = getValueAt(xGridIndex, yGridIndex);
                            data.setObject(index, value);
                        }
                    }

                    return data;
                }
                return getValues(section);
            }
        }

        // Reached for cached variables and for uncached variables that are neither listed
        // supporting variables nor the data variable. Any failure here closes the provider before
        // rethrowing.
        try {
            return p_Variable.read(p_Section);
        } catch (final Throwable t) {
            log.error(String.format("%s: %s", p_Variable, p_Section), t);
            close();
            throw t;
        }
    }

    /**
     * Recognised read-parameter names. convert keeps a parameter only when its name equals a
     * constant exactly, and logs and skips any other name. In open, only SUGGESTED_TILE_SIZE
     * triggers any action.
     */
    private enum ParameterName {
        SUGGESTED_TILE_SIZE,
        USE_JAI_IMAGEREAD,
        USE_MULTITHREADING;

        static ImmutableMap<ParameterName, String> convert(final ImmutableMap<String, String> p_Parameters) {
            final Builder<ParameterName, String> builder = ImmutableMap.builder();

            for (final Map.Entry<String, String> entry : p_Parameters.entrySet()) {
                try {
                    final ParameterName parameterName = ParameterName.valueOf(entry.getKey());
                    builder.put(parameterName, entry.getValue());
                } catch (final IllegalArgumentException e) {
                    log.warn(String.format("Not a valid parameter name: %s", entry.getKey()), e);
                }
            }

            return builder.build();
        }
    }

    /** IO hints. */
    public enum Hint {
        /** A string denoting the CRS. */
        CRS,
        /** A string denoting the fill value of the data variable. */
        DATA_VARIABLE_FILL_VALUE,
        /** A string denoting the long name of the data variable. */
        DATA_VARIABLE_LONG_NAME,
        /** A string denoting the name of the data variable. */
        DATA_VARIABLE_NAME,
        /** A string denoting the units of the data variable. */
        DATA_VARIABLE_UNITS,
        /**
         * A boolean denoting whether or not to include time dimension. Defaults to false.
         */
        INCLUDE_TIME_DIMENSION,
        /** A long denoting the reference date (in milliseconds). */
        TIME_REFERENCE_DATE,
        /**
         * A TimeStep enum denoting hours, days, etc. Defaults to days.
         */
        TIME_STEP,
        /**
         * A boolean denoting whether or not to force the IOSP to fetch values pixel-by-pixel. Defaults to false.
         */
        USE_PIXEL_BY_PIXEL_FETCH;

        /**
         * Supplies the key used for environment variables and system properties. Example:
         * TIME_STEP becomes "GridCoverageIOSP.TIME_STEP".
         */
        @Override
        public String toString() {
            return String.format("%s.%s", GridCoverageIOSP.class.getSimpleName(), name());
        }
    }
}
