// Stands in for GeoTools' org.geotools.gce.geotiff.GeoTiffReader: reads a GeoTIFF file through the JDK's
// TIFF ImageIO plug-in. The grid-to-world transform comes from the ModelPixelScale and ModelTiepoint
// tags (or ModelTransformation), the CRS from the EPSG code in the GeoKeys (decoded by the referencing
// factory), the no-data value from GDAL's GDAL_NODATA tag. A CRS given by its parameters instead of an
// EPSG code is not decoded: the reader then reports the default CRS, as for a file without one.
package org.geotools.gce.geotiff;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;

import org.apache.sis.measure.NumberRange;
import org.geotools.coverage.Category;
import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.opengis.coverage.SampleDimensionType;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeoTiffReader extends AbstractGridCoverage2DReader {
	private static final Logger LOG = Logger.getLogger(GeoTiffReader.class.getName());

	// GDAL's no-data tag, and GeoTIFF 1.0 keys
	private static final int GDAL_NODATA = 42113;
	private static final int GT_MODEL_TYPE = 1024;
	private static final int GT_RASTER_TYPE = 1025;
	private static final int GEOGRAPHIC_TYPE = 2048;
	private static final int PROJECTED_CS_TYPE = 3072;
	private static final int MODEL_TYPE_GEOGRAPHIC = 2;
	private static final int RASTER_PIXEL_IS_POINT = 2;
	private static final int USER_DEFINED = 32767;

	private final File file;
	private final Envelope2D envelope;

	public GeoTiffReader(Object input) throws IOException {
		file = toFile(input);
		final TIFFDirectory dir = readDirectory(file);

		if (dir == null) {
			throw new IOException("Not a georeferenced TIFF file: " + input);
		}

		final int width = dir.getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_WIDTH).getAsInt(0);
		final int height = dir.getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_LENGTH).getAsInt(0);
		final Map<Integer, Integer> keys = geoKeys(dir);

		originalGridRange = new GridEnvelope2D(0, 0, width, height);
		crs = decodeCRS(keys);

		final Rectangle2D bounds = gridToWorld(dir, keys).createTransformedShape(originalGridRange).getBounds2D();
		envelope = new Envelope2D(crs, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	/** The first image's TIFF tags, if the source is a TIFF file whose tags place it in the world; else null. */
	static TIFFDirectory readDirectory(Object source) throws IOException {
		final File file = toFile(source);

		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			if (in == null) {
				return null;
			}

			final ImageReader reader = tiffReader(in);

			if (reader == null) {
				return null;
			}

			try {
				reader.setInput(in, true, false);
				final TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
				final boolean placed = dir.containsTIFFField(GeoTIFFTagSet.TAG_MODEL_TRANSFORMATION)
						|| dir.containsTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT)
						&& dir.containsTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE);

				return placed ? dir : null;
			} finally {
				reader.dispose();
			}
		}
	}

	private static File toFile(Object source) throws IOException {
		if (source instanceof File) {
			return (File) source;
		}

		if (source instanceof String) {
			return new File((String) source);
		}

		throw new IOException("Not a file: " + source);
	}

	private static ImageReader tiffReader(ImageInputStream in) {
		for (final Iterator<ImageReader> it = ImageIO.getImageReaders(in); it.hasNext();) {
			final ImageReader reader = it.next();

			if (Arrays.asList(reader.getOriginatingProvider().getFormatNames()).contains("tiff")) {
				return reader;
			}

			reader.dispose();
		}

		return null;
	}

	/** GeoKey id to value, for the keys whose value is stored in the directory itself (short values). */
	private static Map<Integer, Integer> geoKeys(TIFFDirectory dir) {
		final Map<Integer, Integer> keys = new HashMap<>();
		final TIFFField field = dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY);

		if (field != null) {
			// header: version, revision, minor revision, number of keys; then 4 shorts per key:
			// id, tag holding the value (0: the value is the 4th short), count, value or offset
			for (int k = 0, i = 4; k < field.getAsInt(3) && i + 3 < field.getCount(); k++, i += 4) {
				if (field.getAsInt(i + 1) == 0) {
					keys.put(field.getAsInt(i), field.getAsInt(i + 3));
				}
			}
		}

		return keys;
	}

	private static CoordinateReferenceSystem decodeCRS(Map<Integer, Integer> keys) {
		final Integer code = keys.getOrDefault(GT_MODEL_TYPE, 0) == MODEL_TYPE_GEOGRAPHIC ? keys.get(GEOGRAPHIC_TYPE)
				: keys.getOrDefault(PROJECTED_CS_TYPE, keys.get(GEOGRAPHIC_TYPE));

		if (code != null && code > 0 && code != USER_DEFINED) {
			try {
				return ReferencingFactoryFinder.getCRSAuthorityFactory("EPSG", null)
						.createCoordinateReferenceSystem("EPSG:" + code);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Cannot decode EPSG:" + code, e);
			}
		}

		return AbstractGridFormat.getDefaultCRS();
	}

	/** From cell corner (column, row) to world coordinates. */
	private static AffineTransform gridToWorld(TIFFDirectory dir, Map<Integer, Integer> keys) {
		final AffineTransform gridToWorld;
		final TIFFField matrix = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TRANSFORMATION);

		if (matrix != null) {
			// row-major 4 x 4 matrix; x and y rows only
			gridToWorld = new AffineTransform(matrix.getAsDouble(0), matrix.getAsDouble(4), matrix.getAsDouble(1),
					matrix.getAsDouble(5), matrix.getAsDouble(3), matrix.getAsDouble(7));
		} else {
			// tie point (I, J, K, X, Y, Z): cell (I, J) lies at (X, Y); scale (Sx, Sy, Sz), rows going south
			final TIFFField tie = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT);
			final TIFFField scale = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE);
			final double sx = scale.getAsDouble(0);
			final double sy = scale.getAsDouble(1);

			gridToWorld = new AffineTransform(sx, 0, 0, -sy, tie.getAsDouble(3) - tie.getAsDouble(0) * sx,
					tie.getAsDouble(4) + tie.getAsDouble(1) * sy);
		}

		if (keys.getOrDefault(GT_RASTER_TYPE, 0) == RASTER_PIXEL_IS_POINT) {
			// the coordinates name cell centres
			gridToWorld.translate(-0.5, -0.5);
		}

		return gridToWorld;
	}

	@Override
	public GridCoverage2D read(GeneralParameterValue[] parameters) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			final ImageReader reader = tiffReader(in);

			if (reader == null) {
				throw new IOException("No TIFF reader for " + file);
			}

			try {
				reader.setInput(in, true, false);
				final TIFFImageReadParam param = new TIFFImageReadParam();
				param.setReadUnknownTags(true); // for GDAL_NODATA
				final BufferedImage image = reader.read(0, param);
				final TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
				final SampleDimensionType type = sampleType(image.getSampleModel().getDataType(),
						dir.getTIFFField(BaselineTIFFTagSet.TAG_SAMPLE_FORMAT));
				final List<Category> categories = new ArrayList<>();
				final TIFFField noData = dir.getTIFFField(GDAL_NODATA);

				if (noData != null) {
					final String text = noData.getAsString(0).trim();
					final double value = text.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(text);
					categories.add(new Category(Category.NODATA.getName(), NumberRange.create(value, true, value, true)));
				}

				final GridSampleDimension[] bands = new GridSampleDimension[image.getSampleModel().getNumBands()];
				Arrays.fill(bands, new GridSampleDimension(type, categories));

				return new GridCoverage2D(file.getName(), image, envelope, bands);
			} finally {
				reader.dispose();
			}
		}
	}

	private static SampleDimensionType sampleType(int dataBufferType, TIFFField sampleFormat) {
		final int format = sampleFormat == null ? BaselineTIFFTagSet.SAMPLE_FORMAT_UNSIGNED_INTEGER : sampleFormat.getAsInt(0);

		switch (dataBufferType) {
		case DataBuffer.TYPE_BYTE:
			return format == BaselineTIFFTagSet.SAMPLE_FORMAT_SIGNED_INTEGER ? SampleDimensionType.SIGNED_8BITS
					: SampleDimensionType.UNSIGNED_8BITS;
		case DataBuffer.TYPE_USHORT:
			return SampleDimensionType.UNSIGNED_16BITS;
		case DataBuffer.TYPE_SHORT:
			return SampleDimensionType.SIGNED_16BITS;
		case DataBuffer.TYPE_INT:
			return format == BaselineTIFFTagSet.SAMPLE_FORMAT_UNSIGNED_INTEGER ? SampleDimensionType.UNSIGNED_32BITS
					: SampleDimensionType.SIGNED_32BITS;
		case DataBuffer.TYPE_FLOAT:
			return SampleDimensionType.REAL_32BITS;
		default:
			return SampleDimensionType.REAL_64BITS;
		}
	}
}
