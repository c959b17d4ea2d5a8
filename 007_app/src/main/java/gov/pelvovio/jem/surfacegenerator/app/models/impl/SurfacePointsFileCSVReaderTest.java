/*
 * Checks how SurfacePointsFileCSVReader parses a data row: a header naming a date-time format, and
 * a value and coordinate written in exponent form. Each test writes its CSV to a temporary file
 * and reads only the first point.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.impl;

import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SurfacePointsFileCSVReaderTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	/**
	 * Writes the text to a new temporary file, opens the reader on it and returns the first point;
	 * the reader is closed even when reading fails, and get() throws if the row yields no point.
	 */
	private ISurfacePoint readFirst(String p_Csv) throws Exception {
		File csv = m_Folder.newFile();
		Files.write(csv.toPath(), p_Csv.getBytes());
		SurfacePointsFileCSVReader reader = new SurfacePointsFileCSVReader();
		reader.open(csv.getPath());
		try {
			return reader.readNext().get();
		}
		finally {
			reader.close();
		}
	}

	/**
	 * The offered "YYYY-MM-DD HH:MM:SS" format parses (its ' ' and ':' were filtered away).
	 */
	@Test
	public void testReadNextDateTime() throws Exception {
		ISurfacePoint point = readFirst("YYYY-MM-DD HH:MM:SS,lon,lat,stage (ft)\n2020-01-02 12:30:00,-80.5,26.5,3.25\n");
		Assert.assertEquals(Instant.parse("2020-01-02T12:30:00Z"), point.getTimeStamp().get().toInstant());
		Assert.assertEquals(3.25, point.getValue().doubleValue(), 0);
	}

	/**
	 * A value in exponent form keeps its exponent (1.5E3 was read as 1.53).
	 */
	@Test
	public void testReadNextExponent() throws Exception {
		ISurfacePoint point = readFirst("x,y,depth (m)\n500500,2.9005e6,1.5E3\n");
		Assert.assertEquals(1500, point.getValue().doubleValue(), 0);
		Assert.assertEquals(2900500, point.getCoordinate().y, 0);
	}
}
