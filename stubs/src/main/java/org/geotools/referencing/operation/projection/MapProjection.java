// Stands in for GeoTools' org.geotools.referencing.operation.projection.MapProjection (GeoTools is
// not served): only its nested AbstractProvider, the base of the projection providers, is used.
package org.geotools.referencing.operation.projection;

import org.apache.sis.referencing.operation.DefaultOperationMethod;
import org.geotools.referencing.SisFacade;
import org.opengis.util.NoSuchIdentifierException;

public abstract class MapProjection {

	private MapProjection() {
	}

	/** An operation method: a copy of the Apache SIS method of the given OGC name. */
	public abstract static class AbstractProvider extends DefaultOperationMethod {
		private static final long serialVersionUID = 1L;

		protected AbstractProvider(final String p_OgcName) {
			super(sisMethod(p_OgcName));
		}

		private static org.opengis.referencing.operation.OperationMethod sisMethod(final String p_OgcName) {
			try {
				return SisFacade.method(p_OgcName);
			}
			catch (final NoSuchIdentifierException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
