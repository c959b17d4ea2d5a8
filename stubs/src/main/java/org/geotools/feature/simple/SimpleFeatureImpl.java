// Stands in for GeoTools' org.geotools.feature.simple.SimpleFeatureImpl (not served): a record's
// values in schema order; two features are equal when their identifiers and values are.
package org.geotools.feature.simple;

import java.util.Arrays;
import java.util.Objects;

import org.geotools.filter.identity.FeatureIdImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.type.Name;
import org.opengis.filter.identity.FeatureId;

/**
 * Unlike GeoTools, equality leaves the feature type out: only identifier and values count.
 */
public class SimpleFeatureImpl implements SimpleFeature {
	private final FeatureId m_ID;
	private final SimpleFeatureTypeImpl m_Type;
	private final Object[] m_Values;

	public SimpleFeatureImpl(String p_ID, SimpleFeatureTypeImpl p_Type, Object[] p_Values) {
		m_ID = new FeatureIdImpl(p_ID);
		m_Type = p_Type;
		m_Values = p_Values;
	}

	@Override
	public String getID() {
		return m_ID.getID();
	}

	@Override
	public FeatureId getIdentifier() {
		return m_ID;
	}

	@Override
	public Name getName() {
		return m_Type.getName();
	}

	@Override
	public Object getAttribute(int p_Index) {
		return m_Values[p_Index];
	}

	@Override
	public Object getAttribute(String p_Name) {
		int index = m_Type.indexOf(p_Name);
		return index < 0 ? null : m_Values[index];
	}

	@Override
	public Object getAttribute(Name p_Name) {
		return getAttribute(p_Name.getLocalPart());
	}

	@Override
	public Object getDefaultGeometry() {
		// Unlike GeoTools, which reads the schema's geometry attribute, this takes the first
		// Geometry value.
		for (Object value : m_Values) {
			if (value instanceof Geometry) {
				return value;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object p_Other) {
		if (!(p_Other instanceof SimpleFeatureImpl)) {
			return false;
		}
		SimpleFeatureImpl other = (SimpleFeatureImpl) p_Other;
		return m_ID.equals(other.m_ID) && Arrays.equals(m_Values, other.m_Values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_ID, Arrays.hashCode(m_Values));
	}

	@Override
	public String toString() {
		return "SimpleFeatureImpl:" + m_ID + Arrays.toString(m_Values);
	}
}
