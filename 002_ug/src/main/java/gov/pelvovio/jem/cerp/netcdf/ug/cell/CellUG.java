package gov.pelvovio.jem.cerp.netcdf.ug.cell;

import org.locationtech.jts.geom.Coordinate;

/**
 * <p>
 * Cell within an unstructured grid environment.
 * </p>
 *
 */
public interface CellUG {


   /**
    * Returns the vertices of the cell. Implementations should not directly return concrete types
    * within a collections framework but should instead provide suitable views so as to ensure
    * immutability.
    *
    * @return the vertices.
    */
   public Iterable<Coordinate> getVertices();


   /**
    * Returns the zero-based index of a given x coordinate.
    *
    * @param p_Coordinate the x-coordinate.
    * @return the zero-based grid index.
    */
   public int getXIndex(Coordinate p_Coordinate);


   /**
    * Returns the zero-based index of a given y coordinate.
    *
    * @param p_Coordinate the y-coordinate.
    * @return the zero-based grid index.
    */
   public int getYIndex(Coordinate p_Coordinate);

}
