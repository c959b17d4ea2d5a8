/*
 * Builds a complete surface job in a temporary folder and checks the NetCDF file that
 * generateSurface writes. The identify object is made by converting EPSG:26917 coordinates to
 * longitude/latitude with the same kind of transformer the job uses to convert them back, so the
 * triangle lands on known cell positions. The grid is picked from the reference grids resource by
 * its description. The output is read back with NetcdfFile to check the time, x and y coordinates,
 * the data shape and chosen cells.
 */
package gov.pelvovio.jem.surfacegenerator.app.presenters;

import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorConstants;
import gov.pelvovio.jem.surfacegenerator.app.models.impl.SurfaceGeneratorModel;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.ISurfaceInterpolator;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridXML;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridsXML;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.nc2.NetcdfFile;

/**
 * The surface job as the presenter joins it: a validated SurfaceGeneratorModel (points CSV,
 * identify-object file, a grid of the product's reference_grids.xml, interpolator) written to
 * NetCDF.
 */
public class SurfaceGeneratorPresenterTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Dated points, a triangle and the 1 km UTM grid, nearest neighbour on cell centres: one time
	 * step per date, each cell the value of its nearest point, cells outside the triangle the fill
	 * value.
	 */
	@Test
	public void testGenerateSurface() throws Exception {
		File points = m_Folder.newFile("points.csv");
		// two points on cell centres, on two dates
		Files.write(points.toPath(), ("YYYY-MM-DD,x,y,depth (m)\n"
				+ "2020-01-01,500500,2900500,1.0\n2020-01-01,503500,2900500,2.0\n"
				+ "2020-01-03,500500,2900500,5.0\n2020-01-03,503500,2900500,6.0\n").getBytes());
		// triangle (0,0) (4200,0) (0,4200) from (500100, 2900100), in longitude/latitude
		CRSTransformer transformer = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:26917"));
		StringBuilder xml = new StringBuilder("<IdentifyObjects><IdentifyObject name=\"triangle\" type=\"POLYGON\">");
		// Legs of 4200 m from (500100, 2900100) give an envelope of x 500100 to 504300 and y
		// 2900100 to 2904300, which on the 1 km grid yields the five centres checked on each axis
		// below.
		for (Coordinate c : new Coordinate[] {new Coordinate(500100, 2900100), new Coordinate(504300, 2900100), new Coordinate(500100, 2904300)}) {
			Coordinate lonLat = transformer.nativeToLatLonCoordinate(c);
			xml.append(String.format("<Coordinate lon=\"%s\" lat=\"%s\"/>", lonLat.x, lonLat.y));
		}
		File objects = m_Folder.newFile("objects.iobj");
		Files.write(objects.toPath(), xml.append("</IdentifyObject></IdentifyObjects>").toString().getBytes());
		ReferenceGridXML grid = null;
		// The loop keeps the last grid whose description matches, and grid stays null if none
		// does.
		try (InputStream in = getClass().getResourceAsStream(SurfaceGeneratorConstants.REFERENCE_GRIDS_PATH)) {
			for (ReferenceGridXML g : new ReferenceGridsXML().of(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()).getReferenceGrids()) {
				grid = g.getDescription().equals("UTM 17N NAD83, 1 km") ? g : grid;
			}
		}

		SurfaceGeneratorModel model = new SurfaceGeneratorModel();
		model.setSurfacePointsFile(points);
		model.setIdentifyObjectFile(objects);
		model.setReferenceGrid(grid);
		model.setDataVariableName("depth");
		model.setUnits("m");
		// The output goes under the temporary folder, which the rule deletes after the test.
		model.setOutputPath(new File(m_Folder.getRoot(), "surface.nc").getPath());
		model.setDataType(NcDataType.FLOAT);
		model.setGeometryMode(GeometryMode.NORMAL);
		model.setSurfaceInterpolatorType(SurfaceInterpolatorType.NEAREST_NEIGHBOR);
		ISurfaceInterpolator interpolator = SurfaceInterpolatorType.NEAREST_NEIGHBOR.getInterpolator();
		interpolator.setIntersectionType(IntersectionType.CELL_CENTER);
		model.setInterpolator(interpolator);
		// The model is validated before generateSurface, as handleRun does.
		model.validateModel();

		Assert.assertTrue(SurfaceGeneratorPresenter.generateSurface(model, new NullProgressMonitor()).isOK());

		try (NetcdfFile nc = NetcdfFile.open(model.getOutputPath())) {
			// Two dates give two time steps, 0 and 2 days after 2020-01-01.
			Assert.assertArrayEquals(new int[] {0, 2}, (int[]) nc.findVariable("t").read().copyTo1DJavaArray());
			Assert.assertArrayEquals(new double[] {500500, 501500, 502500, 503500, 504500}, (double[]) nc.findVariable("x").read().copyTo1DJavaArray(), 0);
			Assert.assertArrayEquals(new double[] {2900500, 2901500, 2902500, 2903500, 2904500}, (double[]) nc.findVariable("y").read().copyTo1DJavaArray(), 0);
			Array depth = nc.findVariable("depth").read();
			// The layout is [time][y][x]: two steps of five rows by five columns.
			Assert.assertArrayEquals(new int[] {2, 5, 5}, depth.getShape());
			// [t][y][x]: a cell on a point (its distance to itself is NaN) and cells 1 km from one
			Assert.assertEquals(1.0f, depth.getFloat(depth.getIndex().set(0, 0, 0)), 0);
			// (501500, 2900500) is 1000 m from the point at 500500 and 2000 m from the one at
			// 503500, so it takes 1.0; (503500, 2900500) sits on the second point.
			Assert.assertEquals(1.0f, depth.getFloat(depth.getIndex().set(0, 0, 1)), 0);
			Assert.assertEquals(2.0f, depth.getFloat(depth.getIndex().set(0, 0, 3)), 0);
			// On the second date the same cell takes that date's value, 6.0.
			Assert.assertEquals(6.0f, depth.getFloat(depth.getIndex().set(1, 0, 3)), 0);
			// outside the triangle
			Assert.assertTrue(Float.isNaN(depth.getFloat(depth.getIndex().set(1, 3, 3))));
			Assert.assertTrue(Float.isNaN(depth.getFloat(depth.getIndex().set(0, 4, 0))));
			// The model's fill value, which this test does not set, is NaN and is written as the
			// _FillValue attribute.
			Assert.assertEquals(Float.NaN, nc.findVariable("depth").findAttribute("_FillValue").getNumericValue());
		}
	}
}
