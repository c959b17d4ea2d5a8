// Stands in for GeoTools' org.geotools.coverage.grid.io.AbstractGridCoverage2DReader: reads one raster
// source as a coverage, and tells its CRS and grid size before reading.
package org.geotools.coverage.grid.io;

import java.io.IOException;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public abstract class AbstractGridCoverage2DReader {
	protected CoordinateReferenceSystem crs;
	protected GridEnvelope2D originalGridRange;

	/** Reads the whole coverage; parameters may be null. */
	public abstract GridCoverage2D read(GeneralParameterValue[] parameters) throws IOException;

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return crs;
	}

	public GridEnvelope2D getOriginalGridRange() {
		return originalGridRange;
	}

	public void dispose() {
		// readers that hold resources release them here
	}
}
