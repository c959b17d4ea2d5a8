/*
 * Runs the inverse-distance-weighting interpolator over two CSV points 2000 m apart on a grid of
 * 1000 m cells in EPSG:26917, and checks the first three cell values. The points are read through
 * SurfacePointsFileCSVReader into an insertion-ordered set, in the same way the application reads
 * them.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.interpolation;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePointsFileReader;
import gov.pelvovio.jem.surfacegenerator.app.models.impl.SurfacePointsFileCSVReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;

public class InverseDistanceWeightingTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * A cell centre on a data point takes that point's value (its distance to itself, NaN, gave NaN); the
	 * cell between two points gets their mean.
	 */
	@Test
	public void testGetValueForCoordinate() throws Exception {
		File csv = m_Folder.newFile("points.csv");
		Files.write(csv.toPath(), "x,y,depth (m)\n500500,2900500,1\n502500,2900500,3\n".getBytes());
		ISurfacePointsFileReader reader = new SurfacePointsFileCSVReader();
		reader.open(csv.getPath());
		Set<ISurfacePoint> points = Sets.newLinkedHashSet();
		// Reads until EOF; a row for which readNext yields no point is skipped.
		while (!reader.isEOF()) {
			reader.readNext().ifPresent(points::add);
		}
		reader.close();

		ISurfaceInterpolator idw = SurfaceInterpolatorType.INVERSE_DISTANCE_WEIGHTING.getInterpolator();
		idw.setIntersectionType(IntersectionType.CELL_CENTER);
		// Iterators.limit keeps the first three values, the cells at x 500500, 501500 and 502500
		// on y 2900500. The polygon covers all six cell centres, the cell size is 1000 and NaN is
		// the fill value.
		List<Number> values = Lists.newArrayList(Iterators.limit(idw.getInterpolatedSurfaceValues(points,
				Sets.newTreeSet(ImmutableSet.of(500500d, 501500d, 502500d)), Sets.newTreeSet(ImmutableSet.of(2900500d, 2901500d)),
				Geometries.createPolygon(Lists.newArrayList(new Coordinate(500000, 2900000), new Coordinate(503000, 2900000),
						new Coordinate(503000, 2902000), new Coordinate(500000, 2902000), new Coordinate(500000, 2900000))),
				new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:26917")), 1000d, Float.NaN), 3));

		Assert.assertEquals(1, values.get(0).doubleValue(), 0);
		// 501500 is 1000 m from both points, so equal weights give (1 + 3) / 2 = 2.
		Assert.assertEquals(2, values.get(1).doubleValue(), 1e-3);
		Assert.assertEquals(3, values.get(2).doubleValue(), 0);
	}
}
