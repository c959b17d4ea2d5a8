package gov.pelvovio.jem.surfacegenerator.app.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.io.IOException;
import java.text.ParseException;
import java.util.Optional;

/**
 * The surface points file reader interface.
 *
 *
 */
public interface ISurfacePointsFileReader extends IModel {
	/**
	 * Close the points file.
	 */
	void close();
	/**
	 * Taken from the value column header, converted to a NetCDF-safe name.
	 */
	String getSeriesName();
	String getSeriesUnits();
	boolean isEOF();
	boolean isLatLon();
	boolean isTimeSeries();
	/**
	 * Open the points file.
	 *
	 * @throws IOException
	 */
	void open(String p_FilePath) throws IOException;
	/**
	 * Empty at end of file and also for a skipped line, so callers should check isEOF rather than
	 * stop on the first empty result.
	 */
	Optional<ISurfacePoint> readNext() throws IOException, ParseException;
}
