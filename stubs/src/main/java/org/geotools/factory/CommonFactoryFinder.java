// Stands in for GeoTools' org.geotools.factory.CommonFactoryFinder (not served): hands out the
// filter factory of the replacement.
package org.geotools.factory;

import org.geotools.filter.FilterFactoryImpl;
import org.geotools.util.factory.Hints;
import org.opengis.filter.FilterFactory;

public final class CommonFactoryFinder {
	/** The hints are not read: there is one filter factory. */
	public static FilterFactory getFilterFactory(Hints p_Hints) {
		return new FilterFactoryImpl();
	}

	private CommonFactoryFinder() {}
}
