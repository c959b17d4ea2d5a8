/*
 * Checks StructuredGrids against the depth variable of a NetCDF test file by comparing
 * nearest-point lookups and polygon-to-cell intersections with fixed grid indices. Each test opens
 * the file itself, either directly through NetcdfDatasets or through DataAccessFactory, which must
 * hand back a StructuredGridDataAccess. Tests run in name order, and the file path in m_SGFile is
 * set again before each one. The expected values imply a grid 287 cells wide with 400-unit
 * spacing, with x starting at 463400 and y falling from 2951800 as its index grows.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * The class <code>StructuredGridsTest</code> contains tests for the class <code>{@link StructuredGrids}</code>.
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StructuredGridsTest {
  /**
   * Checks that this test class covers the required methods of {@link StructuredGrids} and lowers the log level.
   */
  @BeforeClass
  public static void setUpBeforeClass() {
    Class<?> c = StructuredGrids.class;
    Class<?> tc = StructuredGridsTest.class;
    AllTests.assertHasRequiredMethods(c, tc);

    // Lowering the root logger to WARN keeps info and debug output from the NetCDF and model code
    // out of the test log.
    Logger.getRootLogger().setLevel(Level.WARN);
  }

  /**
   * Resolves the structured grid test data file.
   *
   * @throws Exception
   */
  @Before
  public void setUp() throws Exception {
    // The path is built from user.dir, so the tests only find the file when run from the directory
    // that holds test/dataFiles.
    m_SGFile = Paths.get(StandardSystemProperty.USER_DIR.value(),
        "test/dataFiles", "depth_test.nc").toFile();
  }

  /**
   * Run the CoordinateIndexPair getClosestCoordinate(NetcdfDataset,String,Coordinate) method test.
   *
   * @throws Exception
   */
  @Test
  public final void testGetClosestCoordinate() throws Exception {
    // Each expected pair holds a cell coordinate and its x/y index; here (463400, 2951800) is
    // index (0, 0).
    gov.pelvovio.jem.spatial.model.CoordinateIndexPair cc1 =
        new gov.pelvovio.jem.spatial.model.CoordinateIndexPair(
            new Coordinate(463400, 2951800), DimSpec.xy(0, 0));
    gov.pelvovio.jem.spatial.model.CoordinateIndexPair cc2 =
        new gov.pelvovio.jem.spatial.model.CoordinateIndexPair(
            new Coordinate(577800, 2790200), DimSpec.xy(286, 404));
    gov.pelvovio.jem.spatial.model.CoordinateIndexPair cc3 =
        new gov.pelvovio.jem.spatial.model.CoordinateIndexPair(
            new Coordinate(465000, 2950600), DimSpec.xy(4, 3));
    // Try-with-resources closes the dataset once all lookups are done, even if an assertion fails.
    try (NetcdfDataset dataset = NetcdfDatasets.openDataset(m_SGFile.getAbsolutePath())) {
      // The query lies one unit off cell (0, 0) in both axes and must snap to that cell's exact
      // coordinate.
      gov.pelvovio.jem.spatial.model.CoordinateIndexPair closestCoordinate = StructuredGrids.getClosestCoordinate(
          dataset, "depth", new Coordinate(463399, 2951799));
      Assert.assertEquals(cc1, closestCoordinate);

      // Repeating the same lookup must give the same result
      closestCoordinate = StructuredGrids.getClosestCoordinate(dataset, "depth",
          new Coordinate(463399, 2951799));
      Assert.assertEquals(cc1, closestCoordinate);

      Coordinate coordValid2 = new Coordinate(577850, 2790100);
      closestCoordinate = StructuredGrids.getClosestCoordinate(dataset, "depth",
          coordValid2);
      // Worked index: (577800 - 463400) / 400 = 286 and (2951800 - 2790200) / 400 = 404, which
      // match cc2.
      Assert.assertEquals(cc2, closestCoordinate);

      // The x value lies 100000 beyond the grid, so the pair has a null coordinate and x index -1,
      // while y is still resolved to 404.
      Coordinate coordInvalidX = new Coordinate(677850, 2790100);
      closestCoordinate = StructuredGrids.getClosestCoordinate(dataset, "depth",
          coordInvalidX);
      Assert.assertEquals(
          new gov.pelvovio.jem.spatial.model.CoordinateIndexPair(null, DimSpec.xy(-1, 404)),
          closestCoordinate);

      // 464801 is 199 from 465000 but 201 from 464600, and 2950799 is 199 from 2950600 but 201
      // from 2951000, so the nearer cell (4, 3) wins.
      closestCoordinate = StructuredGrids.getClosestCoordinate(dataset, "depth",
          new Coordinate(464801, 2950799));
      Assert.assertEquals(cc3, closestCoordinate);
    }
  }

  /**
   * Run the <code>{@link StructuredGrids#getCoordinateIndex(double[], double)}</code> method test.
   *
   */
  @Test
  public final void testGetCoordinateIndexDoubleArrayDouble() {
    // Values far outside the array give -1; each loop value sits just under the midpoint above an
    // element (0.2499, 0.7499, 1.2499, 1.7499), so it maps to that element.
    double[] coordArray = { 0.0, 0.5, 1.0, 1.5 };

    /* coordinates are in increasing order */
    Assert.assertEquals(-1, StructuredGrids.getCoordinateIndex(coordArray, -10));
    Assert.assertEquals(-1, StructuredGrids.getCoordinateIndex(coordArray, 10));
    double value = 0.2499;
    for (int i = 0; i < coordArray.length; i++) {
      Assert.assertEquals(i, StructuredGrids.getCoordinateIndex(coordArray, value));
      value = value + 0.5;
    }

    /* coordinates are in decreasing order */
    double[] coordArray2 = { 1.5, 1.0, 0.5, 0.0 };
    // With a descending array, each loop value sits just above the midpoint below an element
    // (1.2501 maps to 0, -0.2499 maps to 3), so search direction must follow the array's order.
    Assert.assertEquals(-1, StructuredGrids.getCoordinateIndex(coordArray2, 10));
    Assert.assertEquals(-1, StructuredGrids.getCoordinateIndex(coordArray2, -10));
    value = 1.2501;
    for (int i = 0; i < coordArray2.length; i++) {
      Assert.assertEquals(i, StructuredGrids.getCoordinateIndex(coordArray2, value));
      value = value - 0.5;
    }
  }

  /**
   * Run the <code>{@link StructuredGrids#getCoordinateIndex(double[], double, int, int)}</code> method test.
   *
   */
  @Test
  public final void testGetCoordinateIndexDoubleArrayDoubleIntInt() {
    double[] coordArray = { 0.0, 0.5, 1.0, 1.5 };

    // The bounded overload must still return -1 for values outside the array, and the loop checks
    // only indices 1 and 2.
    Assert.assertEquals(-1, StructuredGrids.getCoordinateIndex(coordArray, -10, 1, 3));
    Assert.assertEquals(-1, StructuredGrids.getCoordinateIndex(coordArray, 10, 1, 3));
    double value = 0.4999;
    for (int i = 1; i < 3; i++) {
      int index = StructuredGrids.getCoordinateIndex(coordArray, value, 1, 3);
      Assert.assertEquals(i, index);
      value = value + 0.5;
    }

  }

  /**
   * Run the <code>{@link StructuredGrids#getIntersectedCellIDs}</code> method test.
   *
   */
  @Test
  public final void testGetIntersectedCellIDs() throws Exception {

    // The factory chooses its data access type from the file; this test needs the structured one.
    DataAccess da = DataAccessFactory.create(new Properties(new Object[]{
        DataAccessInit.FILE_PATH, m_SGFile.getAbsolutePath(),
        DataAccessInit.VARIABLE_NAME, "depth"
    }));

    Assert.assertTrue(da instanceof StructuredGridDataAccess);
    StructuredGridDataAccess sgDA = (StructuredGridDataAccess) da;
    // This square spans 1600 units on each axis from cell (0, 0), so it covers x and y indices 0
    // to 4.
    Polygon polygon = Geometries.createPolygon(
        Arrays.asList(
            new Coordinate(463400, 2951800),
            new Coordinate(465000, 2951800),
            new Coordinate(465000, 2950200),
            new Coordinate(463400, 2950200)));

    // These ids follow y * 287 + x + 1, for example (4, 4) gives 4 * 287 + 4 + 1 = 1153, with x
    // changing fastest.
    List<Integer> ids = Lists.newArrayList(
        1, 2, 3, 4, 5, 288, 289, 290, 291, 292, 575, 576, 577, 578, 579,
        862, 863, 864, 865, 866, 1149, 1150, 1151, 1152, 1153);

    // Both the threaded and the single-threaded run must return the same ids in the same order.
    for (Boolean isThreaded : new Boolean[] { false, true }) {
      Iterable<Integer> actual =
          StructuredGrids.getIntersectedCellIDs(sgDA, polygon, isThreaded, null);
      Assert.assertEquals(ids.size(), Iterables.size(actual));

      int i = 0;
      for (Integer cellID : actual) {
        Assert.assertEquals(ids.get(i++), cellID);
      }
    }
  }

  /**
   * Run the <code>{@link StructuredGrids#getIntersectedCoordinateIndexPairs}</code> method test.
   *
   */
  @Test
  public final void testGetIntersectedCoordinateIndexPairs() throws Exception {
    DataAccess da = DataAccessFactory.create(new Properties(new Object[]{
      DataAccessInit.FILE_PATH, m_SGFile.getAbsolutePath(),
      DataAccessInit.VARIABLE_NAME, "depth"
    }));
    Assert.assertTrue(da instanceof StructuredGridDataAccess);
    StructuredGridDataAccess sgDA = (StructuredGridDataAccess) da;
    // These corners map to x indices (562200 - 463400) / 400 = 247 through 249 and y indices
    // (2951800 - 2951400) / 400 = 1 through 5.
    Coordinate c1 = new Coordinate(562200, 2951400);
    Coordinate c2 = new Coordinate(563000, 2951400);
    Coordinate c3 = new Coordinate(563000, 2949800);
    Coordinate c4 = new Coordinate(562200, 2949800);

    Polygon polygon = Geometries.createPolygon(Arrays.asList(c1, c2, c3, c4));

    Iterable<CoordinateIndexPair> intersectedCells =
        StructuredGrids.getIntersectedCoordinateIndexPairs(sgDA, polygon, null);
    // Order is row by row: x runs 247 to 249 within each y before y moves on.
    List<DimSpec> expected = Lists.newArrayList(
        DimSpec.xy(247, 1),
        DimSpec.xy(248, 1),
        DimSpec.xy(249, 1),
        DimSpec.xy(247, 2),
        DimSpec.xy(248, 2),
        DimSpec.xy(249, 2),
        DimSpec.xy(247, 3),
        DimSpec.xy(248, 3),
        DimSpec.xy(249, 3),
        DimSpec.xy(247, 4),
        DimSpec.xy(248, 4),
        DimSpec.xy(249, 4),
        DimSpec.xy(247, 5),
        DimSpec.xy(248, 5),
        DimSpec.xy(249, 5));

    Assert.assertEquals(expected.size(), Iterables.size(intersectedCells));

    int i = 0;
    for (CoordinateIndexPair pair : intersectedCells) {
      // Only the index of each pair is compared, not its coordinate.
      Assert.assertEquals(expected.get(i++), pair.getIndex());
    }
  }

  private File m_SGFile;

}
