/*
 * Writes unstructured-grid dimensions through NetcdfDimCreatorUGIosp into a NetcdfFile backed by a
 * stub IOSP, then looks them up again by name. Each test passes a creator and a checker to
 * createAndCheck, which builds a fresh file, runs the creator, finishes the file and then runs the
 * checker. setUp opens the temporary file read-only and builds the provider supplier, and tearDown
 * closes that file. Only dimension names and lengths are checked, so the provider is never asked
 * for data.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.unidata.io.RandomAccessFile;

/**
 * Test for {@link NetcdfDimCreatorUGIosp}.
 */
public class NetcdfDimCreatorUGIospTest
{
	/**
	 * The {@link AbstractIOServiceProvider} supplier.
	 */
	private Supplier<AbstractIOServiceProvider> m_AbstractIOServiceProvider;

	/**
	 * The {@link RandomAccessFile}.
	 */
	private RandomAccessFile m_RAF;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		_TestAll.assertHasRequiredMethods(NetcdfDimCreatorUGIosp.class, NetcdfDimCreatorUGIospTest.class);
	}

	/**
	 * Create a file and test.
	 * @param p_DimensionCreator The dimension creator.
	 * @param p_DimensionChecker The dimension checker.
	 * @throws AssertionError If unable to read from the file.
	 */
	private void createAndCheck(final Consumer<NetcdfFile> p_DimensionCreator, final Consumer<NetcdfFile> p_DimensionChecker)
	{
		// A new provider instance comes from the supplier on each call, and try-with-resources
		// closes the NetcdfFile even when a check fails.
		try (final NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF))
		{
			p_DimensionCreator.accept(n);

			// The checker runs after NetcdfUtil.finish, so its lookups go against the finished
			// file.
			NetcdfUtil.finish(n);

			p_DimensionChecker.accept(n);
		} catch (final Throwable e)
		{
			// Catches Throwable, including an AssertionError from either callback, so a failed
			// check is reported through this message with the original assertion text appended.
			Assert.fail(String.format("Unable to read from file: %s", e.getMessage()));
		}
	}

	@Before
	public void setUp() throws Exception
	{
		final String path = _TestAll.getTempFilePath();

		// Opened read-only with "r"; the file's contents are never interpreted, since the stub
		// provider accepts it unconditionally.
		m_RAF = new RandomAccessFile(path, "r");
		m_AbstractIOServiceProvider = () -> new AbstractIOServiceProvider()
		{
			@Override
			public String getFileTypeDescription()
			{
				return "Test";
			}

			@Override
			public String getFileTypeId()
			{
				return "Test";
			}

			@Override
			public boolean isValidFile(final RandomAccessFile p_Raf) throws IOException
			{
				// Accepts any file, so the tests do not depend on the temporary file's format.
				return true;
			}

			@Override
			public Array readData(final Variable p_V2, final Section p_Section) throws IOException, InvalidRangeException
			{
				// These tests only look up dimensions, so no data array is requested.
				return null;
			}
		};
	}

	@After
	public void tearDown() throws Exception
	{
		// m_RAF is opened for each test in setUp, so it is closed for each test here.
		m_RAF.close();
	}

	/**
	 * Test method for {@link NetcdfDimCreatorUGIosp#createCellsDimension(NetcdfFile, int)}.
	 */
	@SuppressWarnings("hiding")
	@Test
	public final void testCreateCellsDimension()
	{
		final int num = 100;

		createAndCheck(w ->
		{
			// The creator asserts that a Dimension is returned; the checker then confirms that the
			// same name is found in the file with length 100.
			Assert.assertNotNull(NetcdfDimCreatorUGIosp.createCellsDimension(w, num));
		}, r ->
		{
			final Dimension dim = r.findDimension(DimensionNameUG.CELLS.getName());

			Assert.assertNotNull(dim);
			Assert.assertEquals(num, dim.getLength());
		});
	}

	/**
	 * Test method for {@link NetcdfDimCreatorUGIosp#createEdgesDimension(NetcdfFile, int)}.
	 */
	@SuppressWarnings("hiding")
	@Test
	public final void testCreateEdgesDimension()
	{
		final int num = 100;

		createAndCheck(w ->
		{
			Assert.assertNotNull(NetcdfDimCreatorUGIosp.createEdgesDimension(w, num));
		}, r ->
		{
			final Dimension dim = r.findDimension(DimensionNameUG.EDGES.getName());

			Assert.assertNotNull(dim);
			Assert.assertEquals(num, dim.getLength());
		});
	}

	/**
	 * Test method for {@link NetcdfDimCreatorUGIosp#createNodesDimension(NetcdfFile, int)}.
	 */
	@SuppressWarnings("hiding")
	@Test
	public final void testCreateNodesDimension()
	{
		final int num = 100;

		createAndCheck(w ->
		{
			Assert.assertNotNull(NetcdfDimCreatorUGIosp.createNodesDimension(w, num));
		}, r ->
		{
			final Dimension dim = r.findDimension(DimensionNameUG.NODES.getName());

			Assert.assertNotNull(dim);
			Assert.assertEquals(num, dim.getLength());
		});
	}

	/**
	 * Test method for {@link NetcdfDimCreatorUGIosp#createTwoDimension(NetcdfFile)}.
	 */
	@Test
	public final void testCreateTwoDimension()
	{
		final int two = 2;

		createAndCheck(w ->
		{
			Assert.assertNotNull(NetcdfDimCreatorUGIosp.createTwoDimension(w));
		}, r ->
		{
			final Dimension dim = r.findDimension(DimensionNameUG.TWO.getName());

			Assert.assertNotNull(dim);
			Assert.assertEquals(two, dim.getLength());
		});
	}

	/**
	 * Test method for {@link NetcdfDimCreatorUGIosp#createUnstructuredGridDimensions(NetcdfFile, int, int)}.
	 */
	@SuppressWarnings("hiding")
	@Test
	public final void testCreateUnstructuredGridDimensions()
	{
		final int numCells = 100;
		final int numEdges = 100;

		createAndCheck(w ->
		{
			// With 100 cells and 100 edges the nodes dimension gets 100 * 100 = 10000, and the
			// returned map must hold a key for every DimensionNameUG constant.
			final ImmutableMap<DimensionNameUG, Dimension> dimensions = NetcdfDimCreatorUGIosp.createUnstructuredGridDimensions(w, numCells,
					numEdges);

			Lists.newArrayList(DimensionNameUG.values()).forEach(d ->
			{
				Assert.assertTrue(dimensions.containsKey(d));
			});
		}, r ->
		{
			Lists.newArrayList(DimensionNameUG.values()).forEach(d ->
			{
				// Java needs a value before the switch because it has no default case; the switch
				// sets a length for each of the four constants, for example NODES expects numCells
				// * numEdges = 10000 and TWO expects 2.
				int num = 0;

				switch (d)
				{
					case CELLS:
						num = numCells;
						break;
					case EDGES:
						num = numEdges;
						break;
					case NODES:
						num = numCells * numEdges;
						break;
					case TWO:
						num = 2;
						break;
				}

				final Dimension dim = r.findDimension(d.getName());

				Assert.assertNotNull(dim);
				Assert.assertEquals(num, dim.getLength());
			});
		});
	}
}
