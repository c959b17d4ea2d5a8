package gov.pelvovio.jem.spatial.model;

import org.locationtech.jts.geom.Coordinate;

/**
 * Provides x,y grid methods for {@link DataAccess}.
 * 
 */
public interface StructuredGridDataAccess extends DataAccess {

    /**
     * @return Description of the size of grid cells.
     */
    Coordinate getCellSize();

    /**
     * @param p_Coordinate
     *            Coordinate to get index.
     * @param p_Dim
     *            Dimension to get index.
     * @return Index of dimension.
     */
    int getCoordinateIndex(double p_Coordinate, Dim p_Dim);

    /**
     * @return Time dimension index.
     */
    int getTimeDimensionIndex();

    /**
     * @return X dimension index.
     */
    int getXDimensionIndex();

    /**
     * @return Y dimension index.
     */
    int getYDimensionIndex();
}
