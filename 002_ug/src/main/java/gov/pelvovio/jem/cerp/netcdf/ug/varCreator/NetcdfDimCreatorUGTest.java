/*
 * Tests the unstructured-grid dimension creators with a round trip through a real file. Each test
 * builds two lambdas: a creator that adds dimensions through a NetcdfWriter, and a checker that
 * reads them back. createAndCheck runs them in order. It writes and closes the file first, then
 * reopens the same path with NetcdfFiles.open and runs the checker, which asserts each dimension's
 * name and length. A once-per-class setup step passes NetcdfDimCreatorUG and this class to
 * _TestAll.assertHasRequiredMethods before any test runs.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;

public class NetcdfDimCreatorUGTest
{

  // *****************************************************************************************
  // * Static methods
  // *****************************************************************************************

  /**
   * <p>Creates dimensions in a temporary file, then reopens the file and checks them.</p>
   *
   * @param p_DimensionCreator Creates the dimensions with the writer.
   * @param p_DimensionChecker Checks the dimensions in the reopened file.
   */
  @SneakyThrows
  private static void createAndCheck(Consumer<NetcdfWriter> p_DimensionCreator, Consumer<NetcdfFile> p_DimensionChecker)
  {
    // One path from _TestAll.getTempFilePath serves both phases, so the checker reads exactly the
    // file the creator wrote.
    String path = _TestAll.getTempFilePath();

    // @formatter:off
    // =========================================================================================
    // Write the dimensions
    // =========================================================================================
    // @formatter:on
    try (NetcdfWriter w = NetcdfWriter.writerFor(path);)
    {
      // The creator only adds dimension definitions; the create() call after it writes them, and
      // try-with-resources closes the writer before the file is reopened.
      p_DimensionCreator.accept(w);
      w.create();
    }
    catch (Exception e)
    {
      e.printStackTrace();

      // An AssertionError thrown inside the creator lambda is an Error, not an Exception, so it
      // skips this catch and fails the test with its own message.
      Assert.fail(String.format("Unable to write to file: %s", e.getMessage()));
    }


    // =========================================================================================
    // Reopen and check the dimensions
    // =========================================================================================
    try (NetcdfFile r = NetcdfFiles.open(path);)
    {
      // This catch takes Throwable, so a failed assertion in the checker is also reported here,
      // with the prefix "Unable to read from file".
      p_DimensionChecker.accept(r);
    }
    catch (Throwable e)
    {
      Assert.fail(String.format("Unable to read from file: %s", e.getMessage()));
    }
  }


  @SuppressWarnings("javadoc")
  @BeforeClass
  public static void setUpBeforeClass()
    throws Exception
  {
    // Runs once before any test in this class, with the class under test and this test class as
    // arguments.
    _TestAll.assertHasRequiredMethods(NetcdfDimCreatorUG.class, NetcdfDimCreatorUGTest.class);
  }


  // *****************************************************************************************
  // * Test methods
  // *****************************************************************************************


  @SuppressWarnings("javadoc")
  @Test
  public final void testCreateCellsDimension()
  {
    int num = 100;

    // The creator asserts that a Dimension object came back; the length is only verified after
    // reopening, where the checker looks the dimension up by its DimensionNameUG name.
    Consumer<NetcdfWriter> creator = w -> {
      Dimension dim = NetcdfDimCreatorUG.createCellsDimension(w, num);

      Assert.assertNotNull(dim);
    };

    Consumer<NetcdfFile> checker = r -> {
      Dimension dim = r.findDimension(DimensionNameUG.CELLS.getName());

      Assert.assertNotNull(dim);
      Assert.assertEquals(num, dim.getLength());
    };

    createAndCheck(creator, checker);
  }


  @SuppressWarnings("javadoc")
  @Test
  public final void testCreateEdgesDimension()
  {
    int num = 100;

    Consumer<NetcdfWriter> creator = w -> {
      Dimension dim = NetcdfDimCreatorUG.createEdgesDimension(w, num);

      Assert.assertNotNull(dim);
    };

    Consumer<NetcdfFile> checker = r -> {
      Dimension dim = r.findDimension(DimensionNameUG.EDGES.getName());

      Assert.assertNotNull(dim);
      Assert.assertEquals(num, dim.getLength());
    };

    createAndCheck(creator, checker);
  }


  @SuppressWarnings("javadoc")
  @Test
  public final void testCreateNodesDimension()
  {
    int num = 100;

    Consumer<NetcdfWriter> creator = w -> {
      Dimension dim = NetcdfDimCreatorUG.createNodesDimension(w, num);

      Assert.assertNotNull(dim);
    };

    Consumer<NetcdfFile> checker = r -> {
      Dimension dim = r.findDimension(DimensionNameUG.NODES.getName());

      Assert.assertNotNull(dim);
      Assert.assertEquals(num, dim.getLength());
    };

    createAndCheck(creator, checker);
  }


  @SuppressWarnings("javadoc")
  @Test
  public final void testCreateTwoDimension()
  {
    // createTwoDimension takes no length argument, so the checker expects the fixed length 2.
    int two = 2;

    Consumer<NetcdfWriter> creator = w -> {
      Dimension dim = NetcdfDimCreatorUG.createTwoDimension(w);

      Assert.assertNotNull(dim);
    };

    Consumer<NetcdfFile> checker = r -> {
      Dimension dim = r.findDimension(DimensionNameUG.TWO.getName());

      Assert.assertNotNull(dim);
      Assert.assertEquals(two, dim.getLength());
    };

    createAndCheck(creator, checker);
  }


  @SuppressWarnings("javadoc")
  @Test
  public final void testCreateUnstructuredGridDimensions()
  {
    int numCells = 100;
    int numEdges = 100;

    Consumer<NetcdfWriter> creator = w -> {
      ImmutableMap<DimensionNameUG, Dimension> dimensions = NetcdfDimCreatorUG.createUnstructuredGridDimensions(w, numCells, numEdges);

      // The returned map must hold a key for every DimensionNameUG constant, not just the two
      // lengths passed in.
      Lists.newArrayList(DimensionNameUG.values()).forEach(d -> Assert.assertTrue(dimensions.containsKey(d)));
    };

    Consumer<NetcdfFile> checker = r -> {
      Lists.newArrayList(DimensionNameUG.values()).forEach(d -> {
        // Starts at 0, so any constant the switch does not handle would be checked against a
        // length of 0.
        int num = 0;

      // @formatter:off
      // =========================================================================================
      // determine lengths
      // =========================================================================================
      // @formatter:on
        switch (d)
        {
          case CELLS:
            num = numCells;
            break;

          case EDGES:
            num = numEdges;
            break;

          case NODES:
            // The nodes length is expected to be the product of the two inputs, here 100 * 100 =
            // 10000.
            num = numCells * numEdges;
            break;

          case TWO:
            num = 2;
            break;

          default:
            break;
        }

        // Every constant, including TWO and NODES, must exist by name in the reopened file, with
        // the length chosen by the switch above.
        Dimension dim = r.findDimension(d.getName());

        Assert.assertNotNull(dim);
        Assert.assertEquals(num, dim.getLength());
      });
    };

    createAndCheck(creator, checker);
  }

}
