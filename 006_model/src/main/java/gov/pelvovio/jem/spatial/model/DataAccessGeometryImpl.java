package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * Immutable implementation that supports storing geometry for a spatial location in a
 * grid. This class can be used to identify a location in a grid and to retrieve all
 * related spatial information. Locations are identified with unique cell IDs. These ID
 * values represent a one-dimensional value that allows for uniquely identifying any
 * location. The format of these ID values varies between
 * {@link StructuredGridDataAccess structured} and
 * {@link UnstructuredGridDataAccess unstructured} grid data access types. IDs are
 * zero-offset and their format/ordering corresponds to what is returned by the
 * methods of {@link DataAccess}.
 * 
 */
final class DataAccessGeometryImpl implements DataAccessGeometry {

    /** Cell ID of this location. **/
    private final int m_CellID;

    /** {@link DataAccess} instance **/
    private final DataAccess m_DataAccess;

    /*
     * Not to be used; always throws.
     */
    private DataAccessGeometryImpl() {
        throw new UnsupportedOperationException("Do not use.");
    }

    /**
     * Creates a new instance.
     * @param p_DataAccess data access to use
     * @param p_CellID cell ID to use
     * @throws IllegalArgumentException if any argument is improper.
     */
    DataAccessGeometryImpl(DataAccess p_DataAccess, int p_CellID) {
        // Fields are set before validation so the messages can quote them; a failed check throws
        // and no instance escapes.
        m_DataAccess = p_DataAccess;
        m_CellID = p_CellID;
                
        Preconditions.checkArgument(m_DataAccess != null, "Data access must be specified.");
        // Zero is a valid cell ID since IDs are zero-offset; only negative values are rejected.
        Preconditions.checkArgument(m_CellID >= 0, "Cell ID %s is invalid.", m_CellID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj) {
            return true;
        } else if (!(p_Obj instanceof DataAccessGeometry)) {
            return false;
        }

        // The instanceof check accepts any DataAccessGeometry, yet this cast needs a
        // DataAccessGeometryImpl; equality rests on the data access instance and the cell ID
        // alone.
        final DataAccessGeometryImpl other = (DataAccessGeometryImpl) p_Obj;
        if (Objects.equal(m_DataAccess, other.m_DataAccess) && Objects.equal(getCellID(), other.getCellID())) {
            return true;
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getCellID() {
        return m_CellID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DimSpec getCellIndex() {
        // Nothing is cached: each call asks the data access to map the cell ID to a grid index
        // again.
        return m_DataAccess.getGridIndexForCellID(m_CellID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getCellIndexNative() {
        final DimSpec cellIndex = getCellIndex();

        switch (cellIndex.getType()) {
            case STRUCTURED_GRID:
                // Structured native order follows the data access; when reversed, y comes first,
                // so cell x=3, y=7 gives {7, 3}.
                if (m_DataAccess.isNativeIndexReversed()) {
                    return new int[] { cellIndex.y(), cellIndex.x() };
                } else {
                    return new int[] { cellIndex.x(), cellIndex.y() };
                }
            case UNSTRUCTURED_GRID:
                // Unstructured cells have a single native dimension, so the array always holds one
                // element.
                return new int[] { cellIndex.cell() };
            default:
                // Only reached if DimSpec reports a type other than the two grid kinds.
                throw new IllegalStateException("Unhandled data access type.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Envelope getEnvelope() {
        // The envelope is derived from a freshly built polygon on every call, so it costs as much
        // as getGeometry.
        return getGeometry().getEnvelopeInternal();
    }

    /**
     * Builds the cell polygon from its corner locations, closing the ring with the
     * first location.
     */
    @Override
    public Geometry getGeometry() {
        final List<Coordinate> coordinates = m_DataAccess.getLocationsForCell(m_DataAccess.getGridIndexForCellID(m_CellID));
        // Appends to the list returned by the data access, so that list must be mutable; a polygon
        // ring must end where it starts, so four corners become five coordinates.
        coordinates.add(coordinates.get(0));
        final Geometry geometry = Geometries.createPolygon(coordinates);

        return geometry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same two values as equals, keeping equal instances hashing alike.
        return Objects.hashCode(m_DataAccess, m_CellID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);

        // Builds the index and the polygon, so toString reads from the data access each time.
        helper.add("id", m_CellID).add("indices", getCellIndex()).add("geometry", getGeometry());

        return helper.toString();
    }
}
