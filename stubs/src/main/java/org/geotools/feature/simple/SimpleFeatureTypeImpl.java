// Stands in for GeoTools' org.geotools.feature.simple.SimpleFeatureTypeImpl and the attribute
// descriptor, attribute type and name classes it holds (not served).
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeImpl implements SimpleFeatureType {
	/** A local name; equal to another name with the same text. */
	public static final class NameImpl implements Name {
		private final String m_LocalPart;

		public NameImpl(String p_LocalPart) {
			m_LocalPart = p_LocalPart;
		}

		@Override
		public String getLocalPart() {
			return m_LocalPart;
		}

		@Override
		public boolean equals(Object p_Other) {
			return p_Other instanceof Name && m_LocalPart.equals(((Name) p_Other).getLocalPart());
		}

		@Override
		public int hashCode() {
			return m_LocalPart.hashCode();
		}

		@Override
		public String toString() {
			return m_LocalPart;
		}
	}

	/** One attribute: its name and the class of its values. */
	private static final class Descriptor implements AttributeDescriptor, AttributeType {
		private final Name m_Name;
		private final Class<?> m_Binding;

		Descriptor(String p_Name, Class<?> p_Binding) {
			m_Name = new NameImpl(p_Name);
			m_Binding = p_Binding;
		}

		@Override
		public Name getName() {
			return m_Name;
		}

		@Override
		public String getLocalName() {
			return m_Name.getLocalPart();
		}

		@Override
		public AttributeType getType() {
			return this;
		}

		@Override
		public Class<?> getBinding() {
			return m_Binding;
		}

		@Override
		public String toString() {
			return m_Name + ":" + m_Binding.getSimpleName();
		}
	}

	private final Name m_Name;
	private final List<AttributeDescriptor> m_Descriptors;
	private final CoordinateReferenceSystem m_CRS;

	/**
	 * @param p_Name Name of the feature type.
	 * @param p_AttributeNames Attribute names in order.
	 * @param p_Bindings Class of each attribute's values, in the same order.
	 * @param p_CRS CRS of the geometries, or null.
	 */
	public SimpleFeatureTypeImpl(String p_Name, List<String> p_AttributeNames,
			List<Class<?>> p_Bindings, CoordinateReferenceSystem p_CRS) {
		m_Name = new NameImpl(p_Name);
		List<AttributeDescriptor> descriptors = new ArrayList<>();
		for (int i = 0; i < p_AttributeNames.size(); i++) {
			descriptors.add(new Descriptor(p_AttributeNames.get(i), p_Bindings.get(i)));
		}
		m_Descriptors = Collections.unmodifiableList(descriptors);
		m_CRS = p_CRS;
	}

	@Override
	public Name getName() {
		return m_Name;
	}

	@Override
	public List<AttributeDescriptor> getAttributeDescriptors() {
		return m_Descriptors;
	}

	@Override
	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return m_CRS;
	}

	/** Index of the named attribute, or -1. */
	int indexOf(String p_Name) {
		for (int i = 0; i < m_Descriptors.size(); i++) {
			if (m_Descriptors.get(i).getLocalName().equals(p_Name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		return "SimpleFeatureType " + m_Name + " " + m_Descriptors;
	}
}
