/*
 * Writes a three-cell unstructured NetCDF grid into a temporary folder, then reads it back through
 * DataAccessFactory. It checks counts, cell IDs, point lookup, geometry, values, location rows and
 * envelopes against numbers worked out from CELLS and the value formula. write() must define every
 * variable and call create() before any data is written.
 */
package gov.pelvovio.jem.spatial.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUGFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varWriter.NetcdfVarWriterUG;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;

import ucar.nc2.Variable;
import ucar.units.StandardUnitDB;

/**
 * DataAccess over a small unstructured grid written here with 002's creators: two squares and a
 * triangle in UTM 17N (EPSG:26917), two daily steps, value = 10 * cell + step + 0.5.
 */
public class UnstructuredGridFileTest {

	/**
	 * Vertices are (x, y) rings. The two squares share the edge at x = 500100 and the triangle
	 * sits below both, so every vertex lies on one of the three x and three y values written in
	 * write().
	 */
	private static final List<List<Coordinate>> CELLS = ImmutableList.of(
			ImmutableList.of(new Coordinate(500000, 2900200), new Coordinate(500100, 2900200), new Coordinate(500100, 2900100), new Coordinate(500000, 2900100)),
			ImmutableList.of(new Coordinate(500100, 2900200), new Coordinate(500200, 2900200), new Coordinate(500200, 2900100), new Coordinate(500100, 2900100)),
			ImmutableList.of(new Coordinate(500000, 2900100), new Coordinate(500200, 2900100), new Coordinate(500100, 2900000)));

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards, so newFile("ug.nc")
	 * never meets an existing file.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	private File write() throws Exception {
		File file = m_Folder.newFile("ug.nc");
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() drops the time of day that getInstance() filled in, so the start is midnight
		// UTC; month 0 is January.
		start.clear();
		start.set(2014, 0, 1);
		try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, file.getAbsolutePath())) {
			Variable t = NetcdfVarCreator.createTimeVariable(writer, "time", start.getTime(), 2, NetcdfVarCreator.NcTimeStep.days, true);
			Variable y = NetcdfVarCreator.createYVariable(writer, "y", "Meter", 3, true);
			Variable x = NetcdfVarCreator.createXVariable(writer, "x", "Meter", 3, true);
			// The 4 equals the largest vertex count in CELLS (the squares) and is what
			// getNumEdges() reports in the test.
			ImmutableMap<VariableNameUG, Variable> ugVariables = NetcdfVarCreatorUG.createUnstructuredGridVariables(writer, CELLS.size(), 4);
			CerpCRS crs = CerpCRSFactory.getCerpCRS("EPSG:26917");
			Variable proj = NetcdfVarCreator.createProjectionVariable(crs, writer, StandardUnitDB.instance().getByName("Meter"));
			Variable data = NetcdfVarCreatorUG.createDataVariable(writer, NcDataType.FLOAT, "depth", "depth", "cm", ugVariables, ImmutableList.of(t, y, x), NcDataType.FLOAT.fillValueDefault());
			NetcdfVarCreator.assignCRSToDataVariable(writer, crs, data, proj);
			// Every variable must be defined before this call; the writes below only fill values
			// into the created file.
			writer.create();

			NetcdfVarWriter.writeTimeVariable(writer, "time", new int[] {0, 1});
			// Both lists hold 3 values to match the sizes given to createYVariable and
			// createXVariable; y runs from north to south.
			List<Double> ys = ImmutableList.of(2900200., 2900100., 2900000.);
			List<Double> xs = ImmutableList.of(500000., 500100., 500200.);
			NetcdfVarWriter.writeCoordVariable(writer, "y", ys.toArray(new Double[0]));
			NetcdfVarWriter.writeCoordVariable(writer, "x", xs.toArray(new Double[0]));
			NetcdfVarWriterUG.writeCellData(writer, CellUGFactory.forCells(CELLS::get, CELLS.size(), xs, ys), "depth");
			for (int step = 0; step < 2; step++) {
				Number[] values = new Number[CELLS.size()];
				for (int cell = 0; cell < values.length; cell++) {
					// For example, cell 2 gives 20.5 at step 0 and 21.5 at step 1, and cell 1
					// gives 11.5 at step 1; the asserts below check these values.
					values[cell] = 10f * cell + step + 0.5f;
				}
				NetcdfVarWriter.writeDataVariable(writer, "depth", values, new int[] {step, -1}, false);
			}
		}
		return file;
	}

	@Test
	public final void testOpenUnstructuredGrid() throws Exception {
		DataAccess da = DataAccessFactory.builder().withFile(write()).withVariable("depth").build();
		assertTrue(da instanceof UnstructuredGridDataAccessImpl);
		assertEquals(3, da.getNumCells());
		assertEquals(4, da.getNumEdges());
		// IDs are 1-based: cell index i has ID i + 1.
		assertEquals(ImmutableList.of(1, 2, 3), da.getCellIDs().collect(Collectors.toList()));
		assertEquals(2, da.getDateListAsStrings().size());

		// A point in the triangle finds cell 2 (ID 3), with the triangle as its geometry.
		DimSpec cell = da.getGridIndex(new Coordinate(500100, 2900050)).get();
		// At y = 2900050 the triangle spans x 500050 to 500150, so x = 500100 falls inside it and
		// in neither square.
		assertEquals(DimSpec.cell(2), cell);
		assertEquals(3, da.getCellIDForIndex(cell));
		assertEquals(cell, da.getGridIndexForCellID(3));
		assertTrue(Geometries.createPolygon(CELLS.get(2)).equalsExact(da.getGeometry(cell), 1e-6));
		// (500150, 2900150) lies inside the second square, which covers x 500100 to 500200 and y
		// 2900100 to 2900200.
		assertEquals(DimSpec.cell(1), da.getGridIndex(new Coordinate(500150, 2900150)).get());
		assertArrayEquals(new Number[] {20.5f, 21.5f}, da.getValuesAt(cell, new NullProgressMonitor()));
		// Array 1 is step 1 and element 1 is cell 1: 10 * 1 + 1 + 0.5 = 11.5.
		assertEquals(11.5f, da.getDataArray(1).getFloat(1), 0f);

		// "coordinates" is "time y x", so each locations row holds the y index first.
		UnstructuredGridDataAccessImpl ug = (UnstructuredGridDataAccessImpl) da;
		assertEquals(0, ug.getYDimensionIndex());
		// The triangle's third vertex is (500100, 2900000): y index 2 in ys and x index 1 in xs,
		// so the row is {2, 1}.
		assertArrayEquals(new Integer[] {2, 1}, ug.getLocations(ug.getConnections(cell)[2]));

		Envelope2D envelope = da.getBoundingEnvelopeNative();
		// The envelope's origin is the minimum corner, and the cells cover 200 m in each
		// direction.
		assertEquals(500000, envelope.x, 1e-6);
		assertEquals(2900000, envelope.y, 1e-6);
		assertEquals(200, envelope.width, 1e-6);
		assertEquals(200, envelope.height, 1e-6);
		// The grid centre, converted to longitude (x) and latitude (y), must fall inside the
		// lat/lon envelope.
		Coordinate centre = da.getCRSTransformer().nativeToLatLonCoordinate(new Coordinate(500100, 2900100));
		assertTrue(da.getBoundingEnvelopeLatLon().contains(centre.x, centre.y));
	}
}
