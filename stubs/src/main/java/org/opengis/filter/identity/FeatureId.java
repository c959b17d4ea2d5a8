// Stands in for GeoTools' org.opengis.filter.identity.FeatureId (not served): a feature's
// identifier, equal to any other with the same text.
package org.opengis.filter.identity;

public interface FeatureId {
	String getID();
}
