// Stands in for the readers of GeoTools' shapefile plugin (not served): reads the records of a
// .shp file as JTS geometries (polygon rings sorted into shells and holes by orientation), the
// .dbf attributes with a Java type per field, and the .prj CRS through the referencing
// replacement.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.geotools.factory.BasicFactories;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

class ShapefileReader {
	private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

	private final SimpleFeatureTypeImpl m_Schema;
	private final List<SimpleFeature> m_Features;

	ShapefileReader(File p_ShpFile, String p_TypeName) throws IOException {
		ByteBuffer shp = read(p_ShpFile, ".shp").order(ByteOrder.BIG_ENDIAN);
		if (shp.limit() < 100 || shp.getInt(0) != 9994) {
			throw new IOException("Not a shapefile: " + p_ShpFile);
		}
		shp.order(ByteOrder.LITTLE_ENDIAN);
		int shapeType = shp.getInt(32);

		ByteBuffer dbf = read(p_ShpFile, ".dbf");
		Charset charset = StandardCharsets.ISO_8859_1;
		File cpg = sibling(p_ShpFile, ".cpg");
		if (cpg.exists()) {
			try {
				charset = Charset.forName(Files.readString(cpg.toPath(), StandardCharsets.US_ASCII).trim());
			} catch (IllegalArgumentException unknownCharset) {
				// keeps ISO-8859-1
			}
		}

		List<String> names = new ArrayList<>();
		List<Class<?>> bindings = new ArrayList<>();
		names.add("the_geom");
		bindings.add(geometryBinding(shapeType));
		int headerLength = dbf.getShort(8) & 0xFFFF;
		int recordLength = dbf.getShort(10) & 0xFFFF;
		List<char[]> fields = new ArrayList<>(); // type, length, decimal count
		for (int offset = 32; offset + 32 <= headerLength && dbf.get(offset) != 0x0D; offset += 32) {
			String name = string(dbf, offset, 11, StandardCharsets.ISO_8859_1);
			int nul = name.indexOf('\0');
			names.add(nul < 0 ? name : name.substring(0, nul));
			char[] field = { (char) dbf.get(offset + 11), (char) (dbf.get(offset + 16) & 0xFF),
					(char) (dbf.get(offset + 17) & 0xFF) };
			fields.add(field);
			bindings.add(binding(field));
		}

		m_Schema = new SimpleFeatureTypeImpl(p_TypeName, names, bindings, readCRS(p_ShpFile));

		List<SimpleFeature> features = new ArrayList<>();
		int recordCount = dbf.getInt(4);
		int position = 100;
		for (int record = 0; record < recordCount && position + 12 <= shp.limit(); record++) {
			shp.order(ByteOrder.BIG_ENDIAN);
			int contentLength = shp.getInt(position + 4) * 2;
			shp.order(ByteOrder.LITTLE_ENDIAN);
			Geometry geometry = readGeometry(shp, position + 8);
			position += 8 + contentLength;

			int start = headerLength + record * recordLength;
			if (dbf.get(start) == '*') {
				continue; // deleted record
			}
			Object[] values = new Object[names.size()];
			values[0] = geometry;
			int offset = start + 1;
			for (int i = 0; i < fields.size(); i++) {
				char[] field = fields.get(i);
				values[i + 1] = value(field, string(dbf, offset, field[1], charset).trim());
				offset += field[1];
			}
			features.add(new SimpleFeatureImpl(p_TypeName + "." + (record + 1), m_Schema, values));
		}
		m_Features = Collections.unmodifiableList(features);
	}

	SimpleFeatureTypeImpl getSchema() {
		return m_Schema;
	}

	List<SimpleFeature> getFeatures() {
		return m_Features;
	}

	private static File sibling(File p_ShpFile, String p_Extension) {
		String path = p_ShpFile.getPath();
		File file = new File(path.substring(0, path.length() - 4) + p_Extension);
		if (!file.exists()) {
			File upper = new File(path.substring(0, path.length() - 4) + p_Extension.toUpperCase());
			if (upper.exists()) {
				return upper;
			}
		}
		return file;
	}

