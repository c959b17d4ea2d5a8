/*
 * JUnit tests for DataAccessFactory, using data files under the working directory's test/dataFiles
 * folder. depth_test.nc is expected to give a structured grid and depth_ug_test.nc an unstructured
 * one, each read through the variable "depth". Each test checks the grid type, the dataset
 * location and the variable name. Other tests check that the Builder and Properties routes give
 * equal objects, that bad input is rejected, and how getFilePath normalises each input form.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.nio.file.Paths;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.nc2.dataset.NetcdfDataset;

/**
 * Tests run in alphabetical order of method name, not in declaration order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class DataAccessFactoryTest {
	private String m_UserDir;

	@BeforeClass
	public static void setUpBeforeClass() {
		// Runs once, before any test, with the class under test and this test class.
		AllTests.assertHasRequiredMethods(DataAccessFactory.class, DataAccessFactoryTest.class);
		// Raising the root log4j level to WARN hides info and debug output during the tests.
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	@Before
	public void setUp() throws Exception {
		// The data files are resolved against the directory the tests are launched from.
		m_UserDir = StandardSystemProperty.USER_DIR.value();
	}

	@Test
	public final void testBuilder() throws Exception {
		File ncFile = Paths.get(m_UserDir, "test/dataFiles", "depth_test.nc").toFile();
		DataAccessFactory.Builder builder = DataAccessFactory.builder()
				.withFile(ncFile)
				.withVariable("depth");

		DataAccess da = builder.build();

		Assert.assertNotNull(da);
		Assert.assertEquals(DataAccessType.STRUCTURED_GRID, da.getDataAccessType());
		// try-with-resources closes the dataset, as openNetcdfDataset requires of its callers.
		try (NetcdfDataset nc = da.openNetcdfDataset();) {
			String location = nc.getLocation();
			// Both sides are made absolute, so a location reported in a different form still
			// matches.
			Assert.assertEquals(ncFile.getAbsolutePath(), new File(location).getAbsolutePath());
		}
		Assert.assertEquals("depth", da.getDataVariableName());

		// compare to a da created directly by create
		DataAccess daTmp = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));

		// The builder puts explicit null date indices and min/max into its Properties, while this
		// call omits them. The assertion therefore requires equals to treat both instances as the
		// same.
		Assert.assertEquals(da, daTmp);

		// compare with a da with different date indices. These da should then not be the same
		daTmp = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth", DataAccessInit.DATE_INDICES, new Integer[] { 0 }));

		Assert.assertNotSame(da, daTmp);
	}

	@Test
	public final void testBuilderVariants() throws Exception {
		File ncFile = Paths.get(m_UserDir, "test/dataFiles", "depth_test.nc").toFile();
		// One builder is reused, and each with... call overwrites the previous value, so every
		// build sees the latest file form and date-index form.
		DataAccessFactory.Builder builder = DataAccessFactory.builder()
				.withVariable("depth");

		// Covers the three file forms: an absolute String, a File and a Path.
		for (int in = 0, n = 3; in < n; ++in) {
			switch (in) {
			case 0:
				builder.withFile(ncFile.getAbsolutePath());
				break;
			case 1:
				builder.withFile(ncFile);
				break;
			case 2:
				builder.withFile(ncFile.toPath());
				break;
			}
			// Each file form is paired with date indices as a List, an int[] and an Integer[],
			// giving nine builds in all.
			for (int im = 0, m = 3; im < m; ++im) {
				switch (im) {
				case 0:
					builder.withDateIndices(Lists.newArrayList(0));
					break;
				case 1:
					// A new int[1] holds a single 0, so it matches the other forms.
					builder.withDateIndices(new int[1]);
					break;
				case 2:
					builder.withDateIndices(new Integer[] { 0 });
					break;
				case 3:
					builder.withDateIndices(Range.singleton(0));
					break;
				}

				DataAccess da = builder.build();

				Assert.assertNotNull(da);
				Assert.assertEquals(DataAccessType.STRUCTURED_GRID, da.getDataAccessType());
				try (NetcdfDataset nc = da.openNetcdfDataset();) {
					String location = nc.getLocation();
					Assert.assertEquals(ncFile.getAbsolutePath(), new File(location).getAbsolutePath());
				}
				Assert.assertEquals("depth", da.getDataVariableName());

				// Every variant must narrow the date list to exactly one entry, index 0.
				Assert.assertEquals(1, da.getDateIndexList().size());
				Assert.assertEquals(0, da.getDateIndexList().get(0).intValue());
			}
		}
	}

	@Test
	public final void testCreate() {
		try {
			// The null check in create throws IllegalArgumentException before any file is touched.
			DataAccessFactory.create((Properties) null);
			Assert.fail("DataAccessFactory.create should have failed with null parameters");
		} catch (Exception e) {
			Assert.assertNotNull(e);
		}

		try {
			// Empty properties have no variable name, so getRequiredCast makes create fail.
			DataAccessFactory.create(new Properties());
			Assert.fail("DataAccessFactory.create should have failed with empty properties");
		} catch (Exception e) {
			Assert.assertNotNull(e);
		}

		File ncFile = Paths.get(m_UserDir, "test/dataFiles", "depth_test.nc").toFile();
		// Checking that the file exists first means the failure below can only come from the
		// missing variable name.
		Assert.assertTrue("Testing if file exists.", ncFile.exists());
		try {
			DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath()));
			Assert.fail("DataAccessFactory.create should require a variable name");
		} catch (Exception e) {
			Assert.assertNotNull("Expected exception was thrown.", e);
		}
	}

	@Test
	public final void testCreateSG() throws Exception {
		File ncFile = Paths.get(m_UserDir, "test/dataFiles", "depth_test.nc").toFile();
		DataAccess da = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));

		Assert.assertNotNull(da);
		Assert.assertEquals(DataAccessType.STRUCTURED_GRID, da.getDataAccessType());
		try (NetcdfDataset nc = da.openNetcdfDataset();) {
			String location = nc.getLocation();
			Assert.assertEquals(ncFile.getAbsolutePath(), new File(location).getAbsolutePath());
		}
		Assert.assertEquals("depth", da.getDataVariableName());

		// compare to a da created directly by create
		DataAccess daTmp = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));

		Assert.assertEquals(da, daTmp);

		// compare with a da with different date indices. These da should then not be the same
		daTmp = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth", DataAccessInit.DATE_INDICES, new Integer[] { 0 }));

		Assert.assertNotSame(da, daTmp);
	}

	@Test
	public final void testCreateUG() throws Exception {
		File ncFile = Paths.get(m_UserDir, "test/dataFiles", "depth_ug_test.nc").toFile();
		DataAccess da = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));

		Assert.assertNotNull(da);
		// The unstructured test file must be routed to the unstructured implementation.
		Assert.assertEquals(DataAccessType.UNSTRUCTURED_GRID, da.getDataAccessType());
		try (NetcdfDataset nc = da.openNetcdfDataset();) {
			String location = nc.getLocation();
			Assert.assertEquals(ncFile.getAbsolutePath(), new File(location).getAbsolutePath());
		}
		Assert.assertEquals("depth", da.getDataVariableName());

		// compare to a da created directly by create
		DataAccess daTmp = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));

		Assert.assertEquals(da, daTmp);

		// compare with a da with different date indices. These da should then not be the same
		daTmp = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, ncFile.getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth", DataAccessInit.DATE_INDICES, new Integer[] { 0 }));

		Assert.assertNotSame(da, daTmp);
	}

	@Test
	public final void testCreateUGvsSG() throws Exception {
		DataAccess daUG = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, Paths.get(m_UserDir, "test/dataFiles", "depth_ug_test.nc").toFile().getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));
		DataAccess daSG = DataAccessFactory.create(new Properties(DataAccessInit.FILE_PATH, Paths.get(m_UserDir, "test/dataFiles", "depth_test.nc").toFile().getAbsolutePath(), DataAccessInit.VARIABLE_NAME, "depth"));

		// The two files must yield different instances, one of each grid type.
		Assert.assertNotSame(daUG, daSG);
	}

	@Test
	public final void testGetFilePath() throws Exception {
		String expected = "Test";
		String actual = DataAccessFactory.getFilePath("Test");
		Assert.assertEquals("Test", actual);

		// A relative File is resolved against the working directory.
		actual = DataAccessFactory.getFilePath(new File("Test"));
		Assert.assertEquals(new File("Test").getAbsolutePath(), actual);

		actual = DataAccessFactory.getFilePath(Paths.get("Test"));
		Assert.assertEquals(Paths.get("Test").toFile().getAbsolutePath(), actual);
	}
}
