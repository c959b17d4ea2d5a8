/*
 * Groups the unstructured-grid test classes into one JUnit suite and supplies static helpers they
 * share. createTemporalDataset writes a small NetCDF file to a temporary path and hands the
 * reopened file to a callback. The file holds a square grid of vertices, cells taken as sliding
 * windows of consecutive vertices, time, x, y, CRS and unstructured-grid variables, and seeded
 * random values for each time step and cell. checkWrite expects that layout and verifies counts,
 * IDs, coordinates, cell map, connections, node locations and the cell transformer. getDates and
 * getCalendarField build the evenly stepped time axis, and getTempFilePath supplies the output
 * path.
 */
package gov.pelvovio.jem.cerp.netcdf.ug;

import com.google.common.base.Function;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.AbstractCellUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellIdentifierUG;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUG;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUGFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUGFactoryTest;
import gov.pelvovio.jem.cerp.netcdf.ug.crs.factory.CerpCRSFactoryUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.NetcdfUGIospUtilTest;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.ShapefileIOSPFeatureIterableTest;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.ShapefileIOSPTest;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.TimeSeriesTextIOSPTest;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinateTest;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinateTypeTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.DimensionNameUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfDimCreatorUGIospTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfDimCreatorUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUGIospTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUGTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varWriter.NetcdfVarWriterUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varWriter.NetcdfVarWriterUGIospTest;
import gov.pelvovio.jem.cerp.netcdf.ug.varWriter.NetcdfVarWriterUGTest;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;
import gov.pelvovio.jem.internal.test.Tests;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.units.StandardUnitDB;

/**
 * Runs all the unstructured grid JUnit tests.
 */
@RunWith(value = Suite.class)
@Suite.SuiteClasses(value = {UGCoordinateTest.class, UGCoordinateTypeTest.class, DimensionNameUGTest.class, VariableNameUGTest.class, AbstractCellUGTest.class, CellUGFactoryTest.class, CerpCRSFactoryUGTest.class, NetcdfDimCreatorUGTest.class, NetcdfDimCreatorUGIospTest.class, NetcdfVarCreatorUGTest.class, NetcdfVarCreatorUGIospTest.class, NetcdfVarReaderUGTest.class, NetcdfVarWriterUGTest.class, NetcdfVarWriterUGIospTest.class, TimeSeriesTextIOSPTest.class, ShapefileIOSPFeatureIterableTest.class, ShapefileIOSPTest.class, NetcdfUGIospUtilTest.class})
public class _TestAll {
	// Sets the GeoTools forceXY property before delegating, so any CRS work done while checking
	// uses x-then-y axis order; a missing method becomes a JUnit failure with the exception
	// message instead of an error.
	public static void assertHasRequiredMethods(Class<?> p_ClassToTest, Class<?> p_TestingClass) {
		System.setProperty("org.geotools.referencing.forceXY", "true");

		try {
			Tests.assertHasRequiredMethods(p_ClassToTest, p_TestingClass);
		} catch (NoSuchMethodException e) {
			Assert.fail(e.getMessage());
		}
	}

