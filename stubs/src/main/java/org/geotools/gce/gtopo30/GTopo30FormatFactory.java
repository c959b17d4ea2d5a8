// Stands in for GeoTools' org.geotools.gce.gtopo30.GTopo30FormatFactory, the GTOPO30 elevation format: not available here,
// so the format is left out wherever formats are probed.
package org.geotools.gce.gtopo30;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;

public class GTopo30FormatFactory implements GridFormatFactorySpi {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public AbstractGridFormat createFormat() {
		throw new UnsupportedOperationException("GTOPO30: not available");
	}
}
