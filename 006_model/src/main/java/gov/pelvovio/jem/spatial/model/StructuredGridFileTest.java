/*
 * Writes a small NetCDF-3 structured grid to a temporary file, then opens it through
 * DataAccessFactory. It checks cell lookup, cell IDs, cell geometry, values over time, and the
 * native and lon/lat envelopes. write() lays the y axis out descending or ascending, so the two
 * tests show that lookup and reads agree on the row whatever the file order.
 */
package gov.pelvovio.jem.spatial.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.File;
import java.util.Calendar;
import java.util.Optional;
import java.util.TimeZone;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.geotools.geometry.Envelope2D;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

import ucar.nc2.Variable;
import ucar.units.StandardUnitDB;

/**
 * DataAccess over a small structured grid written here with 001's creators: 4 x 3 cells of 100 m
 * in UTM 17N (EPSG:26917), two daily steps, value = 100 * t + 10 * file row + column.
 */
public class StructuredGridFileTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Variables and the CRS are defined first, and coordinate and data values are written only
	 * after writer.create().
	 */
	private File write(boolean p_YAscending) throws Exception {
		File file = m_Folder.newFile(p_YAscending ? "sg_up.nc" : "sg_down.nc");
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes every field first, so the current seconds and milliseconds don't leak
		// into the start and the date strings checked later come out whole.
		start.clear();
		start.set(2015, 0, 1, 12, 0);
		try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, file.getAbsolutePath())) {
			Variable t = NetcdfVarCreator.createTimeVariable(writer, "time", start.getTime(), 2, NetcdfVarCreator.NcTimeStep.days, true);
			Variable y = NetcdfVarCreator.createYVariable(writer, "y", "Meter", 3, true);
			Variable x = NetcdfVarCreator.createXVariable(writer, "x", "Meter", 4, true);
			CerpCRS crs = CerpCRSFactory.getCerpCRS("EPSG:26917");
			Variable proj = NetcdfVarCreator.createProjectionVariable(crs, writer, StandardUnitDB.instance().getByName("Meter"));
			Variable data = NetcdfVarCreator.createDataVariable(writer, NcDataType.FLOAT, "depth", "depth", "cm", ImmutableList.of(t, y, x), NcDataType.FLOAT.fillValueDefault());
			NetcdfVarCreator.assignCRSToDataVariable(writer, crs, data, proj);
			writer.create();

			NetcdfVarWriter.writeTimeVariable(writer, "time", new int[] {0, 1});
			double[] ys = new double[3];
			for (int j = 0; j < ys.length; j++) {
				// Cell centres are 100 m apart. Descending gives 2900250, 2900150, 2900050, so
				// file row 2 is the bottom row. Ascending puts the bottom row, centre 2900050, at
				// file row 0.
				ys[j] = p_YAscending ? 2900050 + 100 * j : 2900250 - 100 * j;
			}
			NetcdfVarWriter.writeCoordVariable(writer, "y", ys);
			NetcdfVarWriter.writeCoordVariable(writer, "x", new double[] {500050, 500150, 500250, 500350});
			for (int step = 0; step < 2; step++) {
				Number[][] values = new Number[3][4];
				for (int j = 0; j < 3; j++) {
					for (int i = 0; i < 4; i++) {
						// For example, step 1, file row 2, column 2 gives 100 + 20 + 2 = 122.
						values[j][i] = (float) (100 * step + 10 * j + i);
					}
				}
				NetcdfVarWriter.writeDataVariable(writer, "depth", values, new int[] {step, -1, -1}, false);
			}
		}
		return file;
	}

	@Test
	public final void testOpenStructuredGrid() throws Exception {
		DataAccess da = DataAccessFactory.builder().withFile(write(false)).withVariable("depth").build();
		assertTrue(da instanceof StructuredGridDataAccessImpl);
		assertEquals(12, da.getNumCells());
		assertEquals(ImmutableList.of("2015-01-01 12:00:00Z", "2015-01-02 12:00:00Z"), da.getDateListAsStrings());

		// The point lies in column 2 of the bottom row, which is file row 2 here.
		DimSpec cell = da.getGridIndex(new Coordinate(500250, 2900060)).get();
		assertEquals(DimSpec.xy(2, 2), cell);
		assertEquals(11, da.getCellIDForIndex(cell));
		assertEquals(cell, da.getGridIndexForCellID(11));
		// The cell centred on 500250, 2900050 spans 500200–500300 by 2900000–2900100 and holds the
		// point 500250, 2900060.
		assertEquals(new Envelope(500200, 500300, 2900000, 2900100), da.getGeometry(cell).getEnvelopeInternal());
		// File row 2, column 2 holds 10 * 2 + 2 = 22 at step 0 and 122 at step 1.
		assertArrayEquals(new Number[] {22f, 122f}, da.getValuesAt(cell, new NullProgressMonitor()));

		Envelope2D envelope = da.getBoundingEnvelopeNative();
		// The envelope reaches half a cell past the outer centres: 500050 - 50 = 500000. Its 4 by
		// 3 cells of 100 m give a width of 400 and a height of 300.
		assertEquals(500000, envelope.x, 1e-6);
		assertEquals(2900000, envelope.y, 1e-6);
		assertEquals(400, envelope.width, 1e-6);
		assertEquals(300, envelope.height, 1e-6);
		// UTM 17N near 26.2 N, 81 W; the lon/lat box holds the transformed centre.
		Coordinate centre = da.getCRSTransformer().nativeToLatLonCoordinate(new Coordinate(500200, 2900150));
		assertEquals(-81.0, centre.x, 0.1);
		assertEquals(26.2, centre.y, 0.1);
		assertTrue(da.getBoundingEnvelopeLatLon().contains(centre.x, centre.y));
	}

	/**
	 * With y ascending in the file, the cell found for a point and every read of its values must
	 * use the same (top-down) row.
	 */
	@Test
	public final void testAscendingYSameRow() throws Exception {
		DataAccess da = DataAccessFactory.builder().withFile(write(true)).withVariable("depth").build();
		Coordinate point = new Coordinate(500250, 2900060);
		DimSpec cell = da.getGridIndex(point).get();
		assertEquals(DimSpec.xy(2, 2), cell);
		// The nearest-cell lookup and the geometry query must give the same index, xy(2, 2), as
		// getGridIndex.
		assertEquals(cell, da.getClosestCoordsAndIndices(point).getIndex());
		assertEquals(cell, da.getCoordinateIndexPairs(Geometries.createPoint(point), Optional.empty()).findFirst().get().getIndex());

		// The bottom row is file row 0 here.
		assertArrayEquals(new Number[] {2f, 102f}, da.getValuesAt(cell, new NullProgressMonitor()));
		// closed(0, 1) covers both steps, so element 1 is step 1's value at file row 0, column 2:
		// 100 + 2 = 102.
		assertEquals(102f, da.getDataArray(Range.closed(0, 1), cell).getFloat(1), 0f);
		// Size xy(1, 1) reads that one cell at step 0, giving 0 + 2 = 2.
		assertEquals(2f, da.getDataArray(0, cell, DimSpec.xy(1, 1)).getFloat(0), 0f);
	}
}