	// Checks a file laid out as createTemporalDataset lays it out. The number of cells plus edges
	// minus one must be a perfect square, the vertex count of the grid, for the derived domain
	// size to be right.
	public static void checkWrite(NetcdfFile p_NcFile, String p_DataVarName, int p_NumCells, int p_NumEdges, int p_NumNodes) {
		Variable dataVariable = p_NcFile.findVariable(p_DataVarName);

		// Counts are read from the file's own dimensions, so a mismatch here means the writer
		// sized the unstructured-grid variables wrongly.
		int cellCount = NetcdfVarReaderUG.getCellCount(p_NcFile);
		int edgeCount = NetcdfVarReaderUG.getEdgeCount(p_NcFile);
		int nodeCount = NetcdfVarReaderUG.getNodeCount(p_NcFile);

		Assert.assertEquals("cells", p_NumCells, cellCount);
		Assert.assertEquals("edges", p_NumEdges, edgeCount);
		Assert.assertEquals("nodes", p_NumNodes, nodeCount);

		// Check the cell IDs.
		Array cellIDs = null;

		try {
			cellIDs = NetcdfVarReaderUG.getCellIDs(p_NcFile, dataVariable);
		} catch (Exception e) {
			Assert.fail(String.format("Unable to get cell IDs: %s", e.getMessage()));
			return;
		}

		// Cell IDs are one-based: the cell at index i must carry ID i + 1.
		for (int i = 0; i < p_NumCells; i++) {
			Assert.assertEquals(i + 1, cellIDs.getInt(i));
		}

		// Coords should go from 0 to N - 1.
		int domainSize = (int)Math.sqrt((p_NumCells + p_NumEdges) - 1);

		// The domain size above inverts the cell count used by createTemporalDataset. For example,
		// 3 coordinates and 4 edges give 9 vertices and 6 cells, and sqrt(6 + 4 - 1) = 3.
		Variable xVariable = null;

		try {
			xVariable = NetcdfVarReaderUG.getXVariable(p_NcFile, p_DataVarName);
			Assert.assertNotNull(xVariable);

			Array read = xVariable.read();

			Assert.assertEquals(domainSize, read.getSize());

			// A delta of Double.MIN_NORMAL makes this effectively an exact match, which holds
			// because the coordinates are small whole numbers.
			for (Integer k = 0; k < domainSize; k++) {
				Assert.assertEquals(k.doubleValue(), read.getDouble(k), Double.MIN_NORMAL);
			}
		} catch (Exception e) {
			Assert.fail("Unable to read x variable: " + e.getMessage());
		}

		Variable yVariable = null;

		try {
			yVariable = NetcdfVarReaderUG.getYVariable(p_NcFile, p_DataVarName);
			Assert.assertNotNull(yVariable);

			Array read = yVariable.read();

			Assert.assertEquals(domainSize, read.getSize());

			for (Integer k = 0; k < domainSize; k++) {
				Assert.assertEquals(k.doubleValue(), read.getDouble(k), Double.MIN_NORMAL);
			}
		} catch (Exception e) {
			Assert.fail("Unable to read y variable: " + e.getMessage());
		}

		try {
			Variable cellMapVariable = NetcdfVarReaderUG.getCellMapVariable(p_NcFile, dataVariable);

			Assert.assertNotNull(cellMapVariable);
			// The cell map is a two-column table with one row per cell, hence twice the cell
			// count.
			Assert.assertEquals(p_NumCells * 2L, cellMapVariable.getSize());

			// Column 0 holds cell IDs and column 1 holds cell indices; each is read as a
			// numCells-by-1 slab.
			Array cellIDsRead = cellMapVariable.read(new int[]{0, 0}, new int[]{p_NumCells, 1});
			Array cellIndicesRead = cellMapVariable.read(new int[]{0, 1}, new int[]{p_NumCells, 1});

			for (int k = 0; k < p_NumCells; k++) {
				Assert.assertEquals(k, cellIndicesRead.getInt(k));
				Assert.assertEquals(k + 1, cellIDsRead.getInt(k));
			}
		} catch (Exception e) {
			Assert.fail("Unable to read cell map variable: " + e.getMessage());
		}

		try {
			Variable connectionsVariable = NetcdfVarReaderUG.getConnectionsVariable(p_NcFile, dataVariable);
			Assert.assertNotNull(connectionsVariable);

			// Each cell owns exactly numEdges connection slots.
			Assert.assertEquals((long)p_NumCells * p_NumEdges, connectionsVariable.getSize());

			Array read = connectionsVariable.read();

			// Connections are expected to number vertices in order 0, 1, 2, … across all cells,
			// matching the sliding-window cells, which each list their vertices consecutively.
			for (int k = 0; k < (p_NumCells * p_NumEdges); k++) {
				Assert.assertEquals(k, read.getInt(k));
			}
		} catch (Exception e) {
			Assert.fail("Unable to read connections variable: " + e.getMessage());
		}

		List<Coordinate> expectedCoordinates = Lists.newArrayList();

		try {
			Variable locationsVariable = NetcdfVarReaderUG.getLocationsVariable(p_NcFile, dataVariable);
			Assert.assertNotNull(locationsVariable);
			// Each node stores two values, so the flat array is twice the node count.
			int expectedSize = p_NumNodes * 2;
			Assert.assertEquals(expectedSize, locationsVariable.getSize());

			Array read = locationsVariable.read();

			int arrayIndex = 0;

			// Rebuilds each cell's vertices in cell order, one cell per (xIndex, yIndex) pair.
			// With domain size 3 and 4 edges, the first cell is (0,0), (0,1), (0,2), and then y =
			// 3 wraps to (1,0).
			for (int xIndex = 0; xIndex < domainSize; xIndex++) {
				for (int yIndex = 0; yIndex < domainSize; yIndex++) {
					for (int vIndex = 0; vIndex < p_NumEdges; vIndex++) {
						// This break leaves only the vertex loop; later iterations break at once,
						// so no coordinates are recorded past the node count.
						if (arrayIndex >= expectedSize) {
							break;
						}

						int expectedY = yIndex + vIndex;
						int expectedX = xIndex;

						// Running past the top of a grid column continues at the bottom of the
						// next column, as the x-major vertex list does.
						if (expectedY >= domainSize) {
							expectedY = expectedY % domainSize;
							expectedX++;
						}

						// Recorded in cell order so the transformer check below can consume them
						// front to back.
						expectedCoordinates.add(new Coordinate(expectedX, expectedY));

						// Each node is stored as y then x.
						Assert.assertEquals(expectedY, read.getInt(arrayIndex++));
						Assert.assertEquals(expectedX, read.getInt(arrayIndex++));
					}
				}
			}
		} catch (Exception e) {
			Assert.fail("Unable to read locations variable: " + e.getMessage());
		}

		Function<Integer, Optional<CellIdentifierUG>> cellIndexToCellTransformer = null;

		try {
			cellIndexToCellTransformer = NetcdfVarReaderUG.getCellIndexToCellTransformer(p_NcFile, dataVariable);
			Assert.assertNotNull(cellIndexToCellTransformer);

			// Each cell's vertices are matched against the list built above by removing from its
			// front. The order of cells and of vertices within a cell must therefore match the
			// locations array exactly.
			for (int k = 0; k < p_NumCells; k++) {
				Optional<CellIdentifierUG> cellOptional = cellIndexToCellTransformer.apply(k);
				// An empty Optional throws here and is reported through the catch as a failure.
				CellIdentifierUG cellIdentifierUG = cellOptional.get();

				Assert.assertEquals(k, cellIdentifierUG.getIndex());
				Assert.assertEquals(k + 1, cellIdentifierUG.getID());

				for (Coordinate actual : cellIdentifierUG.getVertices()) {
					Coordinate expected = expectedCoordinates.remove(0);

					Assert.assertEquals(expected.x, actual.x, Double.MIN_NORMAL);
					Assert.assertEquals(expected.y, actual.y, Double.MIN_NORMAL);
				}
			}
		} catch (Exception e) {
			Assert.fail("Unable to get cell index to cell transformer: " + e.getMessage());
		}
	}

