/*
 * Checks how a reference grid lays coordinate lines over an envelope. Two grids are parsed from a
 * temporary reference_grids.xml through ParamIO, and each then fills sorted x and y sets for an
 * envelope. The metre grid shows where the lines stop at the envelope's edge; the degree grid
 * shows that stepping in floating point still reaches the last line.
 */
package gov.pelvovio.jem.xml.referencegrid;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.xml.ParamIO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Envelope;

public class ReferenceGridXMLTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void testCreateCoordinateGrid() throws IOException {
		File file = m_Folder.newFile("reference_grids.xml");
		Files.write(file.toPath(), String.join("\n",
				"<ReferenceGrids>",
				"  <ReferenceGrid epsg=\"26917\" description=\"UTM 17N 400 m\" refX=\"0\" refY=\"0\" cellSize=\"400\" unit=\"m\"/>",
				"  <ReferenceGrid epsg=\"4326\" description=\"0.1 degree\" refX=\"0\" refY=\"0\" cellSize=\"0.1\" unit=\"degree\"/>",
				"</ReferenceGrids>").getBytes(StandardCharsets.UTF_8));
		List<ReferenceGridXML> grids = ParamIO.openParameters(ReferenceGridsXML.class, file.getPath()).getReferenceGrids();
		Assert.assertEquals(2, grids.size());

		SortedSet<Double> xs = Sets.newTreeSet(), ys = Sets.newTreeSet();
		// With origin 0 and 400 m cells, x from 0 to 2000 spans five whole cells, so six lines
		// fall exactly on both edges.
		grids.get(0).createCoordinateGrid(new Envelope(0, 2000, 0, 1000), xs, ys);
		Assert.assertEquals(Lists.newArrayList(0.0, 400.0, 800.0, 1200.0, 1600.0, 2000.0), Lists.newArrayList(xs));
		// 1000 lies within half a cell of 800, so no line is added past the envelope.
		Assert.assertEquals(Lists.newArrayList(0.0, 400.0, 800.0), Lists.newArrayList(ys));

		// Adding 0.1 sixteen times falls short of 1.6; the last line is still there.
		xs.clear();
		ys.clear();
		// Sixteen 0.1-degree cells span 0 to 1.6, giving 17 lines on each axis.
		grids.get(1).createCoordinateGrid(new Envelope(0, 1.6, 0, 1.6), xs, ys);
		Assert.assertEquals(17, xs.size());
		Assert.assertEquals(1.6, xs.last(), 1e-9);
		Assert.assertEquals(17, ys.size());
	}
}
