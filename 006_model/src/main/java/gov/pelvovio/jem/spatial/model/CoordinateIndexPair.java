package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.locationtech.jts.geom.Coordinate;

/**
 * Maps a Coordinate to DimSpec.
 */
public final class CoordinateIndexPair {

    /**
     * Both fields start null, so a default instance is never valid until both are set.
     */
    private Coordinate m_Coordinate = null;
    private DimSpec m_Index = null;

    public CoordinateIndexPair() {
    }

    public CoordinateIndexPair(Coordinate p_Coordinate, DimSpec p_Index) {
        this();
        m_Coordinate = p_Coordinate;
        m_Index = p_Index;
    }

    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj) {
            return true;
        }
        if (!(p_Obj instanceof CoordinateIndexPair)) {
            return false;
        }
        CoordinateIndexPair other = (CoordinateIndexPair) p_Obj;
        // Equality and hashCode use the index only. Two pairs at different coordinates with the
        // same DimSpec are equal, and two default pairs (both null) are equal.
        return Objects.equal(m_Index, other.m_Index);
    }

    /**
     * @return the m_Coordinate
     */
    public Coordinate getCoordinate() {
        return m_Coordinate;
    }

    /**
     * @return the index
     */
    public DimSpec getIndex() {
        return m_Index;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_Index);
    }

    /**
     * @return returns true if the DimSpec type is valid and no negative indices are present in the index.
     */
    public boolean hasValidIndices() {

        if (m_Index == null) {
            return false;
        }

        // Each grid type checks only its own indices: x/y for structured grids, cell for
        // unstructured.
        switch (m_Index.getType()) {
            case STRUCTURED_GRID:
                if (m_Index.x() < 0 || m_Index.y() < 0) {
                    return false;
                }
                break;
            case UNSTRUCTURED_GRID:
                if (m_Index.cell() < 0) {
                    return false;
                }
                break;
            // Any other DimSpec type counts as invalid, whatever its values.
            default:
                return false;
        }

        return true;
    }

    /**
     * @return returns true if there is a valid Coordinate, and if there is a valid DimSpec.
     */
    public boolean isValid() {
        // A null coordinate fails first, so the index is not consulted in that case.
        if (m_Coordinate == null) {
            return false;
        }

        return this.hasValidIndices();
    }

    /**
     * @param p_Coordinate the coordinate to set
     */
    public void setCoordinate(Coordinate p_Coordinate) {
        m_Coordinate = p_Coordinate;
    }

    /**
     * @param p_Index the DimSpec to set
     */
    public void setIndex(DimSpec p_Index) {
        m_Index = p_Index;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("index", m_Index).add("coord", m_Coordinate).toString();
    }
}
