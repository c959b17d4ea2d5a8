package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import static gov.pelvovio.jem.cerp.netcdf.ug.iosp.TimeSeriesTextIOSP.TIME_VARIABLE_NAME;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.TimeSeriesTextIOSP.Hint;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.DimensionNameUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.unidata.io.RandomAccessFile;

/**
 * Test methods run in name order, so their relative order is fixed from run to run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeSeriesTextIOSPTest
{
	/**
	 * Columns to create.
	 */
	private List<String> m_Columns;

	/**
	 * Name of the generic data variable.
	 */
	private String m_DataVarName;

	/**
	 * Number of time steps to create.
	 */
	private int m_TSteps;

	/**
	 * Creates, writes, and returns a data file.
	 *
	 * @param p_Extension Filename extension.
	 * @param p_TimeStep Time series time step.
	 * @param p_TSteps Number of time steps to write.
	 * @param p_TimeStampCase Time stamp case.
	 * @param p_DateFormat Date format to use if the time stamp case is {@link TimeStampCase#DATE} or
	 * {@link TimeStampCase#DATE_FORMAT}.
	 * @param p_DateFormatHeader Time column header to use if the time stamp case is
	 * {@link TimeStampCase#DATE_FORMAT}.
	 * @param p_QuoteChar Quote character.
	 * @param p_FieldSeparator Field separator.
	 * @param p_Columns Columns to use.
	 *
	 * @return a data file.
	 */
	static File createDataFile(final String p_Extension, final NcTimeStep p_TimeStep, final int p_TSteps,
		final TimeStampCase p_TimeStampCase, final Optional<String> p_DateFormat,
		final Optional<String> p_DateFormatHeader, final String p_QuoteChar, final String p_FieldSeparator,
		final List<String> p_Columns) {
		// Builds a temporary text time series. The first column is the time stamp, and each
		// remaining column holds getExpectedValue(column, step), all wrapped in p_QuoteChar and
		// joined by p_FieldSeparator.
		File file = null;
		try {
			file = File.createTempFile(TimeSeriesTextIOSPTest.class.getSimpleName(), "." + p_Extension);
		} catch(final IOException e) {
			// Assert.fail throws, so the return below only keeps the compiler satisfied.
			org.junit.Assert.fail("Unable to create temporary file: " + e.getMessage());
			return null;
		}
		// The file is removed when the JVM exits, not after each case, so a long run builds up
		// files until then.
		file.deleteOnExit();

		// Dates and integer indexes come from the same step list, so either time stamp form maps
		// to the same instants.
		final List<Date> dates = _TestAll.getDates(p_TimeStep, p_TSteps);
		final int[] dateIndexes = NetcdfVarWriter.getDateIndexes(dates, p_TimeStep);

		final Joiner joiner = Joiner.on(p_FieldSeparator);

		DateFormat dateFormat = null;
		switch(p_TimeStampCase) {
			case DATE:
				dateFormat = new SimpleDateFormat(p_DateFormat.get());
				// UTC is used so the formatted stamps don't shift with the local zone and can be
				// compared exactly against the dates read back.
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				break;
			case DATE_FORMAT:
				dateFormat = new SimpleDateFormat(p_DateFormat.get());
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				break;
			case INTEGER:
				break;
			default:
				throw new IllegalArgumentException("Unhandled case: " + p_TimeStampCase);
		}

		// The default charset is used both here and by whatever reads the file on the same JVM. A
		// different platform encoding only matters for non-ASCII headers.
		try(final BufferedWriter writer = Files.newWriter(file, Charset.defaultCharset())) {
			final List<String> header = Lists.newArrayList();
			switch(p_TimeStampCase) {
				case DATE:
					header.add(String.format("%s%s%s", p_QuoteChar, "Date", p_QuoteChar));
					break;
				case DATE_FORMAT:
					header.add(String.format("%s%s%s", p_QuoteChar, p_DateFormatHeader.get(), p_QuoteChar));
					break;
				case INTEGER:
					// In the integer case the header names the time step unit, such as "days", and
					// rows then carry the date index.
					header.add(String.format("%s%s%s", p_QuoteChar, String.valueOf(p_TimeStep), p_QuoteChar));
					break;
				default:
					throw new IllegalArgumentException("Unhandled case: " + p_TimeStampCase);
			}
			for(final String column: p_Columns) {
				header.add(String.format("%s%s%s", p_QuoteChar, column, p_QuoteChar));
			}
			writer.write(joiner.join(header));
			writer.newLine();

			for(int tStep = 0; tStep < p_TSteps; tStep++) {
				final List<String> line = Lists.newArrayList();
				// The loop runs over one more column than p_Columns: index 0 is the time stamp,
				// and index col maps to data column col - 1.
				for(int col = 0; col < p_Columns.size() + 1; col++) {
					Object column = null;
					if(col == 0) {
						switch(p_TimeStampCase) {
							case DATE:
								if(dateFormat != null) {
									column = dateFormat.format(dates.get(tStep));
								}
								break;
							case DATE_FORMAT:
								if(dateFormat != null) {
									column = dateFormat.format(dates.get(tStep));
								}
								break;
							case INTEGER:
								column = dateIndexes[tStep];
								break;
							default:
								throw new IllegalArgumentException("Unhandled case: " + p_TimeStampCase);
						}
					} else {
						column = getExpectedValue(col - 1, tStep);
					}
					// String.valueOf gives NaN values the text "NaN", which the reader has to
					// parse back.
					line.add(String.format("%s%s%s", p_QuoteChar, String.valueOf(column), p_QuoteChar));
				}
				writer.write(joiner.join(line));
				writer.newLine();
			}
		} catch(final IOException e) {
			org.junit.Assert.fail("Unable to write data file: " + file.getAbsolutePath() + ". Cause: "
				+ e.getMessage());
		}

		// Reached even after a write failure only in theory, since Assert.fail throws.
		return file;
	}

	/**
	 * Calls the callback for each combination of file extension,
	 * {@link TimeSeriesTextIOSP#getQuotes()}, {@link TimeSeriesTextIOSP#getSeparators()}, time step,
	 * time stamp case and date format in {@link TimeSeriesTextIOSP#getDateFormats()}.
	 *
	 * @param p_Checker Callback to call, should return <code>false</code> to stop
	 * @param p_NumTSteps Number of time steps to write in the data file.
	 * @param p_Columns Column names to write in the header.
	 */
	static void forEachCase(final CallbackForFile p_Checker, final int p_NumTSteps,
		final List<String> p_Columns) {
		// The cases are the cross product of extension, quote, separator, time step and stamp
		// case, plus date formats and headers where they apply. A callback returning false ends
		// the whole iteration, not just the inner loop.
		for(final String extension: TimeSeriesTextIOSP.getExtensions()) {
			for(final String quoteChar: TimeSeriesTextIOSP.getQuotes()) {
				for(final String separator: TimeSeriesTextIOSP.getSeparators()) {
					for(final NcTimeStep timeStep: NcTimeStep.values()) {
						for(final TimeStampCase timeStampCase: TimeStampCase.values()) {
							// A set is built over the format values, so formats shared by several
							// headers are only tried once per header.
							final Set<String> dateFormats = Sets.newHashSet(TimeSeriesTextIOSP.getDateFormats()
								.values());
							final Optional<String> dateFormatOptEmpty = Optional.empty();
							final Optional<String> dateFormatHeaderOptEmpty = Optional.empty();

							switch(timeStampCase) {
								case DATE:
									for(final String dateFormat: dateFormats) {

										// Unquoted values containing spaces conflict with a space separator.
										if(quoteChar.isEmpty() && separator.equals(" ") && dateFormat.contains(" ")) {
											continue;
										}

										// Date-only formats can't represent sub-daily time steps.
										if(!dateFormat.contains(" ")) {
											// Inside the switch, continue skips to the next date
											// format. break only leaves the switch.
											switch(timeStep) {
												case hours:
												case minutes:
												case seconds:
													continue;
												default:
													break;
											}
										}

										final Optional<String> dateFormatOpt = Optional.of(dateFormat);
										final File testFile = createDataFile(extension, timeStep, p_NumTSteps,
											timeStampCase, dateFormatOpt, dateFormatHeaderOptEmpty, quoteChar,
											separator, p_Columns);
										if(!p_Checker.apply(testFile, timeStep, timeStampCase, dateFormatOpt,
											dateFormatHeaderOptEmpty, quoteChar, separator)) {
											return;
										}
									}
									break;
								case DATE_FORMAT:
									for(final String dateFormatHeader: TimeSeriesTextIOSP.getDateFormats().keySet()) {
										for(final String dateFormat: dateFormats) {

											// Unquoted values containing spaces conflict with a space separator.
											if(quoteChar.isEmpty() && separator.equals(" ")
												&& (dateFormat.contains(" ") || dateFormatHeader.contains(" "))) {
												continue;
											}

											// Date-only formats can't represent sub-daily time steps.
											if(!dateFormat.contains(" ")) {
												switch(timeStep) {
													case hours:
													case minutes:
													case seconds:
														continue;
													default:
														break;
												}
											}

											// Mismatched date/time.
											if(dateFormat.contains(" ") != dateFormatHeader.contains(" ")) {
												continue;
											}

											final Optional<String> dateFormatOpt = Optional.of(dateFormat);
											final Optional<String> dateFormatHeaderOpt = Optional.of(dateFormatHeader);
											final File testFile = createDataFile(extension, timeStep, p_NumTSteps,
												timeStampCase, dateFormatOpt, dateFormatHeaderOpt, quoteChar,
												separator, p_Columns);
											if(!p_Checker.apply(testFile, timeStep, timeStampCase, dateFormatOpt,
												dateFormatHeaderOpt, quoteChar, separator)) {
												return;
											}
										}
									}
									break;
								case INTEGER: {
									final File testFile = createDataFile(extension, timeStep, p_NumTSteps,
										timeStampCase, dateFormatOptEmpty, dateFormatHeaderOptEmpty, quoteChar,
										separator, p_Columns);
									if(!p_Checker.apply(testFile, timeStep, timeStampCase, dateFormatOptEmpty,
										dateFormatHeaderOptEmpty, quoteChar, separator)) {
										return;
									}
								}
								break;
								default:
									// Assert.fail throws, so no case falls through.
									Assert.fail("Invalid time stamp case: " + timeStampCase);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the expected value for the specified column and time step.
	 *
	 * @param p_ColumnIndex Column index.
	 * @param p_TimeStep Time step, 0-based.
	 *
	 * @return Expected value for the specified column and time step.
	 */
	static double getExpectedValue(final int p_ColumnIndex, final int p_TimeStep) {
		// Each cell value is (column + 1) * (step + 1), so the smallest is 1 and its log is 0.
		// Example: column 1, step 3 gives 2 * 4 = 8, written as ln 8.
		final Integer value = (p_ColumnIndex + 1) * (p_TimeStep + 1);
		// Every product that is a multiple of 23 becomes NaN, so missing values get written and
		// read back. With 3 columns and 20 steps, only column 1 at step 22 would reach 23. That
		// step is past the last one, so only the 23 * k products of larger inputs are affected.
		if(value % 23 == 0) {
			return Double.NaN;
		}
		return Math.log(value);
	}

	/**
	 * Dated rows keep their dates when no reference date is given by hint, environment or property.
	 */
	@Test
	public final void testOpenWithoutReferenceDate() throws Exception {
		final String refDate = System.clearProperty(TimeSeriesTextIOSP.REF_DATE_PROPERTY);
		final File file = File.createTempFile(TimeSeriesTextIOSPTest.class.getSimpleName(), ".txt");
		file.deleteOnExit();
		Files.asCharSink(file, Charset.defaultCharset()).write("Date\tX\n2020-01-01\t1\n2020-01-02\t2\n");
		try(final NetcdfFile nc = TimeSeriesTextIOSP.open(file.getAbsolutePath())) {
			Assert.assertArrayEquals(new Date[] { new Date(1577836800000L), new Date(1577923200000L) },
				NetcdfVarReader.getDates(nc, TIME_VARIABLE_NAME));
		} finally {
			if(refDate != null) {
				System.setProperty(TimeSeriesTextIOSP.REF_DATE_PROPERTY, refDate);
			}
		}
	}

	/**
	 * Verifies that this test covers the required methods of the tested class.
	 *
	 * @see org.junit.BeforeClass
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = TimeSeriesTextIOSP.class;
		final Class<?> testingClass = TimeSeriesTextIOSPTest.class;

		// Ensure that the test cases cover the required methods.
		_TestAll.assertHasRequiredMethods(classToTest, testingClass);
	}

	/**
	 * Calls the callback for each case with the data file opened as a {@link NetcdfFile}.
	 *
	 * @param p_Checker Callback to call, should return <code>false</code> to stop
	 */
	private void forEachCase(final CallbackForNc p_Checker) {
		final AtomicInteger count = new AtomicInteger();
		// This wraps each generated file as an opened NetcdfFile. The file is closed by
		// try-with-resources after the callback, even when the callback has already closed it.
		forEachCase((file, timeStep, timeStampCase, dateFormatOpt, dateFormatHeaderOpt, quoteChar, separator) -> {
			final String message = MoreObjects.toStringHelper(String.format("case %s:", count.getAndIncrement()))
				.add("file", file).add("timeStep", timeStep).add("timeStepCase", timeStampCase)
				.add("dateFormat", dateFormatOpt).add("dateFormatHeader", dateFormatHeaderOpt).add("quote", quoteChar)
				.add("sep", separator).toString();

			// This is set again before every open. The IOSP is meant to read the reference date
			// from this system property, and "0" keeps it at the epoch, so decoded dates should
			// equal _TestAll.getDates output. The property stays set for the rest of the JVM run.
			System.setProperty(TimeSeriesTextIOSP.REF_DATE_PROPERTY, "0");
			try(NetcdfFile nc = NetcdfFiles.open(file.getAbsolutePath())) {
				// The callback's result decides whether iteration goes on.
				return p_Checker.apply(nc, timeStep);
			} catch(final IOException e) {
				Assert.fail(String.format("Unable to read file %s: %s", message, e.getMessage()));
			}
			// Reached only if Assert.fail returned, which it doesn't.
			return false;
		}, m_TSteps, m_Columns);
	}

	/**
	 * Registers the IOSP and sets up the test values.
	 *
	 * @see org.junit.Before
	 */
	@Before
	public void setUp() throws Exception {
		// Registers the IOSP before every test so NetcdfFiles.open can pick it for the generated
		// text files.
		NetcdfFiles.registerIOProvider(TimeSeriesTextIOSP.class);

		m_Columns = Lists.newArrayList("one", "two", "three");
		m_TSteps = 20;
		m_DataVarName = "timeseries";
	}

	/**
	 * Test method for {@link NetcdfFile#close()}.
	 */
	@Test
	public final void testClose() {
		forEachCase((nc, timeStep) -> {
			try {
				nc.close();
			} catch(final Throwable t) {
				Assert.fail(String.format("Unable to close file %s: %s", nc.getLocation(), t.getMessage()));
			}
			// Returning false stops after the first case, so close is checked only once.
			return false;
		});
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#getDateFormats()}.
	 */
	@Test
	public final void testGetDateFormats() {
		org.junit.Assert.assertEquals(false, TimeSeriesTextIOSP.getDateFormats().isEmpty());
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#getExtensions()}.
	 */
	@Test
	public final void testGetExtensions() {
		org.junit.Assert.assertEquals(false, TimeSeriesTextIOSP.getExtensions().isEmpty());
	}

	/**
	 * Test method for {@link NetcdfFile#getFileTypeDescription()}.
	 */
	@Test
	public final void testGetFileTypeDescription() {
		forEachCase((nc, timeStep) -> {
			final String fileTypeDescription = nc.getFileTypeDescription();
			org.junit.Assert.assertNotNull(fileTypeDescription);
			org.junit.Assert.assertEquals(false, fileTypeDescription.isEmpty());
			// The description must differ from the id, so an IOSP returning the same string for
			// both fails.
			org.junit.Assert.assertNotEquals(nc.getFileTypeId(), fileTypeDescription);
			return false;
		});
	}

	/**
	 * Test method for {@link NetcdfFile#getFileTypeId()}.
	 */
	@Test
	public final void testGetFileTypeId() {
		forEachCase((nc, timeStep) -> {
			final String fileTypeId = nc.getFileTypeId();
			org.junit.Assert.assertNotNull(fileTypeId);
			org.junit.Assert.assertEquals(false, fileTypeId.isEmpty());
			return false;
		});
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#getQuotes()}.
	 */
	@Test
	public final void testGetQuotes() {
		org.junit.Assert.assertEquals(false, TimeSeriesTextIOSP.getQuotes().isEmpty());
		// The empty quote must be among the quotes, since the unquoted cases in forEachCase depend
		// on it.
		org.junit.Assert.assertEquals(true, TimeSeriesTextIOSP.getQuotes().contains(""));
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#getSeparators()}.
	 */
	@Test
	public final void testGetSeparators() {
		org.junit.Assert.assertEquals(false, TimeSeriesTextIOSP.getSeparators().isEmpty());
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#isValidFile(ucar.unidata.io.RandomAccessFile)}.
	 */
	@Test
	public final void testIsValidFile() {
		final AtomicInteger count = new AtomicInteger();
		forEachCase((file, timeStep, timeStampCase, dateFormatOpt, dateFormatHeaderOpt, quoteChar, separator) -> {
			try(RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r")) {
				final TimeSeriesTextIOSP iosp = new TimeSeriesTextIOSP();
				final String message = MoreObjects.toStringHelper(String.format("case %s:", count.getAndIncrement()))
					.add("file", file).add("timeStep", timeStep).add("timeStepCase", timeStampCase)
					.add("dateFormat", dateFormatOpt).add("dateFormatHeader", dateFormatHeaderOpt)
					.add("quote", quoteChar).add("sep", separator).toString();
				// Every generated case has to be recognized, so a format the IOSP rejects fails
				// here with the case details.
				org.junit.Assert.assertEquals(message, true, iosp.isValidFile(raf));
			} catch(final IOException e) {
				Assert.fail("Unable to read file: " + e.getMessage());
			}
			return false;
		}, m_TSteps, m_Columns);
	}

	/**
	 * Test method for metadata.
	 */
	@Test
	public final void testMetadata() {
		forEachCase((nc, timeStep) -> {

			// Check dimensions.

			// Cells.
			final Dimension cellsDim = nc.findDimension(DimensionNameUG.CELLS.getName());
			org.junit.Assert.assertNotNull(cellsDim);
			org.junit.Assert.assertEquals(m_Columns.size(), cellsDim.getLength());

			// Time.
			final Dimension timeDim = nc.findDimension(TIME_VARIABLE_NAME);
			org.junit.Assert.assertNotNull(timeDim);
			org.junit.Assert.assertEquals(m_TSteps, timeDim.getLength());

			// Check the data variable.
			final Variable dataVariable = nc.findVariable(m_DataVarName);
			org.junit.Assert.assertNotNull(dataVariable);
			org.junit.Assert.assertEquals(2, dataVariable.getDimensions().size());

			// Verify that the cell_names attribute exists.
			final Attribute cellsAttribute = dataVariable.findAttribute("cell_names");
			org.junit.Assert.assertNotNull(cellsAttribute);
			org.junit.Assert.assertEquals(true, cellsAttribute.isArray());
			org.junit.Assert.assertEquals(m_Columns.size(), cellsAttribute.getLength());
			for(int i = 0; i < m_Columns.size(); i++) {
				org.junit.Assert.assertEquals(m_Columns.get(i), cellsAttribute.getStringValue(i));
			}

			try {
				final List<Date> expectedDates = _TestAll.getDates(timeStep, m_TSteps);
				final Date[] actualDates = NetcdfVarReader.getDates(nc, NetcdfUtil.getName(timeDim));
				org.junit.Assert.assertEquals(expectedDates.size(), actualDates.length);
				for(int i = 0; i < expectedDates.size(); i++) {
					org.junit.Assert.assertEquals(expectedDates.get(i), actualDates[i]);
				}
			} catch(final Exception e) {
				Assert.fail("Unable to compare dates: " + e.getMessage());
				return false;
			}

			// Returning true makes metadata get checked on every case.
			return true;
		});
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#open(ucar.unidata.io.RandomAccessFile, NetcdfFile, ucar.nc2.util.CancelTask)}.
	 */
	@Test
	public final void testOpenRandomAccessFileNetcdfFileCancelTask() {
		final AtomicInteger count = new AtomicInteger();
		forEachCase((file, timeStep, timeStampCase, dateFormatOpt, dateFormatHeaderOpt, quoteChar, separator) -> {
			final String message = MoreObjects.toStringHelper(String.format("case %s:", count.getAndIncrement()))
				.add("file", file).add("timeStep", timeStep).add("timeStepCase", timeStampCase)
				.add("dateFormat", dateFormatOpt).add("dateFormatHeader", dateFormatHeaderOpt).add("quote", quoteChar)
				.add("sep", separator).toString();
			try(RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r")) {
				final TimeSeriesTextIOSP iosp = new TimeSeriesTextIOSP();
				// The reference date property is set before the file is built directly from the
				// IOSP, the same as in the NetcdfFile path.
				System.setProperty(TimeSeriesTextIOSP.REF_DATE_PROPERTY, "0");
				// The empty body only checks that open and close succeed without an exception.
				try(final NetcdfFile netcdfFile = NetcdfIospUtil.createNetcdfFile(iosp, raf)) {
				}
			} catch(final IOException e) {
				Assert.fail(String.format("Unable to read file %s: %s", message, e.getMessage()));
			}
			return true;
		}, m_TSteps, m_Columns);
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#open(String)}.
	 */
	@Test
	public final void testOpenString() {
		forEachCase((nc, timeStep) -> {
			final String location = nc.getLocation();

			// Close the provided file to force the use of the target method.
			try {
				nc.close();
			} catch(final Exception e) {
				Assert.fail(String.format("Unable to close file %s: %s", location, e.getMessage()));
			}

			try(final NetcdfFile nc2 = TimeSeriesTextIOSP.open(location)) {
				org.junit.Assert.assertNotNull(nc2);
			} catch(final Exception e) {
				Assert.fail(String.format("Unable to open file %s: %s", location, e.getMessage()));
			}

			return false;
		});
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#open(String, Map)} with a reference date hint
	 * one day after the epoch, checked on the first daily case.
	 */
	@Test
	public final void testOpenStringMap() {
		forEachCase((file, timeStep, timeStampCase, dateFormatOpt, dateFormatHeaderOpt, quoteChar, separator) -> {
			// Only daily steps are checked. Returning true skips the case and keeps iterating.
			if(!timeStep.equals(NcTimeStep.days)) {
				return true;
			}
			final String location = file.getAbsolutePath();

			Map<TimeSeriesTextIOSP.Hint, Object> hints = Maps.newHashMap();
			NcDataType dataTypeHint = NcDataType.INT;
			Number fillValueHint = 0;
			// One day after the epoch.
			Date refDateHint = new Date(86400000L);

			hints.put(Hint.DATA_TYPE, dataTypeHint);
			hints.put(Hint.FILL_VALUE, fillValueHint);
			hints.put(Hint.REFERENCE_DATE, refDateHint);

			try(final NetcdfFile nc2 = TimeSeriesTextIOSP.open(location, hints)) {
				org.junit.Assert.assertNotNull(nc2);

				NcDataType expectedDataType = dataTypeHint;
				Variable dataVariable = nc2.findVariable(m_DataVarName);
				org.junit.Assert.assertEquals(expectedDataType, NetcdfVarCreator.NcDataType.fromDataType(dataVariable.getDataType()));

				Object actualFillValue = NetcdfVarReader.getFillValue(dataVariable);
				org.junit.Assert.assertEquals(fillValueHint, actualFillValue);

				List<Date> expectedDates = _TestAll.getDates(timeStep, m_TSteps);
				final Date[] actualDates = NetcdfVarReader.getDates(nc2, TIME_VARIABLE_NAME);
				org.junit.Assert.assertEquals(expectedDates.size(), actualDates.length);
				for(int i = 0; i < expectedDates.size(); i++) {
					// Expected dates are shifted by the hint's milliseconds. With the hint at
					// 86400000 (one day), a first expected date at the epoch becomes one day
					// later.
					Date expectedDate = new Date(expectedDates.get(i).getTime() + refDateHint.getTime());
					Date actualDate = actualDates[i];
					org.junit.Assert.assertEquals(expectedDate, actualDate);
				}
			} catch(final Exception e) {
				Assert.fail(String.format("Unable to open file %s: %s", location, e.getMessage()));
			}

			// Returning false stops after the first daily case, so only one file is checked with
			// hints.
			return false;
		}, m_TSteps, m_Columns);
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#open(String, Map)} with a reference date hint
	 * at the epoch.
	 */
	@Test
	public final void testOpenStringMap2() {
		forEachCase((nc, timeStep) -> {
			final String location = nc.getLocation();

			// Close the provided file to force the use of the target method.
			try {
				nc.close();
			} catch(final Exception e) {
				Assert.fail(String.format("Unable to close file %s: %s", location, e.getMessage()));
			}

			Map<TimeSeriesTextIOSP.Hint, Object> hints = Maps.newHashMap();
			NcDataType dataTypeHint = NcDataType.INT;
		    // The fill value is boxed as Integer, so assertEquals against the value read back only
		    // passes if the reader also returns an Integer.
		    Number   fillValueHint = (int) 0;
		    Date refDateHint = new Date(0L);

			hints.put(Hint.DATA_TYPE, dataTypeHint);
		    hints.put(Hint.FILL_VALUE, fillValueHint);
		    hints.put(Hint.REFERENCE_DATE, refDateHint);

			try(final NetcdfFile nc2 = TimeSeriesTextIOSP.open(location, hints)) {
				org.junit.Assert.assertNotNull(nc2);
				
				NcDataType expectedDataType = dataTypeHint;
				Variable dataVariable = nc2.findVariable(m_DataVarName);				
				org.junit.Assert.assertEquals(expectedDataType, NetcdfVarCreator.NcDataType.fromDataType(dataVariable.getDataType()));
				
				Object actualFillValue = NetcdfVarReader.getFillValue(dataVariable);
				org.junit.Assert.assertEquals(fillValueHint, actualFillValue);
				
				final Date[] dates = NetcdfVarReader.getDates(nc2, TIME_VARIABLE_NAME);
				// With the reference date at the epoch, the first decoded date should be exactly 0
				// ms.
				org.junit.Assert.assertEquals(refDateHint.getTime(), dates[0].getTime());
				
			} catch(final Exception e) {
				Assert.fail(String.format("Unable to open file %s: %s", location, e.getMessage()));
			}

			return false;
		});
	}

	/**
	 * Test method for reading the data variable.
	 */
	@Test
	public final void testReadData() {
		final AtomicInteger count = new AtomicInteger();
		forEachCase((nc, timeStep) -> {
			try {
				final Array data = NetcdfVarReader.readCompleteData(nc, m_DataVarName);
				org.junit.Assert.assertEquals(m_Columns.size() * m_TSteps, data.getSize());
				for(int tStep = 0; tStep < m_TSteps; tStep++) {
					for(int col = 0; col < m_Columns.size(); col++) {
						final Number expected = getExpectedValue(col, tStep);
						// Indexes are (time, cell), matching the row-per-time-step layout of the
						// file.
						final Number actual = (Number)data.getObject(data.getIndex().set(tStep, col));
						// Double.MIN_NORMAL acts as a near-zero tolerance, so values must
						// round-trip through text almost exactly. Expected NaN passes only when
						// the actual value is also NaN, because assertEquals on doubles treats two
						// NaNs as equal.
						org.junit.Assert.assertEquals(expected.doubleValue(), actual.doubleValue(), Double.MIN_NORMAL);
					}
				}
				count.incrementAndGet();
			} catch(final Throwable t) {
				t.printStackTrace();
				Assert.fail(count.get() + ": Unable to read data: " + t.getMessage());
			}
			// Every case is read, and count reports how many passed before a failure.
			return true;
		});
	}

	/**
	 * Test method for {@link TimeSeriesTextIOSP#TimeSeriesTextIOSP()}.
	 */
	@Test
	public final void testTimeSeriesTextIOSP() {
		final TimeSeriesTextIOSP iosp = new TimeSeriesTextIOSP();

		final long lastModified = iosp.getLastModified();
		// A freshly built IOSP reports 0 as its last-modified time before any file is opened.
		org.junit.Assert.assertEquals(0, lastModified);
	}

	/**
	 * Indicates the method of writing time stamps in the input file.
	 */
	static enum TimeStampCase {

		/**
		 * Time stamps are formatted dates under a "Date" header.
		 */
		DATE,

		/**
		 * Time stamps are formatted with a {@link DateFormat} under a date format header.
		 */
		DATE_FORMAT,

		/**
		 * Time stamps are integer date indexes from {@link NetcdfVarWriter#getDateIndexes(List, NcTimeStep)}.
		 */
		INTEGER
	}

	/**
	 * Callback for testing each generated data file, returns <code>false</code> to stop.
	 */
	@FunctionalInterface
	static interface CallbackForFile {
		/**
		 * Return false to end the iteration over cases. Return true to go on.
		 */
		public boolean apply(File p_File, NcTimeStep p_TimeStep, TimeStampCase p_TimeStampCase,
			Optional<String> p_DateFormatOpt, Optional<String> p_DateFormatHeaderOpt, String p_QuoteChar,
			String p_sep);
	}

	/**
	 * Callback for testing each opened file, returns <code>false</code> to stop.
	 */
	@FunctionalInterface
	static interface CallbackForNc {
		/**
		 * Return false to end the iteration over cases. Return true to go on.
		 */
		public boolean apply(NetcdfFile p_Nc, NcTimeStep p_NcTimeStep);
	}

}
