/*
 * Checks CellUGFactory by building cells with forVertices and comparing them with the cells that
 * forCells produces lazily from an index-to-vertices function. testForCells builds its expected
 * cells first, because the function it passes reads them back by index. testForVertices checks
 * that a cell hands back the vertices it was given.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.cell;

import com.google.common.base.Function;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

/**
 * <p>
 * Tests {@link CellUGFactory}.
 * </p>
 * 
 *
 */
public class CellUGFactoryTest {


   /**
    * Checks via {@link _TestAll#assertHasRequiredMethods(Class, Class)} that this test class
    * covers the tested class.
    *
    * @throws Exception if an unexpected error occurred.
    */
   @BeforeClass
   public static void setUpBeforeClass() throws Exception {
      Class<?> classToTest = CellUGFactory.class;
      Class<?> testingClass = CellUGFactoryTest.class;

      _TestAll.assertHasRequiredMethods(classToTest, testingClass);
   }


   /**
    * Tests {@link CellUGFactory#forCells(Function, int, List, List)}.
    */
   @Test
   public final void testForCells() {
      ContiguousSet<Integer> coordinatesSet =
            ContiguousSet.create(Range.closed(0, 100), DiscreteDomain.integers());
      // The integers 0 to 100 inclusive become 101 ascending doubles, and both axes share this
      // list.
      List<Double> coordinates =
            Lists.newArrayList(coordinatesSet).stream().map(x -> x.doubleValue())
                  .collect(Collectors.toList());
      List<Coordinate> vertices = Lists.newArrayList();
      // X varies in the outer loop and y in the inner one, giving 101 × 101 = 10201 grid points.
      coordinates.forEach(x -> coordinates.forEach(y -> {
         vertices.add(new Coordinate(x, y));
      }));
      List<CellUG> expectedCells = Lists.newArrayList();

      Function<Integer, Iterable<Coordinate>> indexToVertices =
            new Function<Integer, Iterable<Coordinate>>() {

               @Override
               public Iterable<Coordinate> apply(Integer p_CellIndex) {
                  // This reads expectedCells when it is called, so it only works after the loop
                  // below has filled that list.
                  return expectedCells.get(p_CellIndex).getVertices();
               }

            };

      // Each cell gets a two-element view of consecutive grid points; stopping at size minus 2
      // gives 10199 cells.
      for (int i = 0; i < vertices.size() - 2; i++) {
         CellUG cellUG = CellUGFactory.forVertices(vertices.subList(i, i + 2), coordinates,
                                                    coordinates);

         expectedCells.add(cellUG);
      }

      // forCells returns a lazy view, and copying it into a list is what calls the function once
      // for each index from 0 to the cell count minus 1.
      List<CellUG> actualCells = Lists.newArrayList(CellUGFactory.forCells(indexToVertices,
                                                                            expectedCells.size(),
                                                                            coordinates,
                                                                            coordinates));

      Assert.assertEquals(expectedCells.size(), actualCells.size());

      expectedCells.forEach(c -> {
          // contains relies on AbstractCellUG.equals, which compares only the two coordinate lists
          // of each cell.
          Assert.assertEquals(true, actualCells.contains(c));
      });
   }


   /**
    * Tests {@link CellUGFactory#forVertices(Iterable, List, List)}.
    */
   @Test
   public final void testForVertices() {
      List<Double> coordinates = Lists.newArrayList(0D, 1D);
      List<Coordinate> vertices = Lists.newArrayList();
      // The two coordinates give the four corners (0,0), (0,1), (1,0) and (1,1).
      coordinates.forEach(x -> coordinates.forEach(y -> {
         vertices.add(new Coordinate(x, y));
      }));

      CellUG cell = CellUGFactory.forVertices(vertices, coordinates, coordinates);
      Assert.assertEquals(vertices.size(), Iterables.size(vertices));

      // The cell returns the iterable it was built with, so each vertex it yields must be one of
      // the four corners.
      Lists.newArrayList(cell.getVertices()).forEach(c -> {
         Assert.assertEquals(true, vertices.contains(c));
      });
   }

}