	// Writes a complete time-by-cell dataset to a temporary file, then reopens it read-only for
	// p_Callback. The cell count is p_CoordSetSize squared minus (p_NumEdges - 1).
	public static final void createTemporalDataset(String p_DataVarName, NcDataType p_DataType,
			String p_EPSGorWKT, int p_CoordSetSize, int p_NumEdges, NcTimeStep p_TimeStep, int p_TSize,
			Consumer<NetcdfFile> p_Callback) {
		// Fixed seed keeps the written values the same on every run.
		Random random = new Random(0);
		List<Date> dates = getDates(p_TimeStep, p_TSize);

		// The long name is the data type name in lower case with "1" appended.
		String longName = p_DataType.toString().toLowerCase() + "1";

		String path = getTempFilePath();

		try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
			// The time variable is named after the time step itself and also tagged with an
			// attribute recording that step.
			String tVarName = String.valueOf(p_TimeStep);
			String xVarName = "x";
			String yVarName = "y";

			Variable timeVar = NetcdfVarCreator.createTimeVariable(w, tVarName, dates.get(0), dates.size(), p_TimeStep, true);
			w.addVariableAttribute(timeVar, new Attribute(NcTimeStep.class.getSimpleName(), p_TimeStep.toString()));

			// Coordinates 0 to p_CoordSetSize - 1 are shared by both axes; vertices form the full
			// grid with x as the outer loop and y as the inner.
			ContiguousSet<Integer> coordinatesSet = ContiguousSet.create(Range.closedOpen(0, p_CoordSetSize), DiscreteDomain.integers());
			List<Double> coordinates = Lists.newArrayList(coordinatesSet).stream().map(x -> (double)x).collect(Collectors.toList());
			List<Coordinate> vertices = Lists.newArrayList();
			coordinates.forEach(x -> coordinates.forEach(y -> vertices.add(new Coordinate(x, y))));
			List<CellUG> cells = Lists.newArrayList();

			// Each cell takes p_NumEdges consecutive vertices starting at vertex i, so windows
			// overlap and may cross from one grid column into the next.
			for (int i = 0; i < vertices.size() - (p_NumEdges - 1); i++) {
				List<Coordinate> subList = vertices.subList(i, i + p_NumEdges);

				CellUG cellUG = CellUGFactory.forVertices(subList, coordinates, coordinates);

				cells.add(cellUG);
			}

			String meter = "meter";

			Variable xVar = NetcdfVarCreator.createXVariable(w, xVarName, meter, coordinates.size(), false);
			Variable yVar = NetcdfVarCreator.createYVariable(w, yVarName, meter, coordinates.size(), false);

			// Time comes first in this list, so the data variable is indexed as (time, cell),
			// matching the write origins below.
			List<Variable> coordsWithTime = Lists.newArrayList(timeVar, yVar, xVar);
			ImmutableMap<VariableNameUG, Variable> ugVariables = NetcdfVarCreatorUG.createUnstructuredGridVariables(w, cells.size(), p_NumEdges);
			CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(p_EPSGorWKT);
			Variable crsVariable = NetcdfVarCreator.createCRSVariable(cerpCRS, w, StandardUnitDB.instance().getByName("meter"));
			Variable d1 = NetcdfVarCreatorUG.createDataVariable(w, p_DataType, p_DataVarName, longName, "cm", ugVariables, coordsWithTime, p_DataType.fillValueDefault());

			Assert.assertNotNull(d1);
			NetcdfVarCreator.assignCRSToDataVariable(w, cerpCRS, d1, crsVariable);
			NetcdfVarCreator.addStandardGlobalAttributes(w, "test", "0", "test");
			// Ends define mode; every variable and attribute must be declared before this call and
			// every value written after it.
			w.create();
			NetcdfVarWriter.writeTimeVariable(w, NetcdfUtil.getName(timeVar), NetcdfVarWriter.getDateIndexes(dates, p_TimeStep));
			NetcdfVarWriter.writeCoordVariable(w, yVarName, coordinates.toArray(new Double[0]));
			NetcdfVarWriter.writeCoordVariable(w, xVarName, coordinates.toArray(new Double[0]));
			// Cell geometry is written before any data values.
			NetcdfVarWriterUG.writeCellData(w, cells, p_DataVarName);

			for (int t = 0; t < p_TSize; t++) {
				for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
					DataType dataType = p_DataType.getDataType();

					// Each value is written as a 1-by-1 slab; setFloat converts the float to the
					// variable's own data type.
					Array values = Array.factory(dataType, new int[]{1, 1});
					float value = random.nextFloat();
					values.setFloat(values.getIndex().set(0, 0), value);
					int[] origin = { t, cellIndex };

					w.write(w.findVariable(p_DataVarName), origin, values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
		}

		// The writer is already closed by its try block here, so the file is complete. The reader
		// closes after the callback returns, so the callback must not keep the file.
		try (NetcdfFile r = NetcdfFiles.open(path)) {
			Variable d1 = r.findVariable(p_DataVarName);
			Assert.assertNotNull(d1);
			p_Callback.accept(r);
		} catch (Throwable e) {
			e.printStackTrace();
			Assert.fail(String.format("Unable to read from file: %s", e.getMessage()));
		}
	}

	// Maps a time step to the Calendar field that getDates increments.
	public static int getCalendarField(NcTimeStep p_TimeStep) {
		int field = -1;

		switch (p_TimeStep) {
		case days:
			field = Calendar.DAY_OF_YEAR;
			break;
		case hours:
			field = Calendar.HOUR_OF_DAY;
			break;
		case minutes:
			field = Calendar.MINUTE;
			break;
		case months:
			field = Calendar.MONTH;
			break;
		case seconds:
			field = Calendar.SECOND;
			break;
		case years:
			field = Calendar.YEAR;
			break;
		// Assert.fail throws, so the initial -1 is never returned to a caller.
		default:
			Assert.fail("Unhandled date index type.");
			break;
		}

		return field;
	}

	// Uses UTC, which has no offset, so the dates are exact steps from the epoch.
	public static List<Date> getDates(NcTimeStep p_TimeStep, int p_NumDates) {
		return getDates(p_TimeStep, TimeZone.getTimeZone("UTC"), p_NumDates);
	}

	// Returns p_NumDates dates, one time step apart, starting at the epoch as wall-clock time in
	// p_TimeZone.
	public static List<Date> getDates(NcTimeStep p_TimeStep, TimeZone p_TimeZone, int p_NumDates) {
		int field = getCalendarField(p_TimeStep);

		List<Date> dates = Lists.newArrayList();

		Calendar cal = Calendar.getInstance();
		// Steps are taken on a UTC calendar, so month and year lengths follow UTC regardless of
		// p_TimeZone.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(new Date(0));

		for (int i = 0; i < p_NumDates; i++) {
			long timeInMillis = cal.getTimeInMillis();
			// The zone offset is looked up at each instant, so a daylight-saving change moves
			// later dates by the change in offset.
			Date date = new Date(timeInMillis - p_TimeZone.getOffset(timeInMillis));
			dates.add(date);
			cal.add(field, 1);
		}

		return dates;
	}

	// Each call creates a new uniquely named .nc file, so separate datasets do not overwrite each
	// other.
	public static String getTempFilePath() {
		File file = null;

		try {
			file = File.createTempFile("gov.pelvovio.jem.cerp.netcdf.ug", ".nc");
		} catch (IOException e) {
			Assert.fail("Unable to create temporary file: " + e.getMessage());
			return null;
		}

		// Removed when the JVM exits; the file exists but is empty until a writer fills it.
		file.deleteOnExit();

		return file.getAbsolutePath();
	}
}
