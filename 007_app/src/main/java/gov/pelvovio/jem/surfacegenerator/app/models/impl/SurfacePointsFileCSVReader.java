/*
 * Reads surface points from a CSV file whose first row is a header of three columns (x, y and
 * value, in any order) or four columns (a date format key first, then those three). open parses
 * the header once to find the column indexes, the date format and the variable name and units. It
 * then reopens the file after the header, and readNext returns one point per row until isEOF turns
 * true. The header text decides each column's role: "x" and "y" match exactly, any text containing
 * "lon" or "lat" is a coordinate, and anything else is the value column.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorConstants;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePointsFileReader;

import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.locationtech.jts.geom.Coordinate;

/**
 * The surface points csv file reader.
 *
 *
 */
public class SurfacePointsFileCSVReader extends AbstractModel implements ISurfacePointsFileReader {

	/**
	 * Marks a column role that the header did not supply.
	 */
	private static final int INVALID_INDEX = -1;
	private String m_DataVariableName;
	private SimpleDateFormat m_DateFormat;
	/**
	 * Starts true, so the reader reports end of file until open has succeeded.
	 */
	private boolean m_IsEOF;
	/**
	 * The lat and lon flags must agree; open rejects a header that has one without the other.
	 */
	private boolean m_LatEncountered;
	private boolean m_LonEncountered;
	private CSVParser m_Reader;
	/**
	 * Set to 0 only for a four-column header; otherwise it stays -1 and isTimeSeries is false.
	 */
	private int m_TimeIndex = INVALID_INDEX;
	private String m_Units;
	private int m_ValueIndex;
	private int m_XIndex = INVALID_INDEX;
	private int m_YIndex = INVALID_INDEX;

	public SurfacePointsFileCSVReader() {
		m_ValueIndex = INVALID_INDEX;
		m_Units = "";
		m_DataVariableName = "";
		m_DateFormat = null;
		m_LatEncountered = false;
		m_LonEncountered = false;
		m_IsEOF = true;
	}

	@Override
	public void close() {
		try {
			// m_Reader is null before open, so calling close first ends in the catch and is only
			// logged.
			m_Reader.close();
		} catch (Exception e) {
			log.error("Unable to close reader.", e);
		}
	}

	private void processDataVariableField(String p_ColumnHeader) {
		// Splits on parentheses: "Depth (m)" gives ["Depth", "m"], "Depth" gives ["Depth"], and
		// "Depth ()" gives ["Depth"], so units become "". "a (b) (c)" gives three tokens and is
		// rejected.
		List<String> tokens = Splitter.on(CharMatcher.is('(').or(CharMatcher.is(')'))).trimResults().omitEmptyStrings().splitToList(p_ColumnHeader);

		checkArgument(Range.closed(1, 2).contains(tokens.size()), "Invalid data variable column header: %s. Should be 'variable (units)'.", p_ColumnHeader);

		// The name passes through makeNetcdfName; units are kept as written.
		m_DataVariableName = NetcdfVarCreator.makeNetcdfName(tokens.get(0));

		if (tokens.size() == 2) {
			m_Units = tokens.get(1);
		} else {
			m_Units = "";
		}
	}

	@Override
	public String getSeriesName() {
		return m_DataVariableName;
	}

	@Override
	public String getSeriesUnits() {
		return m_Units;
	}

	@Override
	public boolean isEOF() {
		return m_IsEOF;
	}

