// Stands in for GeoTools' org.geotools.filter.FilterFactoryImpl (not served): builds the filters
// the callers use, i.e. selection by feature identifier.
package org.geotools.filter;

import java.util.Set;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

public class FilterFactoryImpl implements FilterFactory {
	@Override
	public Id id(Set<? extends FeatureId> p_Ids) {
		Set<FeatureId> ids = Set.copyOf(p_Ids);
		return new Id() {
			@Override
			public boolean evaluate(Object p_Object) {
				return p_Object instanceof SimpleFeature
						&& ids.contains(((SimpleFeature) p_Object).getIdentifier());
			}

			@Override
			public String toString() {
				return "Id" + ids;
			}
		};
	}
}
