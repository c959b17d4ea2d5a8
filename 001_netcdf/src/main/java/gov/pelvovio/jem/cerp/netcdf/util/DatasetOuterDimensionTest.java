/*
 * Builds an existing-dimension aggregation along dimension "t" over the shared test aggregation
 * files, with one DatasetOuterDimension per file, and checks file acquisition, nested join ranges,
 * reads and start/end shifting against it. setUp rebuilds the whole aggregation before every test,
 * so tests share no aggregation state, and tearDown closes the dataset, which in turn closes every
 * aggregation file. Tests run in ascending name order.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import thredds.filesystem.MFileOS;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

@SuppressWarnings ("static-method")
@FixMethodOrder (value = MethodSorters.NAME_ASCENDING)
public class DatasetOuterDimensionTest
{
	private static final Logger log = Logger.getLogger(DatasetOuterDimensionTest.class);
	
	private List<NetcdfFile> m_AggregationFiles;
	
	private NetcdfDataset m_Dataset;

	private String m_DimName;

	private List<DatasetOuterDimension> m_Dods;

	@BeforeClass
	public static void setUpBeforeClass () throws Exception
	{
		// Runs once before any test, against both DatasetOuterDimension and this test class.
		AllTests.assertHasRequiredMethods(DatasetOuterDimension.class, DatasetOuterDimensionTest.class);
	}
	
	@Before
	public void setUp () throws Exception
	{
		m_DimName = "t";
		m_AggregationFiles = NetcdfUtilTest.getAggregationFiles();
		
		AggregationExistingExt aggregation;
		
		// The anonymous subclass ties the raw files' lifetime to the dataset, so closing m_Dataset
		// in tearDown also releases every file from getAggregationFiles.
		m_Dataset = new NetcdfDataset()
		{
			@Override
			public synchronized void close () throws IOException
			{
				super.close();
				m_AggregationFiles.forEach(x ->
				{
					try
					{
						x.close();
					}
					catch (Exception e)
					{
						// A failed close is only logged, so the remaining files still get closed
						// and tearDown does not fail.
						log.warn("Unable to close", e);
					}
				});
			}
		};
		
		aggregation = new AggregationExistingExt(m_Dataset, m_DimName);
		
		m_Dods = Lists.newArrayList();
		for (NetcdfFile ncFile : m_AggregationFiles)
		{
			MFileOS mFile = new MFileOS(ncFile.getLocation());
			// Each wrapper gets the file's location as an MFileOS plus the already open file, and
			// the dimension name the aggregation joins on.
			DatasetOuterDimension datasetOuterDimension = new DatasetOuterDimension(aggregation, mFile, ncFile, m_DimName);
			aggregation.addDataset(datasetOuterDimension);
			m_Dods.add(datasetOuterDimension);
		}
		// The aggregation is finished after all datasets are added, and before the dataset itself
		// is finished.
		aggregation.finish();
		
		m_Dataset.finish();
	}

	@After
	public void tearDown () throws Exception
	{
		m_Dataset.close();
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.DatasetOuterDimension#acquireFile(ucar.nc2.util.CancelTask)}.
	 */
	@Test
	public final void testAcquireFile ()
	{
		m_Dods.forEach(x ->
		{
			try
			{
				// A null CancelTask is passed, meaning no cancellation.
				Assert.assertNotNull(x.acquireFile(null));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Assert.fail("Unable to acquire file: " + e.getMessage());
			}
		});
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.DatasetOuterDimension#equals(java.lang.Object)}.
	 */
	@Test
	public final void testEquals ()
			throws Exception
	{
		// TODO: Not yet implemented
	}

	@Test
	public final void testGetNestedJoinRange () throws InvalidRangeException
	{
		// Covers indices 0 to size-1; with three files that is 0..2.
		Range totalRange = new Range(m_AggregationFiles.size());
		
		for (DatasetOuterDimension dod : m_Dods)
		{
			Optional<Range> nestedJoinRange = dod.getNestedJoinRange(totalRange);
			Assert.assertTrue(nestedJoinRange.isPresent());
			// Every dataset's nested range is expected to be exactly index 0, whatever its
			// position in the aggregation.
			Assert.assertEquals(new Range(0, 0), nestedJoinRange.get());
		}
	}

	@Test
	public final void testHashCode () throws Exception
	{
		// TODO: Not yet implemented
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.DatasetOuterDimension#read(ucar.nc2.Variable, ucar.nc2.util.CancelTask)}.
	 */
	@Test
	public final void testReadVariableCancelTask () throws IOException
	{
		for (int i = 0; i < m_AggregationFiles.size(); i++)
			try(NetcdfFile nc = m_AggregationFiles.get(i))
			{
				DatasetOuterDimension dod = m_Dods.get(i);
				// The expected values come straight from the raw file and the actual values
				// through the wrapper, so any difference comes from DatasetOuterDimension.read.
				Array expected = nc.findVariable(m_DimName).read();
				Array actual = dod.read(dod.acquireFile(null).findVariable(m_DimName), null);
				
				Assert.assertEquals(expected.getSize(), actual.getSize());
				for (int j = 0; j < expected.getSize(); j++)
					Assert.assertEquals(expected.getFloat(j), actual.getFloat(j), Float.MIN_VALUE);
			}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.util.DatasetOuterDimension#read(ucar.nc2.Variable, ucar.nc2.util.CancelTask, java.util.List)}.
	 */
	@Test
	public final void testReadVariableCancelTaskList () throws IOException, InvalidRangeException
	{
		for (int i = 0; i < m_AggregationFiles.size(); i++)
		{
			List<Range> ranges = Lists.newArrayList();
			// Only the first element of "t" is requested.
			ranges.add(new Range(0, 0));
			
			try(NetcdfFile nc = m_AggregationFiles.get(i))
			{
				DatasetOuterDimension dod = m_Dods.get(i);
				Array expected = nc.findVariable(m_DimName).read(ranges);
				Array actual = dod.read(dod.acquireFile(null).findVariable(m_DimName), null, ranges);
				
				Assert.assertEquals(expected.getSize(), actual.getSize());
				for (int j = 0; j < expected.getSize(); j++)
					Assert.assertEquals(expected.getFloat(j), actual.getFloat(j), Float.MIN_VALUE);
			}
		}
	}

	@Test
	public final void testSetStartEnd () throws InvalidRangeException, IOException
	{
		Random r = new Random(System.currentTimeMillis());
		// Any zero or negative draw becomes 1, so the shift is at least 1.
		int shift = Math.max(r.nextInt(), 1);
		
		// The total range is widened by the shift so that a start of `shift` still lies inside it.
		Range totalRange = new Range(m_AggregationFiles.size() + shift);
		
		for (DatasetOuterDimension dod : m_Dods)
		{
			dod.setStartEnd(shift, /* cancelTask */null);
			Optional<Range> nestedJoinRange = dod.getNestedJoinRange(totalRange);
			Assert.assertTrue(nestedJoinRange.isPresent());
			// Even after shifting, the nested join range is expected to stay (0, 0).
			Assert.assertEquals(new Range(0, 0), nestedJoinRange.get());
		}
	}

}
