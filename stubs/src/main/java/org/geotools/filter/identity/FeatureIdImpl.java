// Stands in for GeoTools' org.geotools.filter.identity.FeatureIdImpl (not served): a feature
// identifier compared by its text.
package org.geotools.filter.identity;

import org.opengis.filter.identity.FeatureId;

public class FeatureIdImpl implements FeatureId {
	private final String m_ID;

	public FeatureIdImpl(String p_ID) {
		m_ID = p_ID;
	}

	@Override
	public String getID() {
		return m_ID;
	}

	@Override
	public boolean equals(Object p_Other) {
		return p_Other instanceof FeatureId && m_ID.equals(((FeatureId) p_Other).getID());
	}

	@Override
	public int hashCode() {
		return m_ID.hashCode();
	}

	@Override
	public String toString() {
		return m_ID;
	}
}
