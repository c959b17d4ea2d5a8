// Stands in for GeoTools' org.geotools.coverageio.gdal.aig.AIGFormat, the Arc/Info binary grid format
// through native GDAL: not available here, so it reads nothing.
package org.geotools.coverageio.gdal.aig;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.util.factory.Hints;

public class AIGFormat extends AbstractGridFormat {
	@Override
	public boolean accepts(Object source, Hints hints) {
		return false;
	}

	@Override
	public AbstractGridCoverage2DReader getReader(Object source) {
		return null;
	}
}
