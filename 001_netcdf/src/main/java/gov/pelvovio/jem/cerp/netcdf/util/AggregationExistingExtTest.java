/*
 * JUnit tests for AggregationExistingExt, which joins the NetCDF files from
 * NetcdfUtilTest.getAggregationFiles along the dimension "t" into one NetcdfDataset. Before each
 * test, setUp builds a fresh aggregation over a fresh dataset, and tearDown closes that dataset
 * and checks that its IOServiceProvider was released. The tests check that the coordinate count is
 * the sum of the per-file lengths, that each finish variant attaches the aggregation to its
 * dataset, and that values read back through reallyRead match values read straight from each
 * source file. The read tests also check that closing the aggregated dataset frees the source
 * files' handles.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import thredds.filesystem.MFileOS;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.iosp.IOServiceProvider;
import ucar.nc2.ncml.Aggregation.Dataset;

/**
 * Runs tests in name order, so results do not depend on JVM method ordering.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AggregationExistingExtTest {
	
	/**
	 * Absolute tolerance for float comparisons, needed because copyValues narrows every value to
	 * float.
	 */
	private final static double TOLERANCE = 1E-07;

	/**
	 * Rebuilt by setUp for every test over m_AggregationFiles and joined along m_DimName; it is
	 * attached to m_Dataset, which tearDown closes.
	 */
	private AggregationExistingExt m_Aggregation;
	
	private List<NetcdfFile> m_AggregationFiles;
	
	private NetcdfDataset m_Dataset;

	private String m_DimName;
	
	
	/**
	 * Appends each element of the array, read with getFloat, so double data loses precision. With
	 * p_Clear false, values pile up across calls: two files with 4 and 5 time steps yield 9
	 * entries. With p_Clear true, only the last call's values remain.
	 */
	private static void copyValues(Array p_FromArray, List<Number> p_ToList, boolean p_Clear) throws IOException {
		if ((!p_ToList.isEmpty()) && (p_Clear)) {
			p_ToList.clear();
		}
		final Array read = p_FromArray;
		for (int i = 0; i < read.getSize(); i++) {
			p_ToList.add(read.getFloat(i));
		}
	}
	
	private static void copyValues(Variable p_FromVariable, List<Number> p_ToList, boolean p_Clear) throws IOException {
		copyValues(p_FromVariable.read(), p_ToList, p_Clear);
	}

	/**
	 * Yields an empty list for a null dataset, for a null dimension list, or when the call throws
	 * NullPointerException, as it can for a dataset that was never built. The lists from the first
	 * two cases are fixed-size and the one from the last is mutable.
	 */
	protected static List<Dimension> getDimensions(NetcdfDataset p_NetcdfDataset) {
		if (p_NetcdfDataset == null) {
			return Arrays.asList();
		} else {
			try {
				final List<Dimension> dimensions = p_NetcdfDataset.getDimensions();
				return MoreObjects.firstNonNull(dimensions, Arrays.asList());
			} catch (NullPointerException e) {
				Preconditions.checkNotNull(e);
				return Lists.newArrayList();
			}
		}
	}

	protected static List<Attribute> getGlobalAttributes(NetcdfDataset p_NetcdfDataset) {
		if (p_NetcdfDataset == null) {
			return Arrays.asList();
		} else {
			try {
				// Copies the root group's attributes into a new list; a missing root group
				// surfaces as the NullPointerException caught below.
				final List<Attribute> globalAttributes = Lists.newArrayList(p_NetcdfDataset.getRootGroup().getAttributes());
				return MoreObjects.firstNonNull(globalAttributes, Arrays.asList());
			} catch (NullPointerException e) {
				Preconditions.checkNotNull(e);
				return Lists.newArrayList();
			}
		}
	}

	/**
	 * Has no explicit null check: a null dataset or a null variable list both raise
	 * NullPointerException (checkNotNull throws it too), and either one returns an empty list.
	 */
	protected static List<Variable> getVariables(NetcdfDataset p_NetcdfDataset) {
		try {
			final List<Variable> variables = p_NetcdfDataset.getVariables();
			Preconditions.checkNotNull(variables);
			return variables;
		} catch (NullPointerException e) {
			Preconditions.checkNotNull(e);
			return Lists.newArrayList();
		}
	}

	/**
	 * @throws java.lang.Exception if an error occurs.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = AggregationExistingExt.class;
		final Class<?> testingClass = AggregationExistingExtTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	/**
	 * @throws java.lang.Exception if an error occurs.
	 */
	@Before
	public void setUp() throws Exception {
		m_DimName = "t";
		m_AggregationFiles = NetcdfUtilTest.getAggregationFiles();
		m_Dataset = new NetcdfDataset();
		m_Aggregation = AggregationExistingExt.createAggregationExisting(m_AggregationFiles, m_DimName, m_Dataset);
	}

	/**
	 * @throws java.lang.Exception if an error occurs.
	 */
	@After
	public void tearDown() throws Exception {
		m_Dataset.close();
		// A closed dataset must have dropped its IOServiceProvider; otherwise file handles would
		// leak between tests.
		assertNull(m_Dataset.getIosp());
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#AggregationExistingExt(ucar.nc2.dataset.NetcdfDataset, java.lang.String)}.
	 */
	@Test
	public final void testAggregationExistingExt() {
		// An aggregation with no datasets must report zero coordinates, zero last-modified time
		// and "N/A" file type fields.
		try (final NetcdfDataset netcdfDataset = new NetcdfDataset()) {
			final AggregationExistingExt aggregationExistingExt = new AggregationExistingExt(netcdfDataset, m_DimName);
			
			final List<Dataset> datasets = aggregationExistingExt.getDatasets();
			assertEquals(0, datasets.size());

			final String dimensionName = aggregationExistingExt.getDimensionName();
			assertEquals(m_DimName, dimensionName);

			final int totalCoords = aggregationExistingExt.getTotalCoords();
			assertEquals(0L, totalCoords);

			final String na = "N/A";
			final String fileTypeDescription = aggregationExistingExt.getFileTypeDescription();
			assertEquals(na, fileTypeDescription);

			final String fileTypeId = aggregationExistingExt.getFileTypeId();
			assertEquals(na, fileTypeId);

			final long lastModified = aggregationExistingExt.getLastModified();
			assertEquals(0L, lastModified);
			
		} catch (IOException e) {
			fail("Unable to close dataset: " + e.getMessage());
		}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#buildCoords(ucar.nc2.util.CancelTask)}.
	 */
	@Test
	public final void testBuildCoords() throws IOException {
		final List<Dataset> datasetsList = Lists.newArrayList();
		try (final NetcdfDataset netcdfDataset = new NetcdfDataset()) {
			// Overrides getDatasets so that buildCoords sees exactly the list this test fills, one
			// file at a time, without going through addDataset.
			final AggregationExistingExt aggregationExistingExt = new AggregationExistingExt(netcdfDataset, m_DimName) {
				@Override
				public List<Dataset> getDatasets() {
					return datasetsList;
				}
			};
			
			int total = 0;
			for (NetcdfFile ncFile : NetcdfUtilTest.getAggregationFiles()) {
				final MFileOS mFile = new MFileOS(ncFile.getLocation());
				final DatasetOuterDimension datasetOuterDimension = new DatasetOuterDimension(aggregationExistingExt, mFile, ncFile, m_DimName);
				// Before each rebuild, the count still reflects only the files added earlier.
				assertEquals(total, aggregationExistingExt.getTotalCoords());
				datasetsList.add(datasetOuterDimension);

				// buildCoords recomputes over the whole list, so after file k the total is the sum
				// of the first k lengths: files of 10, 10 and 12 steps give 10, 20 and 32.
				aggregationExistingExt.buildCoords(null);
				total += ncFile.findDimension(m_DimName).getLength();
				assertEquals(total, aggregationExistingExt.getTotalCoords());
			}
		}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#buildNetcdfDataset(ucar.nc2.util.CancelTask)}.
	 */
	@Test
	public final void testBuildNetcdfDataset() throws IOException {
		// buildNetcdfDataset does not attach the aggregation itself, so the lambda sets it on the
		// dataset, which testFinish then checks.
		final BiConsumer<NetcdfDataset, AggregationExistingExt> finishCaller = (nc, x) -> {
				try {
					x.buildNetcdfDataset(null);
					nc.setAggregation(x);
				} catch (Exception e) {
					fail("Unable to call finish method: " + e.getMessage());
				}
		};
		testFinish(finishCaller);
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#close()}.
	 */
	@Test
	public final void testClose() throws IOException {
		try(final NetcdfDataset netcdfDataset = new NetcdfDataset()) {
			final AggregationExistingExt agg = new AggregationExistingExt(netcdfDataset, m_DimName);
			// Closing an aggregation that holds no datasets must complete without throwing.
			agg.close();
		}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#createAggregation(List, String)}.
	 */
	@Test
	public final void testCreateAggregation() throws IOException, Exception {
		// Adapts the static factory to the BiFunction that NetcdfUtilTest.testAggregation drives;
		// the trailing null is never reached after fail, because fail throws.
		final BiFunction<List<NetcdfFile>, String, NetcdfDataset> aggregator = (ncFileList, timeDimension) -> 
				{
					try {
						return AggregationExistingExt.createAggregation(ncFileList, timeDimension);
					} catch (Exception e) {
						e.printStackTrace();
						fail("Aggregation failed: " + e.getMessage());
					}
					return null;
				};
		NetcdfUtilTest.testAggregation(aggregator);
	}
	
	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#createAggregationExisting(List, String, NetcdfDataset)}.
	 */
	@Test
	@SuppressWarnings("resource")
	public final void testCreateAggregationExisting() throws IOException, Exception {
		final BiFunction<List<NetcdfFile>, String, NetcdfDataset> aggregator = (ncFileList, timeDimension) -> 
			{
				try {
					// Closing this dataset also closes every source file, and each failure is
					// swallowed so that the remaining files still get closed.
					final NetcdfDataset netcdfDataset = new NetcdfDataset() {
						@Override
						public synchronized void close() throws IOException {
							super.close();
							ncFileList.forEach(x -> {
								try {
									x.close();
								} catch (Exception e1) {
									Preconditions.checkNotNull(e1);
								}
							});
						}
					};
					final AggregationExistingExt aggregationExisting = AggregationExistingExt.createAggregationExisting(ncFileList, timeDimension, netcdfDataset);
					assertNotNull(aggregationExisting);
					// The aggregation is finished first, then the dataset, before it is handed to
					// the shared aggregation checks.
					aggregationExisting.finish();
					NetcdfUtil.finish(netcdfDataset);
					return netcdfDataset;
				} catch (Exception e) {
					e.printStackTrace();
					fail("Aggregation failed: " + e.getMessage());
				}
				return null;
			};
		NetcdfUtilTest.testAggregation(aggregator);
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#finish()}.
	 */
	@Test
	public final void testFinish() throws IOException {
		final BiConsumer<NetcdfDataset, AggregationExistingExt> finishCaller = (nc, x) -> {
			try {
				x.finish();
			} catch (Exception e) {
				fail("Unable to call finish method: " + e.getMessage());
			}
		};
		testFinish(finishCaller);
	}
	
	/**
	 * Registers every source file both through addDataset and through the overridden getDatasets
	 * list. It asserts that the dataset starts with no aggregation, dimensions, variables or
	 * attributes, then that an aggregation is present after p_FinishCaller runs.
	 */
	private void testFinish(BiConsumer<NetcdfDataset, AggregationExistingExt> p_FinishCaller) throws IOException {
		final List<Dataset> datasetsList = Lists.newArrayList();
		try (final NetcdfDataset netcdfDataset = new NetcdfDataset()) {
			final AggregationExistingExt aggregationExistingExt = new AggregationExistingExt(netcdfDataset, m_DimName) {
				@Override
				public List<Dataset> getDatasets() {
					return datasetsList;
				}
			};
			
			for (NetcdfFile ncFile : NetcdfUtilTest.getAggregationFiles()) {
				final MFileOS mFile = new MFileOS(ncFile.getLocation());
				final DatasetOuterDimension datasetOuterDimension = new DatasetOuterDimension(aggregationExistingExt, mFile, ncFile, m_DimName);
				aggregationExistingExt.addDataset(datasetOuterDimension);
				datasetsList.add(datasetOuterDimension);
			}
			
			// These preconditions show that only the finish step, not construction or addDataset,
			// populates the dataset.
			assertFalse(NetcdfVarReader.getAggregation(netcdfDataset).isPresent());
			assertEquals(0, getDimensions(netcdfDataset).size());
			assertEquals(0, getVariables(netcdfDataset).size());
			assertEquals(0, getGlobalAttributes(netcdfDataset).size());
			
			p_FinishCaller.accept(netcdfDataset, aggregationExistingExt);

			assertTrue(NetcdfVarReader.getAggregation(netcdfDataset).isPresent());
		}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#finish(ucar.nc2.util.CancelTask)}.
	 */
	@Test
	public final void testFinishCancelTask() throws IOException {
		final BiConsumer<NetcdfDataset, AggregationExistingExt> finishCaller = (nc, x) -> {
			try {
				x.finish(null);
			} catch (Exception e) {
				fail("Unable to call finish method: " + e.getMessage());
			}
		};
		testFinish(finishCaller);
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#getTotalCoords()}.
	 */
	@Test
	public final void testGetTotalCoords() {
		final List<Dataset> datasets = m_Aggregation.getDatasets();
		// Relies on getAggregationFiles supplying three files.
		assertEquals(3, datasets.size());
		
		final String dimensionName = m_Aggregation.getDimensionName();
		assertEquals(m_DimName, dimensionName);

		final int totalCoords = m_Aggregation.getTotalCoords();
		// Expected count is the sum of each source file's length along m_DimName.
		assertEquals(m_AggregationFiles.stream().mapToInt(x -> x.findDimension(m_DimName).getLength()).sum(), totalCoords);
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#reallyRead(ucar.nc2.Variable, ucar.nc2.util.CancelTask)}.
	 */
	@SuppressWarnings("resource")
	@Test
	public final void testReallyReadVariableCancelTask() throws Exception {
		// Builds the expected values by reading each source file directly. Time and data values
		// accumulate across files (clear false), while x and y are replaced on each file (clear
		// true), so the last file's axes are the ones compared.
		final List<NetcdfFile> ncFiles = Lists.newArrayList();
		final List<Date> expectedDates = Lists.newArrayList();
		final List<Number> expectedXValues = Lists.newArrayList();
		final List<Number> expectedYValues = Lists.newArrayList();
		final List<Number> expectedValues = Lists.newArrayList();
		final List<Number> expectedTValues = Lists.newArrayList();
		CerpCRS expectedCRS = null;
		String timeDim = null;
		String dataVarName = null;
		for (NetcdfFile dataset : m_AggregationFiles) {
			ncFiles.add(dataset);
			Variable dataVariable = null;
			for (Variable v : dataset.getVariables()) {
				// Do nothing with bounds and auxiliary coordinates.
				if (NetcdfVarReader.isTimeVariable(v)) {
					final String shortName = NetcdfUtil.getName(v);
					if (timeDim == null) {
						timeDim = shortName;
					} else {
						// Every file must use the same name for its time variable, because dates
						// are later looked up in the aggregate under that name.
						assertEquals(timeDim, shortName);
					}
					copyValues(v, expectedTValues, false);
				} else if (NetcdfVarReader.isXVariable(v)) {
					copyValues(v, expectedXValues, true);
				} else if (NetcdfVarReader.isYVariable(v)) {
					copyValues(v, expectedYValues, true);
				} else {
					// Any other variable with three dimensions counts as the data variable; if a
					// file has several, the last one wins, along with its CRS.
					if (v.getDimensions().size() == 3) {
						dataVariable = v;
						dataVarName = NetcdfUtil.getName(dataVariable);
						expectedCRS = CerpCRSFactory.getCerpCRS(dataset, dataVarName);
						assertNotNull(String.format("Unable to get CRS from: %s", dataset.getLocation()), expectedCRS);
					}
				}
			}
			assertNotNull(dataVariable);
			expectedDates.addAll(Arrays.asList(NetcdfVarReader.getDates(dataset, timeDim)));
			copyValues(dataVariable, expectedValues, false);
		}
		// Builds a separate aggregation for its variables, but time and data values are read
		// through setUp's m_Aggregation.reallyRead using this dataset's Variable objects.
		try (final NetcdfDataset dataset = AggregationExistingExt.createAggregation(m_AggregationFiles, m_DimName)) {
			for (Variable v : dataset.getVariables()) {
				if (NetcdfVarReader.isXVariable(v)) {
					final List<Number> actualXValues = Lists.newArrayList();
					copyValues(v, actualXValues, true);
					assertEquals(expectedXValues.size(), actualXValues.size());
					for (int x = 0; x < expectedXValues.size(); x++) {
						assertEquals(expectedXValues.get(x).floatValue(), actualXValues.get(x).floatValue(), TOLERANCE);
					}
				} else if (NetcdfVarReader.isYVariable(v)) {
					final List<Number> actualYValues = Lists.newArrayList();
					copyValues(v, actualYValues, true);
					assertEquals(expectedYValues.size(), actualYValues.size());
					for (int y = 0; y < expectedYValues.size(); y++) {
						assertEquals(expectedYValues.get(y).floatValue(), actualYValues.get(y).floatValue(), TOLERANCE);
					}
				} else if (NetcdfVarReader.isTimeVariable(v)) {
					final List<Number> actualTValues = Lists.newArrayList();
					copyValues(m_Aggregation.reallyRead(v, null), actualTValues, true);
					assertEquals(expectedTValues.size(), actualTValues.size());
					for (int t = 0; t < expectedTValues.size(); t++) {
						assertEquals(expectedTValues.get(t).floatValue(), actualTValues.get(t).floatValue(), TOLERANCE);
					}
				}
			}

			// Aggregated dates must equal, one by one, the concatenation of each file's dates in
			// file order.
			final List<Date> actualDates = Arrays.asList(NetcdfVarReader.getDates(dataset, timeDim));
			assertEquals("Date sizes", expectedDates.size(), actualDates.size());
			for (int tIndex = 0; tIndex < expectedDates.size(); tIndex++) {
				assertEquals(String.format("t=%s", tIndex), expectedDates.get(tIndex), actualDates.get(tIndex));
			}
			final List<Number> actualValues = Lists.newArrayList();
			Variable v = dataset.findVariable(dataVarName);
			// The aggregated data values must equal the per-file data values concatenated in file
			// order.
			copyValues(m_Aggregation.reallyRead(v, null), actualValues, true);
			assertEquals(expectedValues.size(), actualValues.size());
			for (int dvIndex = 0; dvIndex < expectedValues.size(); dvIndex++) {
				assertEquals(String.format("dvIndex=%s", dvIndex), expectedValues.get(dvIndex).floatValue(), actualValues.get(dvIndex).floatValue(), TOLERANCE);
			}

			// The aggregate's CRS must match the one taken from the last file's data variable.
			final CerpCRS actualCRS = CerpCRSFactory.getCerpCRS(dataset, dataVarName);
			assertNotNull(String.format("Unable to get CRS from: %s", dataset.getLocation()), actualCRS);
			assertEquals(expectedCRS, actualCRS);
		}
		// Closing the aggregation must release the source files' handles.
		for (NetcdfFile ncFile : ncFiles) {
			IOServiceProvider iosp = ncFile.getIosp();
			assertNull("File handle not released.", iosp);
		}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.AggregationExistingExt#reallyRead(ucar.nc2.Variable, ucar.ma2.Section, ucar.nc2.util.CancelTask)}.
	 * @throws InvalidRangeException if the section is invalid.
	 */
	@SuppressWarnings("resource")
	@Test
	public final void testReallyReadVariableSectionCancelTask() throws IOException, InvalidRangeException {
		final List<NetcdfFile> ncFiles = Lists.newArrayList();
		final List<Number> expectedTValues = Lists.newArrayList();
		String timeDim = null;
		for (NetcdfFile dataset : m_AggregationFiles) {
			ncFiles.add(dataset);
			for (Variable v : dataset.getVariables()) {
				// Do nothing with bounds and auxiliary coordinates.
				if (NetcdfVarReader.isTimeVariable(v)) {
					final String shortName = NetcdfUtil.getName(v);
					if (timeDim == null) {
						timeDim = shortName;
					} else {
						assertEquals(timeDim, shortName);
					}
					// Clearing on every file leaves only the last file's time values as the
					// expectation.
					copyValues(v, expectedTValues, true);
				}
			}
		}
		try (final NetcdfDataset dataset = AggregationExistingExt.createAggregation(m_AggregationFiles, m_DimName)) {
			for (Variable v : dataset.getVariables()) {
				if (NetcdfVarReader.isTimeVariable(v)) {
					final List<Number> actualTValues = Lists.newArrayList();
					// Selects only the last index of the first dimension: a time axis of 32 values
					// gives Range(31, 31), a single element. The long size is cast to int.
					copyValues(m_Aggregation.reallyRead(v, new Section(new Range[] {new Range((int) v.getSize() - 1, (int) v.getSize() - 1)}), null), actualTValues, true);
					assertEquals(expectedTValues.size(),actualTValues.size());
					for (int t = 0; t < expectedTValues.size(); t++) {
						assertEquals(expectedTValues.get(t).floatValue(), actualTValues.get(t).floatValue(), TOLERANCE);
					}
				}
			}
		}
		// Closing the aggregation must release the source files' handles.
		for (NetcdfFile ncFile : ncFiles) {
			IOServiceProvider iosp = ncFile.getIosp();
			assertNull("File handle not released.", iosp);
		}
	}
}