	private static ByteBuffer read(File p_ShpFile, String p_Extension) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(sibling(p_ShpFile, p_Extension).toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String string(ByteBuffer p_Buffer, int p_Offset, int p_Length, Charset p_Charset) {
		return new String(p_Buffer.array(), p_Offset, p_Length, p_Charset);
	}

	/** The CRS of the .prj file, or null when there is none or it cannot be read. */
	private static CoordinateReferenceSystem readCRS(File p_ShpFile) {
		File prj = sibling(p_ShpFile, ".prj");
		if (!prj.exists()) {
			return null;
		}
		try {
			String wkt = Files.readString(prj.toPath(), StandardCharsets.ISO_8859_1).trim();
			return new BasicFactories(null).getCRSFactory().createFromWKT(wkt);
		} catch (Exception exception) {
			System.getLogger(ShapefileReader.class.getName()).log(
					System.Logger.Level.WARNING, "Unable to read " + prj, exception);
			return null;
		}
	}

	private static Class<?> geometryBinding(int p_ShapeType) throws IOException {
		switch (p_ShapeType % 10) {
		case 1:
			return Point.class;
		case 3:
			return MultiLineString.class;
		case 5:
			return MultiPolygon.class;
		case 8:
			return MultiPoint.class;
		default:
			throw new IOException("Shape type " + p_ShapeType + " not supported");
		}
	}

	/** The class of a .dbf field's values from its type, length and decimal count. */
	private static Class<?> binding(char[] p_Field) {
		switch (Character.toUpperCase(p_Field[0])) {
		case 'N':
			if (p_Field[2] == 0) {
				return p_Field[1] < 10 ? Integer.class : p_Field[1] < 19 ? Long.class : BigDecimal.class;
			}
			return Double.class;
		case 'F':
			return Double.class;
		case 'D':
			return Date.class;
		case 'L':
			return Boolean.class;
		default:
			return String.class;
		}
	}

	/** A field's value, or null when it is empty or does not parse. */
	private static Object value(char[] p_Field, String p_Text) {
		Class<?> binding = binding(p_Field);
		if (binding == String.class) {
			return p_Text;
		}
		try {
			if (binding == Integer.class) {
				return Integer.valueOf(p_Text);
			} else if (binding == Long.class) {
				return Long.valueOf(p_Text);
			} else if (binding == BigDecimal.class) {
				return new BigDecimal(p_Text);
			} else if (binding == Double.class) {
				return Double.valueOf(p_Text);
			} else if (binding == Date.class) {
				LocalDate date = LocalDate.parse(p_Text, DateTimeFormatter.BASIC_ISO_DATE);
				return Date.from(date.atStartOfDay(ZoneOffset.UTC).toInstant());
			}
		} catch (RuntimeException unparsable) {
			return null;
		}
		// Boolean
		if (p_Text.isEmpty() || "?".equals(p_Text)) {
			return null;
		}
		return "TtYy".indexOf(p_Text.charAt(0)) >= 0;
	}

	/** The geometry of the record whose content starts at the offset (little-endian). */
	private static Geometry readGeometry(ByteBuffer p_Shp, int p_Offset) throws IOException {
		int type = p_Shp.getInt(p_Offset);
		if (type == 0) {
			return null;
		}
		switch (type % 10) {
		case 1:
			return GEOMETRY_FACTORY.createPoint(
					new Coordinate(p_Shp.getDouble(p_Offset + 4), p_Shp.getDouble(p_Offset + 12)));
		case 8:
			return GEOMETRY_FACTORY.createMultiPointFromCoords(
					coordinates(p_Shp, p_Offset + 40, 0, p_Shp.getInt(p_Offset + 36)));
		case 3:
		case 5:
			int numParts = p_Shp.getInt(p_Offset + 36);
			int numPoints = p_Shp.getInt(p_Offset + 40);
			int pointsOffset = p_Offset + 44 + 4 * numParts;
			List<Coordinate[]> parts = new ArrayList<>();
			for (int part = 0; part < numParts; part++) {
				int first = p_Shp.getInt(p_Offset + 44 + 4 * part);
				int end = part + 1 < numParts ? p_Shp.getInt(p_Offset + 48 + 4 * part) : numPoints;
				parts.add(coordinates(p_Shp, pointsOffset, first, end));
			}
			return type % 10 == 3 ? lines(parts) : polygons(parts);
		default:
			throw new IOException("Shape type " + type + " not supported");
		}
	}

	private static Coordinate[] coordinates(ByteBuffer p_Shp, int p_PointsOffset, int p_First, int p_End) {
		Coordinate[] coordinates = new Coordinate[p_End - p_First];
		for (int i = p_First; i < p_End; i++) {
			int offset = p_PointsOffset + 16 * i;
			// Only x and y are read, so Z and M shapes lose their z values, whereas GeoTools keeps
			// z in each coordinate it reads.
			coordinates[i - p_First] = new Coordinate(p_Shp.getDouble(offset), p_Shp.getDouble(offset + 8));
		}
		return coordinates;
	}

	private static MultiLineString lines(List<Coordinate[]> p_Parts) {
		LineString[] lines = new LineString[p_Parts.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = GEOMETRY_FACTORY.createLineString(p_Parts.get(i));
		}
		return GEOMETRY_FACTORY.createMultiLineString(lines);
	}

	/**
	 * Clockwise rings are shells and counter-clockwise rings holes (the shapefile rule); each hole
	 * goes to the smallest shell that holds it, and a hole that no shell holds becomes a shell.
	 */
	private static MultiPolygon polygons(List<Coordinate[]> p_Parts) {
		List<LinearRing> shells = new ArrayList<>();
		List<LinearRing> holes = new ArrayList<>();
		for (Coordinate[] part : p_Parts) {
			if (part.length > 0 && !part[0].equals2D(part[part.length - 1])) {
				Coordinate[] closed = new Coordinate[part.length + 1];
				System.arraycopy(part, 0, closed, 0, part.length);
				closed[part.length] = part[0].copy();
				part = closed;
			}
			if (part.length < 4) {
				continue;
			}
			LinearRing ring = GEOMETRY_FACTORY.createLinearRing(part);
			(Orientation.isCCW(part) ? holes : shells).add(ring);
		}
		if (shells.isEmpty()) {
			shells.addAll(holes);
			holes.clear();
		}
		List<List<LinearRing>> shellHoles = new ArrayList<>();
		for (int i = 0; i < shells.size(); i++) {
			shellHoles.add(new ArrayList<>());
		}
		for (LinearRing hole : holes) {
			int best = -1;
			for (int i = 0; i < shells.size(); i++) {
				LinearRing shell = shells.get(i);
				if (shell.getEnvelopeInternal().covers(hole.getEnvelopeInternal())
						&& PointLocation.isInRing(hole.getCoordinateN(0), shell.getCoordinates())
						&& (best < 0 || shells.get(best).getEnvelopeInternal().covers(shell.getEnvelopeInternal()))) {
					best = i;
				}
			}
			if (best < 0) {
				shells.add(hole);
				shellHoles.add(new ArrayList<>());
			} else {
				shellHoles.get(best).add(hole);
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			polygons[i] = GEOMETRY_FACTORY.createPolygon(shells.get(i),
					shellHoles.get(i).toArray(new LinearRing[0]));
		}
		return GEOMETRY_FACTORY.createMultiPolygon(polygons);
	}
}
