/*
 * Tests NetcdfVarWriterUGIosp.writeCellData by building a NetCDF file on a stub IOSP with time, x,
 * y, unstructured-grid, CRS and data variables, writing the cell data, and checking the result
 * inside a callback. setUp opens the random access file and sets up the IOSP supplier before each
 * test, createTemporalDataset builds and finishes the file and hands it to the callback while it
 * is still open, and tearDown closes the random access file afterwards. The test method varies the
 * grid size and edge count and checks the CRS round trip and the written cell, edge and node
 * counts.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varWriter;

import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUG;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUGFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUG;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUGIosp;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreatorIosp;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.unidata.io.RandomAccessFile;
import ucar.units.StandardUnitDB;

public class NetcdfVarWriterUGIospTest {
	/** NetCDF I/O service provider supplier. */
	private Supplier<AbstractIOServiceProvider> m_AbstractIOServiceProvider;
	/** Random access file used for reading NetCDF file. */
	private RandomAccessFile m_RAF;

	/**
	 * @throws Exception
	 * @see _TestAll#assertHasRequiredMethods(Class, Class)
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		_TestAll.assertHasRequiredMethods(NetcdfVarWriterUGIosp.class, NetcdfVarWriterUGIospTest.class);
	}

	/**
	 * Builds the whole dataset inside one try-with-resources block, so the callback must do all
	 * its reads before the file closes; any exception becomes a test failure rather than escaping.
	 */
	@SneakyThrows
	private final void createTemporalDataset(final String p_DataVarName, final NetcdfVarCreator.NcDataType p_DataType, String p_EPSGorWKT, final int p_CoordSetSize, final int p_NumEdges, final NetcdfVarCreator.NcTimeStep p_TimeStep, final int p_TSize, final Consumer<NetcdfFile> p_Callback) {
		final List<Date> dates = _TestAll.getDates(p_TimeStep, p_TSize);
		// Gives a lower-case type name followed by "1" as the data variable's long name.
		final String longName = p_DataType.toString().toLowerCase() + "1";

		try (NetcdfFile netcdfFile = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF);) {
			final String tVarName = String.valueOf(p_TimeStep);
			final String xVarName = "x", yVarName = "y";
			final Variable timeVar = NetcdfVarCreatorIosp.createTimeVariable(netcdfFile, tVarName, dates.get(0), dates.size(), p_TimeStep);
			NetcdfUtil.addVariableAttribute(netcdfFile, timeVar, new Attribute(NetcdfVarCreator.NcTimeStep.class.getSimpleName(), p_TimeStep.toString()));

//			Accumulate a list of consecutive X values and a list of consecutive Y values:
			final ContiguousSet<Integer> coordinatesSet = ContiguousSet.create(Range.closedOpen(0, p_CoordSetSize), DiscreteDomain.integers());

			final List<Double> coordinates = Lists.newArrayList(coordinatesSet).stream().map(x -> x.doubleValue()).collect(Collectors.toList());
			final List<Coordinate> vertices = Lists.newArrayList();
			// Vertices are the Cartesian product in x-major order: for a set size of 5 they run
			// (0,0), (0,1) ... (0,4), (1,0) ... (4,4), 25 in all.
			coordinates.forEach(x -> coordinates.forEach(y -> vertices.add(new Coordinate(x.doubleValue(), y.doubleValue()))));
			final List<CellUG> cells = Lists.newArrayList();

			// Slides a window of p_NumEdges consecutive vertices one step at a time, so windows
			// overlap; with 25 vertices and 3 edges there are 25 - 2 = 23 cells.
			for(int i = 0; i < ((vertices.size()) - (p_NumEdges - 1)); i++) {
				final List<Coordinate> subList = vertices.subList(i, i + p_NumEdges);
				// The same coordinate list serves as both the x and the y axis, so each vertex's x
				// and y indexes are looked up in it.
				final CellUG cellUG = CellUGFactory.forVertices(subList, coordinates, coordinates);
				cells.add(cellUG);
			}

			final String meter = "meter";
			Variable xVar = NetcdfVarCreatorIosp.createXVariable(netcdfFile, xVarName, meter, coordinates.size(), false);
			Variable yVar = NetcdfVarCreatorIosp.createYVariable(netcdfFile, yVarName, meter, coordinates.size(), false);
			// Time, y, x is the dimension order handed to the data variable.
			List<Variable> coordsWithTime = Lists.newArrayList(timeVar, yVar, xVar);

			// The unstructured-grid variables are sized by the cell count and the edge count,
			// which fixes E in the writer.
			final ImmutableMap<VariableNameUG, Variable> ugVariables = NetcdfVarCreatorUGIosp.createUnstructuredGridVariables(netcdfFile, cells.size(), p_NumEdges);

			final CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(p_EPSGorWKT);
			final Variable crsVariable = NetcdfVarCreatorIosp.createCRSVariable(cerpCRS, netcdfFile, StandardUnitDB.instance().getByName(meter));
			final Variable d1 = NetcdfVarCreatorUGIosp.createDataVariable(netcdfFile, p_DataType, p_DataVarName, longName, "cm", ugVariables, coordsWithTime, p_DataType.fillValueDefault());
			Assert.assertNotNull(d1);
			NetcdfVarCreatorIosp.assignCRSToDataVariable(netcdfFile, cerpCRS, d1, crsVariable);
			NetcdfVarCreatorIosp.addStandardGlobalAttributes(netcdfFile, "test", "0", "test");
			Array coordinatesArray = Array.factory(DataType.DOUBLE, new int[] { coordinates.size() });
			for(int i = 0; i < coordinates.size(); i++) {
				coordinatesArray.setDouble(i, coordinates.get(i));
			}
			// One array is cached for both y and x because the grid is square and both axes hold
			// the same values.
			NetcdfUtil.setCachedData(yVar, coordinatesArray);
			NetcdfUtil.setCachedData(xVar, coordinatesArray);
			// false puts y before x in each location pair, matching the y-before-x order in
			// coordsWithTime.
			NetcdfVarWriterUGIosp.writeCellData(netcdfFile, cells, false);
			// Finishes the file before the callback inspects it.
			NetcdfUtil.finish(netcdfFile);
			p_Callback.accept(netcdfFile);
		}
		 catch (Exception e) {
			e.printStackTrace();
			Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
		}
	}

	@Before
	public void setUp() throws Exception {
		final String path = _TestAll.getTempFilePath();
		// Opened read-only on a temporary path; the stub IOSP is built over this handle.
		m_RAF = new RandomAccessFile(path, "r");
		// Stub provider that accepts any file and whose readData returns null, so it supplies no
		// data of its own.
		m_AbstractIOServiceProvider = () -> new AbstractIOServiceProvider() {
			@Override
			public String getFileTypeDescription() {
				return "Test";
			}
			@Override
			public String getFileTypeId() {
				return "Test";
			}
			@Override
			public boolean isValidFile(final RandomAccessFile raf) throws IOException {
				return true;
			}
			@Override
			public Array readData(final Variable variable, final Section section) throws IOException, InvalidRangeException {
				return null;
			}
		};
	}

	@After
	public void tearDown() throws Exception {
		// Runs after each test so every test gets a fresh handle from setUp.
		m_RAF.close();
	}

	@Test
	public final void testWriteCellData() {
		final String epsg = "32617";

		for(final NetcdfVarCreator.NcDataType dataType : Lists.newArrayList(NetcdfVarCreator.NcDataType.DOUBLE)) {
			for(final NetcdfVarCreator.NcTimeStep timeStep : Lists.newArrayList(NetcdfVarCreator.NcTimeStep.days)) {
				// Grid sizes 5 to 14, and for each size edge counts from 3 up to one less than the
				// size.
				for(int i = 5; i < 15; i++) {
					for(int j = 3; j < i; j++) {
						final int tSize = 5;
						final String dataVarName = new StringBuilder("d").append(i).append(dataType.toString()).append(timeStep.toString()).toString();
						final int numEdges = j;
						// Matches the sliding window: for i = 5 and 3 edges, 25 - 2 = 23 cells.
						final int numCells = (i * i) - (numEdges - 1);
						// The writer gives each cell its own node for every edge slot, so 23 cells
						// of 3 edges give 69 nodes.
						final int numNodes = numEdges * numCells;

						createTemporalDataset(dataVarName, dataType, epsg, i, numEdges, timeStep, tSize, x -> {
							final Variable dataVariable = x.findVariable(dataVarName);
							final Attribute gridMappingAttribute = dataVariable.findAttribute("grid_mapping");
							final Variable crsVariable = x.findVariable(gridMappingAttribute.getStringValue());
							CerpCRS cerpCRS = null;
							try {
								// Rebuilds the CRS from the variable named by grid_mapping and
								// compares it with one built straight from the EPSG code.
								cerpCRS = CerpCRSFactoryUG.getCerpCRS(crsVariable, "m");
								CerpCRSFactoryUGTest.compareCRSes(CerpCRSFactory.getCerpCRS(epsg), cerpCRS);
							} catch (Exception e) {
								Assert.fail(String.format("Unable to get CRS from file: %s", e.getMessage()));
							}
							// Checks the written unstructured-grid data against the expected cell,
							// edge and node counts.
							_TestAll.checkWrite(x, dataVarName, numCells, numEdges, numNodes);
						});
					}
				}
			}
		}
	}
}