	@Override
	public boolean isLatLon() {
		// True only when both a lon column and a lat column were seen in the header.
		if (m_LatEncountered && m_LonEncountered) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isTimeSeries() {
		if (m_TimeIndex != INVALID_INDEX) {
			return true;
		}
		return false;
	}

	@Override
	public void open(String p_FilePath) throws IOException {
		// Read and validate the header line.
		try (CSVParser reader = new CSVParser(new FileReader(p_FilePath), CSVFormat.DEFAULT)) {
			// Process header.
			CSVRecord line = Iterables.get(reader, 0);

			// An empty file makes Iterables.get throw IndexOutOfBoundsException; any column count
			// other than 3 or 4 throws IllegalStateException.
			checkState(Range.closed(3, 4).contains(line.size()), "Invalid number of columns: %s. Must be 3 or 4.", line.size());

			int i;

			if (line.size() == 3) {
				for (i = 0; i < line.size(); i++) {
					processHeaderField(line.get(i), i);
				}
			} else {
				// In a four-column header the first column must be a key of DATE_FORMATS; its
				// mapped pattern is then used in UTC to parse every row's time column.
				m_TimeIndex = 0;

				checkState(SurfaceGeneratorConstants.DATE_FORMATS.keySet().contains(line.get(m_TimeIndex)), "Invalid date format: %s. Valid date formats are: %s", line.get(m_TimeIndex), Arrays.toString(SurfaceGeneratorConstants.DATE_FORMATS.keySet().toArray()));

				m_DateFormat = new SimpleDateFormat(SurfaceGeneratorConstants.DATE_FORMATS.get(line.get(m_TimeIndex)));
				m_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				for (i = 1; i < line.size(); i++) {
					processHeaderField(line.get(i), i);
				}
			}

			// If two columns claim the same role, the later one overwrites the earlier index:
			// "x,x,v" leaves the y index at -1 and fails here. "lon,lat,Depth (m)" passes with
			// x=0, y=1, value=2 and units "m".
			checkState(m_XIndex != INVALID_INDEX, "Unable to determine x coordinate column.");
			checkState(m_YIndex != INVALID_INDEX, "Unable to determine y coordinate column.");
			checkState(m_LatEncountered == m_LonEncountered, "Header should have fields for X and Y or Lon and Lat.");
			checkState(m_ValueIndex != INVALID_INDEX, "Unable to determine data values column.");
		}

		// Open the file again and start on the second line.
		FileReader fileReader = new FileReader(p_FilePath);
		// This second parser stays open for readNext, while the try block closed the first. Each
		// Iterables.get call takes the next record from the parser's single stream, so the call
		// below skips the header.
		m_Reader = new CSVParser(fileReader, CSVFormat.DEFAULT);

		Iterables.get(m_Reader, 0);
		m_IsEOF = false;
	}

	private void processHeaderField(String p_FieldText, int p_FieldIndex) {
		String lowerCaseFieldText = p_FieldText.toLowerCase();

		// Order matters: an exact "x" is tested before "lon" and an exact "y" before "lat", so
		// "Longitude" becomes the x column with the lon flag set.
		if (p_FieldText.equalsIgnoreCase("x")) {
			m_XIndex = p_FieldIndex;
		} else if (lowerCaseFieldText.contains("lon")) {
			m_XIndex = p_FieldIndex;
			m_LonEncountered = true;
		} else if (p_FieldText.equalsIgnoreCase("y")) {
			m_YIndex = p_FieldIndex;
		} else if (lowerCaseFieldText.contains("lat")) {
			m_YIndex = p_FieldIndex;
			m_LatEncountered = true;
		} else {
			// If several columns fall through to here, the last one sets the value index, name and
			// units.
			m_ValueIndex = p_FieldIndex;
			processDataVariableField(p_FieldText);
		}
	}

	@Override
	public Optional<ISurfacePoint> readNext() throws IOException, ParseException {
		CSVRecord line = null;

		try {
			// When no records remain, Iterables.get throws IndexOutOfBoundsException, which is
			// caught below; both paths set EOF.
			line = Iterables.get(m_Reader, 0);

			if (line == null) {
				m_IsEOF = true;
				return Optional.empty();
			}
		} catch (IndexOutOfBoundsException e) {
			log.warn("End of file.", e);
			m_IsEOF = true;
			return Optional.empty();
		}

		List<String> values = Lists.newArrayList();

		// Each cell is cleaned: " 12.5 ft" becomes "12.5", while "abc" becomes "" and the row is
		// skipped.
		for (int i = 0; i < line.size(); i++) {
			// Keep only digits, '-', '.', '/' and the exponent characters 'e', 'E' and '+'; the time
			// column is only trimmed, so its format may hold ' ' and ':'.
			String col = i == m_TimeIndex ? line.get(i).trim() : CharMatcher.inRange('0', '9').or(CharMatcher.is('-')).or(CharMatcher.is('.')).or(CharMatcher.is('/')).or(CharMatcher.anyOf("eE+")).retainFrom(line.get(i).trim());

			// A skipped row returns empty without setting EOF, so callers must test isEOF rather
			// than stop on the first empty result.
			if (Strings.isNullOrEmpty(col)) {
				log.warn("Skipping line: " + line.toString());
				return Optional.empty();
			}

			values.add(col);
		}

		Optional<Date> timeStamp = Optional.empty();

		if (isTimeSeries()) {
			// Uses the pattern chosen from the header, in UTC; a cell that does not match throws
			// ParseException to the caller.
			timeStamp = Optional.of(m_DateFormat.parse(values.get(m_TimeIndex)));
		}

		// A cleaned coordinate that still is not a number, such as "/" left from "N/A", throws
		// NumberFormatException unwrapped.
		Coordinate coordinate = new Coordinate(Double.parseDouble(values.get(m_XIndex)), Double.parseDouble(values.get(m_YIndex)));
		Number value = Double.NaN;

		try {
			// A bad value cell is rethrown as IOException, with the cleaned row joined by commas.
			value = Double.parseDouble(values.get(m_ValueIndex));
		} catch (NumberFormatException e) {
			throw new IOException(String.format("Unable to read value for line: %s", values.stream().collect(Collectors.joining(","))), e);
		}

		// The lat/lon flag comes from the header, so every point from one file carries the same
		// flag.
		ISurfacePoint point = new SurfacePoint(timeStamp, coordinate, this.isLatLon(), value);

		try {
			// Any failure to validate is rewrapped as IOException, so callers handle a single
			// exception type.
			point.validateModel();
		} catch (Exception e) {
			throw new IOException(e);
		}

		return Optional.of(point);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("csvReader", m_Reader)
				.add("seriesName", m_DataVariableName)
				.add("seriesUnits", m_Units)
				.add("timeIndex", m_TimeIndex)
				.add("xValue", m_XIndex)
				.add("yValue", m_YIndex)
				.add("valueIndex", m_ValueIndex)
				.add("dateFormat", m_DateFormat)
				.add("isLatLon", isLatLon())
				.toString();
	}

	@Override
	public void validateModel() throws Exception {
	}
}
