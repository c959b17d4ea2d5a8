/*
 * Exposes a delimited text time series as a NetCDF dataset with a time variable and a
 * two-dimensional timeseries variable over time and cells. The header row names the time column
 * and then one column per cell; each later row holds a date or an integer time index, followed by
 * one value per cell. isValidFile detects the quote, separator, splitter and time column kind and
 * stores them in fields that open then relies on, so detection must run on the same instance first
 * or open runs it again. open reads every row, builds the time axis and keeps the values as
 * strings, and readData parses them into the chosen numeric type on each read.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;

import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfDimCreatorUGIosp;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIosp;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.nc2.util.CancelTask;
import ucar.unidata.io.RandomAccessFile;

public class TimeSeriesTextIOSP extends AbstractIOServiceProvider {

	/**
	 * Keys of the hint map read by the static open: REFERENCE_DATE takes a Long of epoch
	 * milliseconds or a Date, DATA_TYPE takes an NcDataType and FILL_VALUE takes a Number.
	 */
	public enum Hint {
		DATA_TYPE, FILL_VALUE, REFERENCE_DATE
	}

	/**
	 * Mapping of date string on a file to SimpleDateFormat pattern
	 */
	private static final ImmutableMultimap<String, String> DATE_FORMATS;

	/**
	 * Mapping of time index string into NcTimeStep
	 */
	private static final ImmutableMap<String, NcTimeStep> DATE_INDEX_FORMATS;

	private static final Set<String> EXTENSIONS = Sets.newHashSet("txt", "csv");

	private static final Logger log = Logger.getLogger(TimeSeriesTextIOSP.class);

	/**
	 * Compared with the first character of the header line; when one matches, that character
	 * becomes the delimiter the splitter cuts on.
	 */
	private static final Set<String> QUOTES = Sets.newLinkedHashSet(Lists.newArrayList("'", "\"", ""));

	/**
	 * Environment variable or system property that allows the user to set a
	 * reference timestamp.
	 */
	public static final String REF_DATE_PROPERTY = String.format("%s.RefDate", TimeSeriesTextIOSP.class.getSimpleName());

	/**
	 * Tried in this order against the header line, so a header containing both a tab and a comma
	 * is split on tabs.
	 */
	private static final Set<String> SEPARATORS = Sets.newLinkedHashSet(Lists.newArrayList("\t", ",", " "));

	static {
		// Time index format
		Map<String, NcTimeStep> timesteps = Maps.newLinkedHashMap();
		// Each key is a time step's name minus its last character, so the constant days is stored
		// as day and matches any header that starts with day, including days.
		for (NcTimeStep timestep : NcTimeStep.values()) {
			String timestepName = timestep.toString();
			timestepName = timestepName.substring(0, timestepName.length() - 1);
			timesteps.put(timestepName, timestep);
		}
		DATE_INDEX_FORMATS = ImmutableMap.copyOf(timesteps);

		// Date format
		ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();
		// Keys are header labels for the first column, matched case-insensitively; isValidFile
		// takes only the first pattern under the matched key, so Date starts with the pattern that
		// includes the time of day. The distinct patterns also serve as fallbacks while open
		// parses dates.
		builder.put("YYYY-MM-DD HH:MM:SS", "yyyy-MM-dd kk:mm:ss");
		builder.put("YYYY-MM-DD", "yyyy-MM-dd");
		builder.put("YYYY/MM/DD HH:MM:SS", "yyyy/MM/dd kk:mm:ss");
		builder.put("YYYY/MM/DD", "yyyy/MM/dd");
		builder.putAll("Date", "yyyy-MM-dd kk:mm:ss", "yyyy-MM-dd");
		builder.put("YYYY-MM-DD", "yyyy-MM-dd");
		DATE_FORMATS = builder.build();
	}

	public static Multimap<String, String> getDateFormats() {
		return DATE_FORMATS;
	}

	public static Set<String> getExtensions() {
		return ImmutableSet.copyOf(EXTENSIONS);
	}

	public static Set<String> getQuotes() {
		return ImmutableSet.copyOf(QUOTES);
	}

	public static Set<String> getSeparators() {
		return ImmutableSet.copyOf(SEPARATORS);
	}

	public static NetcdfFile open(String p_Location) throws IOException {
		return open(p_Location, null);
	}

	@SuppressWarnings("unchecked")
	public static NetcdfFile open(String p_Location, Map<Hint, ? extends Object> p_Hints) throws IOException {
		ImmutableMap<Hint, Object> hints = ImmutableMap.copyOf(p_Hints == null ? new HashMap<Hint, Object>() : p_Hints);
		TimeSeriesTextIOSP iosp = new TimeSeriesTextIOSP();
		RandomAccessFile raf = new RandomAccessFile(p_Location, "r");
		// Detection runs here, before the NetCDF file is built, and leaves the splitter set so
		// that open does not detect again; the file is closed before throwing for an invalid file
		// or a bad reference date.
		if (!iosp.isValidFile(raf)) {
			raf.close();
			throw new IOException(new StringBuilder("Invalid file: ").append(p_Location).toString());
		}
		Hint hint = Hint.REFERENCE_DATE;
		if (hints.containsKey(hint)) {
			try {
				Object dateObj = hints.get(hint);
				// A Long is read as epoch milliseconds; a value of any type other than Long or
				// Date ends the open with an IOException.
				if (dateObj instanceof Long) {
					iosp.setDateStart(new Date((Long.class.cast(hints.get(hint))).longValue()));
				}
				else if (dateObj instanceof Date) {
					iosp.setDateStart(Date.class.cast(hints.get(hint)));
				}
				else {
					raf.close();
					throw new IOException(new StringBuilder("Unable to retrieve reference time stamp. Unhandled type: ")
						.append(dateObj.getClass().getCanonicalName()).toString());
				}
			}
			catch (ClassCastException e) {
				raf.close();
				throw new IOException("Unable to retrieve reference time stamp.", e);
			}
		}
		hint = Hint.DATA_TYPE;
		if (hints.containsKey(hint)) {
			// A hint of the wrong type makes these casts throw ClassCastException; the stored
			// values are read later by open and readData.
			iosp.m_DataType = NcDataType.class.cast(hints.get(hint));
		}
		hint = Hint.FILL_VALUE;
		if (hints.containsKey(hint)) {
			iosp.m_FillValue = Number.class.cast(hints.get(hint));
		}
		NetcdfFile ncfile = NetcdfIospUtil.createNetcdfFile(iosp, raf);

		return ncfile;
	}

	/**
	 * Chooses the parser by boxed or primitive class, so Integer.class and int.class behave alike;
	 * malformed text throws NumberFormatException, and a class outside the six handled throws
	 * IllegalArgumentException.
	 */
	private static Number parse(String p_NumberString, Class<? extends Number> p_Type) throws NumberFormatException {

		Preconditions.checkArgument((p_NumberString != null), "String to parse cannot be null.");

		Number number = null;

		if (p_Type.equals(Byte.class) || p_Type.equals(byte.class)) {
			number = Byte.parseByte(p_NumberString);
		}
		else if (p_Type.equals(Double.class) || p_Type.equals(double.class)) {
			number = Double.parseDouble(p_NumberString);
		}
		else if (p_Type.equals(Float.class) || p_Type.equals(float.class)) {
			number = Float.parseFloat(p_NumberString);
		}
		else if (p_Type.equals(Integer.class) || p_Type.equals(int.class)) {
			number = Integer.parseInt(p_NumberString);
		}
		else if (p_Type.equals(Long.class) || p_Type.equals(long.class)) {
			number = Long.parseLong(p_NumberString);
		}
		else if (p_Type.equals(Short.class) || p_Type.equals(short.class)) {
			number = Short.parseShort(p_NumberString);
		}
		else {
			throw new IllegalArgumentException(new StringBuilder("Unknown class type: ").append(p_Type.getSimpleName()).toString());
		}

		return number;
	}

	/**
	 * Reference start date of the time series
	 */
	private Date m_DateStart;

	/**
	 * SimpleDateFormat pattern of the first column in the text file. This field
	 * will be NULL if a time index was in the file instead of a date.
	 */
	private String m_DateColumn;

	/**
	 * The temporal frequency of the data.
	 */
	private NcTimeStep m_DateTimeStep;

	/**
	 * Maintain the lines in the file
	 */
	private Array m_LinesArray;

	/**
	 * The data type of all the data columns. Null if not given as a hint, then
	 * defaults to DOUBLE.
	 */
	private NcDataType m_DataType;

	/**
	 * Fill value of the data variable.
	 */
	private Number m_FillValue;

	/**
	 * Quote to parse files with. Initially empty as it is determined at runtime.
	 */
	private String m_Quote = "";

	/**
	 * Separator to parse csv files with. Initially empty as it is determined at
	 * runtime.
	 */
	private String m_Separator = "";

	/**
	 * Built by isValidFile from the detected quote and separator; open splits every line with it
	 * and takes a non-null value to mean that detection has already run.
	 */
	private Splitter m_Splitter;

	public static final String ATTR_CELL_NAMES = "cell_names";

	public static final String TIME_VARIABLE_NAME = "Time".toLowerCase();

	public static final String VARNAME_TIMESERIES = "timeseries";

	public TimeSeriesTextIOSP() {
		super();

		m_DateColumn = null;
		m_DateTimeStep = null;

		setDateStart(null);
	}

	@Override
	public void close() throws IOException {

		super.close();
	}

	private Date getDateStart() {
		return m_DateStart;
	}

	public String getFileTypeDescription() {
		return "Time Series Text File";
	}

	public String getFileTypeId() {
		return "TimeSeriesText";
	}

	/**
	 * Accepts a txt or csv file whose header splits into at least two fields and whose first field
	 * is a known date label or begins with a time-step name, recording what it finds in the
	 * instance's fields. Example: the header "Date","c1","c2" sets the quote to a double quote and
	 * the separator to a comma, splits into Date, c1 and c2, and picks the pattern yyyy-MM-dd
	 * kk:mm:ss.
	 */
	public boolean isValidFile(RandomAccessFile p_RAF) throws IOException {

		// File extension
		String fileExtension = Files.getFileExtension(p_RAF.getLocation()).toLowerCase();
		boolean validFile = EXTENSIONS.contains(fileExtension);

		if (!validFile) {
			return false;
		}

		// Quote
		p_RAF.seek(0);
		String line = p_RAF.readLine();

		if (line == null || line.isEmpty()) {
			return false;
		}

		String firstChar = new String(new char[] { line.charAt(0) });
		if (QUOTES.contains(firstChar)) {
			m_Quote = firstChar;
		}
		else {
			m_Quote = "";
		}

		// Determine separator based on separator order specified in the class
		for (String separator : SEPARATORS) {
			if (line.contains(separator)) {
				m_Separator = separator;
				break;
			}
		}

		if (m_Separator.isEmpty()) {
			return false;
		}

		m_Splitter = Splitter.on(m_Separator);

		if (!m_Quote.isEmpty()) {
			// With a quote, the line is split on the quote character and separator characters are
			// trimmed from the ends of each piece, so the separators between quoted fields trim to
			// empty strings and are dropped; "a","b" yields a and b.
			m_Splitter = Splitter.on(m_Quote).omitEmptyStrings().trimResults(CharMatcher.is(m_Separator.charAt(0)));
		}
		else {
			m_Splitter = m_Splitter.trimResults();
		}

		// Time Series
		List<String> split = m_Splitter.splitToList(line);

		// A header needs the time column plus at least one cell column.
		if (split.size() < 2) {
			return false;
		}

		// Check Variable Header
		String dateColumn = split.get(0).toLowerCase();

		for (Entry<String, Collection<String>> dateFormatEntry : DATE_FORMATS.asMap().entrySet()) {
			if (dateColumn.equalsIgnoreCase(dateFormatEntry.getKey())) {
				m_DateColumn = Iterables.get(dateFormatEntry.getValue(), 0);
				break;
			}
		}

		// The header is tried as a time-index label only when no date label matched, so a date
		// label always wins.
		if (m_DateColumn == null) {
			for (Entry<String, NcTimeStep> dateIndexFormat : DATE_INDEX_FORMATS.entrySet()) {
				if (dateColumn.startsWith(dateIndexFormat.getKey())) {
					m_DateTimeStep = dateIndexFormat.getValue();
					break;
				}
			}
		}
		else {
			return true;
		}

		if (m_DateTimeStep == null) {
			return false;
		}

		return true;
	}

	/**
	 * Reads the whole file with the platform default charset, turns the header into cell names and
	 * each later row into a time step, then defines the dimensions, variables and attributes and
	 * finishes the file. Each data row must have at least as many fields as the header, because
	 * cell values are taken by header position.
	 */
	@Override
	public void open(RandomAccessFile p_RAF, NetcdfFile p_NetcdfFile, CancelTask p_CancelTask) throws IOException {
		super.open(p_RAF, p_NetcdfFile, p_CancelTask);

		String _location = p_RAF.getLocation();

		if ((m_Splitter == null) && !isValidFile(p_RAF)) {
			throw new IOException("Invalid file.");
		}

		// Read in lines and split
		List<List<String>> lines = Lists.transform(Files.readLines(new File(_location), Charset.defaultCharset()), new Function<String, List<String>>() {
			@Override
			public List<String> apply(String p_Line) {
				return m_Splitter.splitToList(p_Line);
			}
		});

		// Get the header
		List<String> header = lines.remove(0);

		// Parse the dates
		int[] timesteps;

		Date startDate = getDateStart();
		timesteps = new int[lines.size()];

		// Without a hint, the reference date comes from the environment variable and then the
		// system property, each holding epoch milliseconds.
		if (startDate == null) {

			String prop = System.getenv(REF_DATE_PROPERTY);

			if (prop == null) {
				prop = System.getProperty(REF_DATE_PROPERTY);
			}

			if (prop != null) {
				try {
					startDate = new Date(Long.parseLong(prop));
				}
				catch (NumberFormatException e) {
					throw new IOException(String.format("Unable to parse %s property: %s", REF_DATE_PROPERTY, prop), e);
				}
			}
			else {
				// With no hint, variable or property, the reference date is the current time for a
				// time-index file; dated rows are not shifted.
				startDate = new Date(m_DateTimeStep != null ? System.currentTimeMillis() : 0);
			}
		}

		if (m_DateTimeStep != null) {

			for (int i = 0; i < lines.size(); i++) {
				List<String> line = lines.get(i);

				try {
					// Time-index rows store their first field directly, so a row starting with 3
					// gets the time value 3.
					int index = Integer.parseInt(line.get(0));
					timesteps[i] = index;
				}
				catch (NumberFormatException e) {
					throw new IOException(String.format("Unable to parse time index %s", line.get(0)), e);
				}
			}
		}
		else {
			List<Date> dates = Lists.newArrayList();
			SimpleDateFormat dateFormat = new SimpleDateFormat(m_DateColumn);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			// The fallbacks are the distinct known patterns, longest first, then MM/dd/yyyy. Each
			// failed parse removes the next pattern and retries the same row, and removed patterns
			// are never restored, so later rows keep whichever pattern last worked.
			List<String> dateFormatStrings = Lists.newArrayList(Sets.newTreeSet(DATE_FORMATS.values()));
			Collections.sort(dateFormatStrings, new Comparator<String>() {
				@Override
				public int compare(String p_o1, String p_o2) {
					return Ints.compare(p_o2.length(), p_o1.length());
				}
			});
			dateFormatStrings.add("MM/dd/yyyy");

			boolean isFirstLine = true;

			for (List<String> line : lines) {
				while (true) {
					try {
						// Each parsed time is offset by the reference date, which is epoch zero
						// unless a hint, variable or property set it; a reference of 3600000 moves
						// every row forward one hour.
						dates.add(new Date(dateFormat.parse(line.get(0)).getTime() + startDate.getTime()));
						if (isFirstLine) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(Iterables.getLast(dates));
							// A first-row year below 1000 is treated as a wrong pattern, so the
							// next pattern is tried. For example, 03/15/2020 read leniently as
							// yyyy/MM/dd gives a year far below 1000, and the search goes on until
							// MM/dd/yyyy fits.
							if (cal.get(Calendar.YEAR) < 1000) {
								dates.clear();
								throw new ParseException("Invalid year.", 0);
							}
						}
					}
					catch (ParseException e) {
						if (dateFormatStrings.isEmpty()) {
							throw new IOException(String.format("Unable to parse %s", line.get(0)), e);
						}
						else {
							dateFormat.applyPattern(dateFormatStrings.remove(0));
							continue;
						}
					}
					isFirstLine = false;
					break;
				}
			}

			// Times steps
			startDate = dates.get(0);

			// One row cannot reveal a step, so days is assumed and its index stays 0; with more
			// rows, row 0 keeps the array's default of 0 and later rows take the indexes computed
			// for the inferred step.
			if (dates.size() == 1) {
				m_DateTimeStep = NcTimeStep.days;
			}
			else {
				m_DateTimeStep = NetcdfVarReader.getTimeStep(dates);
				int[] dateIndexes = NetcdfVarWriter.getDateIndexes(dates, m_DateTimeStep);

				for (int i = 1; i < dates.size(); i++) {
					timesteps[i] = dateIndexes[i];
				}
			}
		}

		// Create the dimensions
		int numCells = header.size() - 1;
		Dimension cellsDimension = NetcdfDimCreatorUGIosp.createCellsDimension(p_NetcdfFile, numCells);

		// Create the time variable
		Variable tVariable;

		try {
			tVariable = NetcdfVarCreatorIosp.createTimeVariable(p_NetcdfFile, TIME_VARIABLE_NAME, startDate, timesteps.length, m_DateTimeStep);

			// The time values come from this cached INT array of row indexes.
			Array cacheData = Array.factory(DataType.INT, new int[] { timesteps.length }, timesteps);
			NetcdfUtil.setCachedData(tVariable, cacheData);
		}
		catch (Exception e) {
			throw new IOException("Unable to create time variable.", e);
		}

		// Create the variable
		String dataVarDimString = String.format("%s %s", NetcdfUtil.getName(tVariable.getDimension(0)), NetcdfUtil.getName(cellsDimension));
		String dataVarName = VARNAME_TIMESERIES;

		// Falls back to DOUBLE when no DATA_TYPE hint was given; readData needs this field set.
		m_DataType = MoreObjects.firstNonNull(m_DataType, NcDataType.DOUBLE);

		boolean isUnsigned = false;
		Variable dataVar = NetcdfUtil.addVariable(p_NetcdfFile, dataVarName, m_DataType.getDataType(), dataVarDimString);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("long_name", String.format("%s %s", Files.getNameWithoutExtension(_location), dataVarName)));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("units", ""));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("coordinates", dataVarDimString));
		// A FILL_VALUE hint takes precedence over the data type's default fill value.
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("_FillValue", MoreObjects.firstNonNull(m_FillValue, m_DataType.fillValueDefault())));
		// cell_names lists the header columns after the time column, in file order.
		List<Object> subList = header.subList(1, header.size()).stream().collect(Collectors.toList());
		Attribute cellNamesAttribute = new Attribute(ATTR_CELL_NAMES, subList);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, cellNamesAttribute);

		// Keep all data values as strings, parsed on read
		m_LinesArray = Array.factory(DataType.STRING, new int[] { timesteps.length, numCells });
		Index index = m_LinesArray.getIndex();
		for (int tIndex = 0; tIndex < timesteps.length; tIndex++) {
			for (int cIndex = 0; cIndex < numCells; cIndex++) {
				// Column cIndex + 1 skips the time field; a row shorter than the header throws
				// IndexOutOfBoundsException here.
				m_LinesArray.setObject(index.set(tIndex, cIndex), lines.get(tIndex).get(cIndex + 1));
			}
		}

		// Clears the underlying line list once the values have been copied into m_LinesArray.
		lines.clear();

		// Add the global attributes
		NetcdfVarCreatorIosp.addStandardGlobalAttributes(p_NetcdfFile, String.format("JEM NetCDF %s", this.getClass().getSimpleName()), "1.0", "USGS");
		NetcdfVarCreatorIosp.addSourceGlobalAttribute(p_NetcdfFile, this.getClass().getCanonicalName());
		NetcdfVarCreatorIosp.addHistoryGlobalAttribute(p_NetcdfFile, String.format("Created %s", new Date(new File(_location).lastModified())));
		NetcdfVarCreatorIosp.addAuthorGlobalAttribute(p_NetcdfFile, "JEM");

		NetcdfUtil.finish(p_NetcdfFile);
	}

	/**
	 * Returns the whole string grid, or the requested section, converted to the configured data
	 * type, parsing the strings again on every call.
	 */
	@Override
	public Array readData(Variable p_Variable, Section p_Section) throws IOException, InvalidRangeException {
		Array section = (p_Section == null ? m_LinesArray : m_LinesArray.section(p_Section.getRanges()));
		Array values = Array.factory(m_DataType.getDataType(), section.getShape());

		IndexIterator indexIterator = section.getIndexIterator();
		Class<? extends Number> primitiveClassType = m_DataType.getDataType().getPrimitiveClassType();

		// Writes by flat position i in the section's iteration order, which matches the row-major
		// order of the new array of the same shape.
		for (int i = 0; i < section.getSize(); i++) {
			String nextElement = (String) indexIterator.getObjectNext();
			try {
				Number parsed = parse(nextElement, primitiveClassType);
				values.setObject(i, parsed);
			}
			catch (NumberFormatException e) {
				log.warn(String.format("Trying to parse %s as %s", nextElement, primitiveClassType), e);
				Number parsed = parse(nextElement, double.class);
				Number cast = NetcdfUtil.cast(parsed, primitiveClassType);
				values.setObject(i, cast);
			}
		}

		return values;
	}

	private void setDateStart(Date p_DateStart) {
		m_DateStart = p_DateStart;
	}
	
}
