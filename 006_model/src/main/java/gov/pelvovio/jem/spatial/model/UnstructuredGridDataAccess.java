package gov.pelvovio.jem.spatial.model;

import org.locationtech.jts.geom.Coordinate;

/**
 * Data access for grids whose cells are polygons made from shared locations rather than a regular
 * x/y lattice.
 */
public interface UnstructuredGridDataAccess extends DataAccess {
  /**
   * Gets the name of the cell map variable.
   * @return the name of the cell map variable.
   */
  String getCellMapVariableName();

  /**
   * Get the centroid of a particular cell/polygon.
   * @param index a grid element's dimension specification
   * @return the centroid of the cell
   */
  Coordinate getCentroid(final DimSpec index);

  /**
   * Get the connections of a grid element.
   * @param index the dimension specification of the connections to return
   * @return array of the indices for each connection
   */
  int[] getConnections(final DimSpec index);

  String getConnectionsVariableName();

  /**
   * Get the locations that define a particular cell/polygon.
   * @param index a grid element's id
   * @return array of the indices for each location
   */
  Integer[] getLocations(final int index);

  String getLocationsVariableName();
}
