package gov.pelvovio.jem.cerp.netcdf.ug.cell;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * Utility class for obtaining an iterator over a set of unstructured grid cells.
 * 
 *
 */
public final class CellUGFactory {


   /**
    * Creates a set of cells from coordinate lists.
    * 
    * @param p_CellIndexToVertices function that transforms a zero-based cell index to vertices
    *           (may not be null).
    * @param p_NumCells the number of cells; used to generate the iteration.
    * @param p_XCoordinates the x coordinates of the cells (may not be null or empty).
    * @param p_YCoordinates the y coordinates of the cells (may not be null or empty).
    * @return the set of cells.
    */
   public static Iterable<CellUG>
         forCells(final Function<Integer, Iterable<Coordinate>> p_CellIndexToVertices,
                  int p_NumCells, final List<Double> p_XCoordinates,
                  final List<Double> p_YCoordinates) {

      // closedOpen yields indices 0 to p_NumCells - 1, so a count of zero gives an empty iterable.
      // A negative count makes the range constructor throw.
      ContiguousSet<Integer> cellIndexSet = ContiguousSet.create(Range.closedOpen(0, p_NumCells),
                                                                 DiscreteDomain.integers());

      // The transform is a lazy view: each iteration calls the index function again and builds new
      // cell objects. Results therefore follow any later changes in the function or in the
      // coordinate lists.
      return Iterables.transform(cellIndexSet, new Function<Integer, CellUG>() {

         @Override
         public CellUG apply(Integer p_CellIndex) {
            return forVertices(p_CellIndexToVertices.apply(p_CellIndex), p_XCoordinates,
                               p_YCoordinates);
         }

      });
   }


   /**
    * Returns a cell for a given set of vertices.
    *
    * @param p_Vertices the vertices of the cell (may not be null).
    * @param p_XCoordinates the x coordinates (may not be {@code null} or empty).
    * @param p_YCoordinates the y coordinates (may not be {@code null} or empty).
    * @return the new cell.
    */
   public static CellUG forVertices(final Iterable<Coordinate> p_Vertices,
                                     List<Double> p_XCoordinates, List<Double> p_YCoordinates) {

      // These checks give clear messages. The coordinate lists are shared by reference with every
      // cell, not copied.
      Preconditions.checkNotNull(p_Vertices, "Coordinates must be provided.");
      Preconditions.checkNotNull(p_XCoordinates, "X coordinates list must be provided.");
      Preconditions.checkNotNull(p_YCoordinates, "Y coordinates list must be provided.");

      // The constructor reads the first two entries of each list to detect the direction, so each
      // list needs at least two values.
      return new AbstractCellUG(p_XCoordinates, p_YCoordinates) {
         @Override
         public Iterable<Coordinate> getVertices() {
            // Returns the caller's iterable itself, so any later changes by the caller show
            // through in the cell.
            return p_Vertices;
         }
      };
   }


   /**
    * Creates a cell factory. All methods are static, so the constructor is private.
    */
   private CellUGFactory() {
      super();
   }

}
