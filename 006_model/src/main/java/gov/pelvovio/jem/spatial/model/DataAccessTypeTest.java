/*
 * Checks DataAccessType against two NetCDF sample files, one per grid kind, read from
 * test/dataFiles under the working directory. setUp maps each file to the type it should be
 * detected as, and each file-based test walks that map, so every check runs once for the
 * structured file and once for the unstructured file. Tests that open a dataset close it through
 * try-with-resources, so a failed assertion does not leave the file open. The description test
 * needs no files and walks every enum constant instead.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Objects;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * Tests for the {@link DataAccessType} enum.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) public final class DataAccessTypeTest {
  
  /**
   * Maps each sample file to its expected type; rebuilt before each test, with two entries kept in
   * insertion order.
   */
  private Map<File, DataAccessType> m_Types;
  
  /**
   * Runs once before any test: checks this class against DataAccessType with AllTests, then lowers
   * root logging to WARN so library output below that level is hidden.
   */
  @BeforeClass public static void setUpBeforeClass() {
    final Class<?> classToTest = DataAccessType.class;
    final Class<?> testingClass = DataAccessTypeTest.class;
    AllTests.assertHasRequiredMethods(classToTest, testingClass);
    Logger.getRootLogger().setLevel(Level.WARN);
  }
  
  @Before public void setUp() throws Exception {
    // structured and unstructured grid NetCDF files used by the tests
    File sGFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "depth_test.nc")
      .toFile();
    File uGFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "depth_ug_test.nc")
      .toFile();
    // Keys are File objects, so the two paths must differ; ImmutableMap.of rejects duplicate keys.
    m_Types = ImmutableMap.of(sGFile, DataAccessType.STRUCTURED_GRID, uGFile, DataAccessType.UNSTRUCTURED_GRID);
  }
  
  @Test public final void testGetDataVariables() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      final File file = entry.getKey();
      final DataAccessType type = entry.getValue();
      // Reads variables by path, without an already open dataset; each sample file must hold a
      // variable named "depth".
      final List<Variable> dataVariables = type.getDataVariables(file.getAbsolutePath());
      final List<String> dataVariableNames = dataVariables.stream()
        .map(NetcdfUtil::getName)
        .collect(Collectors.toList());
      Assert.assertTrue(dataVariableNames.contains("depth"));
    }
  }
  
  @Test public final void testGetDescription() {
    Set<String> descriptions = Sets.newHashSet();
    for (DataAccessType type : DataAccessType.values()) {
      String description = type.getDescription();
      Assert.assertNotNull(description);
      Assert.assertNotSame("", description);
      // Fails if two constants share a description, because every description already seen is kept
      // in the set.
      Assert.assertEquals(false, descriptions.contains(description));
      descriptions.add(description);
    }
  }

  @Test public final void testGetTypeNetcdfDatasetString() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      final File file = entry.getKey();
      final DataAccessType type = entry.getValue();
      try (
        NetcdfDataset dataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        // This overload takes an already open dataset; together with the path overload tested
        // below, both must return the type given in the map.
        Assert.assertEquals(type, DataAccessType.getType(dataset, "depth"));
      }
    }
  }
  
  @Test public final void testGetTypeStringString() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      final File file = entry.getKey();
      final DataAccessType type = entry.getValue();
      Assert.assertEquals(type, DataAccessType.getType(file.getAbsolutePath(), "depth"));
    }
  }
  
  @Test public final void testIsValidDataVariable() throws IOException {
    for (Map.Entry<File, DataAccessType> entry : m_Types.entrySet()) {
      final File file = entry.getKey();
      final DataAccessType type = entry.getValue();
      try (
        NetcdfDataset dataset = NetcdfDatasets.openDataset(file.getAbsolutePath());
      ) {
        List<Variable> variables = dataset.getVariables();
        for (Variable variable : variables) {
          // Objects.equal tolerates a null name. Only "depth" counts as data here, so any other
          // variable in the file must be rejected.
          if (Objects.equal(NetcdfUtil.getName(variable), "depth")) {
            Assert.assertTrue(type.isValidDataVariable(dataset, variable));
          } else {
            Assert.assertFalse(type.isValidDataVariable(dataset, variable));
          }
          // UNKNOWN must reject every variable of both files.
          Assert.assertFalse(DataAccessType.UNKNOWN.isValidDataVariable(dataset, variable));
        }
      }
    }
  }
  
}
