package gov.pelvovio.jem.internal.manager;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Class ManagerHandlerFactoryTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagerHandlerFactoryTest {

	/**
	 * The Class Handler.
	 */
	public static class Handler implements ManagerHandler<Manager> {

		/** The m_ manager. */
		private Manager m_Manager;

		/**
		 * A public static nested class is used so the factory can reach its public no-argument
		 * constructor through reflection.
		 */
		@Override
		public Manager getManager() {
			return m_Manager;
		}

		@Override
		public void setManager(final Manager p_Manager) {
			this.m_Manager = p_Manager;
		}

	}

	/**
	 * The Class Manager.
	 */
	public static class Manager extends AbstractStartupManager<IModel, IView> {

		@Override
		protected Collection<? extends IPresenter<IModel, IView>> initPresenters() throws Exception {
			// An empty list is enough; this test never triggers postStartup, so presenters are
			// never initialized.
			return Arrays.asList();
		}
	}

	/**
	 * Sets the up before class.
	 *
	 * @throws Exception the exception
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = ManagerHandlerFactory.class;
		final Class<?> testingClass = ManagerHandlerFactoryTest.class;

		// Checks that this test class has the methods AllTests requires for the class under test.
		AllTests.assertHasRequiredMethods(
				classToTest,
				testingClass);
	}

	/** The m_ instance. */
	private ManagerHandlerFactory<Handler, Manager> m_Instance;

	/**
	 * Sets the up.
	 *
	 * @throws Exception the exception
	 */
	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts with a fresh factory.
		this.m_Instance = ManagerHandlerFactory.create(
				Handler.class,
				Manager.class);
	}

	/**
	 * Test create.
	 */
	@Test
	public void testCreate() {
		Assert.assertNotNull(this.m_Instance);
	}

	/**
	 * Test create handler.
	 *
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws InvocationTargetException the invocation target exception
	 * @throws NoSuchMethodException the no such method exception
	 * @throws SecurityException the security exception
	 */
	@Test
	public void testCreateHandler() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Succeeding here proves both reflective constructions worked; the test checks only that
		// the handler is not null.
		final Handler handler = this.m_Instance.createHandler();

		Assert.assertNotNull(handler);
	}

}
