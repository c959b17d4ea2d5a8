// Stands in for GeoTools' org.opengis.filter.FilterFactory (not served).
package org.opengis.filter;

import java.util.Set;

import org.opengis.filter.identity.FeatureId;

public interface FilterFactory {
	Id id(Set<? extends FeatureId> p_Ids);
}
