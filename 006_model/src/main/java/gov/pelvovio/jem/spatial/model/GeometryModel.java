/*
 * Holds geometries keyed to rows of string attribute values, together with the attribute names, a
 * CerpCRS and the index of a selected attribute. Models come from the Builder, either through
 * build or the of shortcut, and are checked in the private constructor. The public copy
 * constructor reuses another model's name list and geometry map under a new selected index, so the
 * two models share those collections.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.internal.model.interfaces.IBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.locationtech.jts.geom.Geometry;

public final class GeometryModel {

    private final List<String> m_AttributeNames;
    private final CerpCRS m_CRS;
    /**
     * Each geometry maps to one value per attribute name, matched by position.
     */
    private final Map<Geometry, List<String>> m_Geometry;
    private final int m_SelectedAttributeIndex;

    public static class Builder implements IBuilder<GeometryModel> {
        private final List<String> m_AttributeNames = Lists.newArrayList();
        private CerpCRS m_CRS;
        /**
         * The linked map keeps geometries in the order they were added; adding an equal geometry
         * again replaces its earlier values.
         */
        private final Map<Geometry, List<String>> m_Geometry = Maps.newLinkedHashMap();
        /**
         * Stored as given; only the copy constructor checks it against the number of names.
         */
        private int m_SelectedAttributeIndex = 0;

        private Builder() {

        }

        @Override
        public GeometryModel build() throws Exception {
            return new GeometryModel(this);
        }

        public Builder withAttributeNames(final List<String> p_AttributeNames) {
            // Replaces any names set earlier instead of appending to them.
            m_AttributeNames.clear();
            m_AttributeNames.addAll(p_AttributeNames);
            return this;
        }

        public Builder withCRS(final CerpCRS p_CRS) {
            m_CRS = p_CRS;
            return this;
        }

        public Builder withGeometry(final Geometry p_Geometry, final List<String> p_AttributeValues) {
            m_Geometry.put(p_Geometry, p_AttributeValues);
            return this;
        }

        public Builder withGeometry(final Map<Geometry, List<String>> p_Geometry) {
            // Merges into the geometries already added; on a shared key the value from this map
            // wins.
            m_Geometry.putAll(p_Geometry);
            return this;
        }

        public Builder withSelectedAttribute(final int p_SelectedAttributeIndex) {
            m_SelectedAttributeIndex = p_SelectedAttributeIndex;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Any failure in build, including the check exceptions, reaches the caller wrapped in a
     * RuntimeException; the selected index stays at 0.
     */
    public static GeometryModel of(final CerpCRS p_CRS, final List<String> p_AttributeNames, final Map<Geometry, List<String>> p_Geometries) {
        try {
            return builder().withCRS(p_CRS).withAttributeNames(p_AttributeNames).withGeometry(p_Geometries).build();
        } catch (Exception p_E) {
            throw new RuntimeException(p_E);
        }
    }

    private GeometryModel() {
        m_CRS = null;
        m_AttributeNames = Lists.newArrayList();
        m_Geometry = Maps.newLinkedHashMap();
        m_SelectedAttributeIndex = -1;
    }

    private GeometryModel(final Builder p_Builder) {
        m_CRS = Preconditions.checkNotNull(p_Builder.m_CRS, "CRS required.");
        m_AttributeNames = Lists.newArrayList(p_Builder.m_AttributeNames);
        // The checks run in order: CRS first, then a non-empty name list, then the values of each
        // geometry.
        Preconditions.checkArgument(!p_Builder.m_AttributeNames.isEmpty(), "At least one attribute name is required.");
        m_Geometry = Maps.newLinkedHashMap(p_Builder.m_Geometry);
        // Each value list must be non-null and hold exactly one entry per name: with names [a, b],
        // a geometry mapped to [x] fails with IllegalArgumentException.
        m_Geometry.forEach((key, value) -> {
            Preconditions.checkArgument(Objects.requireNonNull(value, String.format("Attributes list cannot be null for geometry %s", key)).size() == m_AttributeNames.size(), "Incorrect number of attributes for geometry %s", key);
        });
        m_SelectedAttributeIndex = p_Builder.m_SelectedAttributeIndex;
    }

    public GeometryModel(final GeometryModel p_Model, final int p_SelectedAttribute) {
        Preconditions.checkNotNull(p_Model, "Model required.");
        // With three names, only 0, 1 and 2 are accepted.
        Preconditions.checkArgument(p_SelectedAttribute >= 0 && p_SelectedAttribute < p_Model.m_AttributeNames.size(), "Invalid selection for attribute.");
        m_CRS = p_Model.m_CRS;
        // These are the same objects as in p_Model, not copies, so a change made through either
        // model's getters shows in both.
        m_AttributeNames = p_Model.m_AttributeNames;
        m_Geometry = p_Model.m_Geometry;
        m_SelectedAttributeIndex = p_SelectedAttribute;
    }

    public List<String> getAttributeNames() {
        return m_AttributeNames;
    }

    public CerpCRS getCRS() {
        return m_CRS;
    }

    public Map<Geometry, List<String>> getGeometry() {
        return m_Geometry;
    }

    public int getSelectedAttributeIndex() {
        return m_SelectedAttributeIndex;
    }

}
