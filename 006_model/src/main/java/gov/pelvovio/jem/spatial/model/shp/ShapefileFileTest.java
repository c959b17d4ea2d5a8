/*
 * Builds a shapefile with the shared test writer, copies its .shp, .dbf and .prj into a folder
 * whose name holds ".shp", and opens the copy through ShapefileUtil and ShapeModel. It checks the
 * geometry count, attribute names and types, bounds, an id filter and feature values. It then
 * starts the background COUNT min/max job and waits on a latch for it to finish before reading the
 * result.
 */
package gov.pelvovio.jem.spatial.model.shp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.cerp.netcdf.ug.iosp.ShapefileIOSPTest;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.factory.GeoTools;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opengis.feature.simple.SimpleFeature;

import ucar.ma2.MAMath;

/**
 * The shapefile model on a shapefile made here (002's test writer: features A, B and C with NAME,
 * AREA and COUNT), in a folder whose name holds ".shp", with an ESRI .prj that only the model's
 * own reading of the .prj understands (Central_Parallel).
 */
public class ShapefileFileTest {

	/**
	 * Passed to the writer as the made shapefile's .prj and copied with it below.
	 */
	private static final String PRJ_ALBERS = "PROJCS[\"NAD_1983_Florida_GDL_Albers\",GEOGCS[\"GCS_North_American_1983_HARN\","
			+ "DATUM[\"D_North_American_1983_HARN\",SPHEROID[\"GRS_1980\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],"
			+ "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Albers\"],PARAMETER[\"False_Easting\",400000.0],"
			+ "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",-84.0],PARAMETER[\"Standard_Parallel_1\",24.0],"
			+ "PARAMETER[\"Standard_Parallel_2\",31.5],PARAMETER[\"Central_Parallel\",24.0],UNIT[\"Meter\",1.0]]";

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public final void testOpenMadeShapefile() throws Exception {
		File made = ShapefileIOSPTest.writeShapefile(5, PRJ_ALBERS);
		File folder = m_Folder.newFolder("maps.shp.d");
		for (String extension : new String[] {".shp", ".dbf", ".prj"}) {
			// Only these three files are copied, and they keep the base name regions so the .prj
			// sits beside regions.shp.
			Files.copy(new File(made.getParentFile(), "regions" + extension).toPath(), new File(folder, "regions" + extension).toPath());
		}
		String path = new File(folder, "regions.shp").getAbsolutePath();

		GeometryModel geometryModel = ShapefileUtil.open(path);
		assertEquals(3, geometryModel.getGeometry().size());
		assertNotNull(geometryModel.getCRS());

		ShapeModel model = new ShapeModel();
		assertTrue(model.open(path));
		// FEATURE_ID comes first, ahead of the dbf columns in their written order.
		assertEquals(ImmutableList.of(ShapeModel.FEATURE_ID, "NAME", "AREA", "COUNT"), model.getAttributesList());
		assertEquals(Double.class, ShapefileUtil.getAttributeTypes(path).get("AREA"));
		ReferencedEnvelope bounds = model.getBounds();
		assertEquals(500000, bounds.getMinX(), 0);
		assertEquals(500500, bounds.getMaxX(), 0);
		assertNotNull(model.getCerpCRS());

		// An id filter keeps feature B only.
		AtomicReference<SimpleFeature> featureB = new AtomicReference<>();
		ShapeModel.forEach(model.getFeatureCollection(), () -> false, f -> {
			// NAME is trimmed before comparing, so padded text still matches "B".
			if ("B".equals(String.valueOf(f.getAttribute("NAME")).trim())) {
				featureB.set(f);
			}
		});
		model.setFilterId(CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints()).id(ImmutableSet.of(featureB.get().getIdentifier())));
		assertEquals(1, model.getFilteredFeatureCollection().size());
		assertEquals(2, ShapeModel.getFID(featureB.get()));
		// Index 2 in the attributes list is AREA (0 is FEATURE_ID, 1 is NAME), so this reads B's
		// area as text.
		assertEquals("112.5", model.getFeatureAttributeString(featureB.get(), 2));

		// The min/max job over COUNT.
		MAMath.MinMax minMax = new MAMath.MinMax(0, 0);
		// The job runs in the background; done() counts the latch down, and await gives up after
		// 60 seconds, so the test fails instead of hanging.
		CountDownLatch done = new CountDownLatch(1);
		ShapefileUtil.calculateMinMax(path, "COUNT", new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				done.countDown();
			}
		}, minMax);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertEquals(1, minMax.min, 0);
		assertEquals(3, minMax.max, 0);
	}
}
