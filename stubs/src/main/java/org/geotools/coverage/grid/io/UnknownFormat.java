// Stands in for GeoTools' org.geotools.coverage.grid.io.UnknownFormat: the format of a source no other
// format reads; it reads nothing.
package org.geotools.coverage.grid.io;

import org.geotools.util.factory.Hints;

public class UnknownFormat extends AbstractGridFormat {
	@Override
	public boolean accepts(Object source, Hints hints) {
		return false;
	}

	@Override
	public AbstractGridCoverage2DReader getReader(Object source) {
		return null;
	}
}
