package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.util.Logging;

import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Geometry;

/**
 * Data type representing a geometry, such as a point, line or polygon, that has
 * possibly several names.
 */
public class NamedGeometry extends AbstractModel implements IModel {

    /** The geometry. */
    private final Geometry m_Geometry;

    /** The names. */
    private final List<String> m_Names;

    /**
     * Creates a new NamedGeometry instance.
     * @param p_Names - The name(s).
     * @param p_Geometry - The geometry.
     */
    public NamedGeometry(Iterable<String> p_Names, Geometry p_Geometry) {
        // Copies the names so later changes to the caller's iterable do not affect this instance;
        // an empty iterable is accepted here and only rejected by validateModel.
        m_Names = Lists.newArrayList(p_Names);
        m_Geometry = p_Geometry;
    }

    /**
     * Creates a new NamedGeometry instance. Uses the singular name and geometry
     * constructor.
     * @param p_Name - The name.
     * @param p_Geometry - The geometry.
     */
    public NamedGeometry(String p_Name, Geometry p_Geometry) {
        this(Lists.newArrayList(p_Name), p_Geometry);
    }

    /**
     * Returns the geometry for this named geometry.
     * @return Returns the geometry for this named geometry.
     */
    public Geometry getGeometry() {
        return m_Geometry;
    }

    /**
     * Returns the name for this named geometry.
     * @return Returns the name for this named geometry.
     */
    public String getName() {
        // Throws IndexOutOfBoundsException when there are no names, so validateModel should pass
        // before this is relied on.
        return m_Names.get(0);
    }

    /**
     * Returns the name(s) for this named geometry.
     * @return Returns the name(s) for this named geometry.
     */
    public List<String> getNames() {
        // Returns an immutable copy so callers cannot change the stored names; Guava's copy
        // rejects null elements.
        return ImmutableList.copyOf(m_Names);
    }

    @Override
    public String toString() {
        // getName is called unguarded, so toString also fails when the name list is empty.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this).add("name", getName());

        // The geometry is not required by the constructor, so toString skips it when null instead
        // of failing.
        if (getGeometry() != null) {
            String coords[] = Logging.abbreviate(m_Geometry.getCoordinates());
            helper.add("geometry", m_Geometry.getGeometryType() + " " + Arrays.toString(coords));
        }

        return helper.toString();
    }

    @Override
    public void validateModel() throws Exception {
        // Names are checked before geometry, so an instance missing both reports the missing name.
        Preconditions.checkState(!m_Names.isEmpty(), "At least one name required.");
        Preconditions.checkNotNull(m_Geometry, "Geometry cannot be null.");
    }
}
