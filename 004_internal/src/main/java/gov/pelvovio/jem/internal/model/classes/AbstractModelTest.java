package gov.pelvovio.jem.internal.model.classes;

import gov.pelvovio.jem.internal.AllTests;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Class AbstractModelTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AbstractModelTest {

	/**
	 * Sets the up before class.
	 *
	 * @throws Exception
	 *             the exception
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = AbstractModel.class;
		final Class<?> testingClass = AbstractModelTest.class;

		AllTests.assertHasRequiredMethods(
				classToTest,
				testingClass);
	}

	/**
	 * The test model.
	 */
	private AbstractModel m_Model;

	/**
	 * The test model validated.
	 */
	private boolean m_Validate;

	/**
	 * Sets the up.
	 *
	 * @throws Exception
	 *             the exception
	 */
	@Before
	public void setUp() throws Exception {
		// Reset before each test so the flag shows whether validateModel ran in that test alone.
		this.m_Validate = false;

		// The anonymous subclass sets the flag instead of validating, so tests can see whether
		// validateModel was called.
		this.m_Model = new AbstractModel() {
			@Override
			public void validateModel() throws Exception {
				AbstractModelTest.this.m_Validate = true;
			}
		};
	}

	/**
	 * Test get model name.
	 */
	@Test
	public void testGetModelName() {
		// An anonymous class has an empty simple name, so getModelName returns "".
		final String modelName = "";

		Assert.assertEquals(
				modelName,
				this.m_Model.getModelName());
	}

	/**
	 * Test is valid.
	 */
	@Test
	public void testIsValid() {
		Assert.assertFalse(this.m_Validate);

		// isValid must call validateModel; it returns true because this override never throws.
		Assert.assertTrue(this.m_Model.isValid());

		Assert.assertTrue(this.m_Validate);
	}

	/**
	 * Test validate model.
	 *
	 * @throws Exception
	 *             the exception
	 */
	@Test
	public void testValidateModel() throws Exception {
		Assert.assertFalse(this.m_Validate);

		this.m_Model.validateModel();

		Assert.assertTrue(this.m_Validate);
	}

}
