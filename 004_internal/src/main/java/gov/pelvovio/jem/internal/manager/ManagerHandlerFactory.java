package gov.pelvovio.jem.internal.manager;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A factory for creating ManagerHandler objects.
 *
 * @param <THandler> the generic type
 * @param <TManager> the generic type
 */
public final class ManagerHandlerFactory<THandler extends ManagerHandler<TManager>, TManager extends AbstractStartupManager<?, ?>> {

	/**
	 * Creates a factory for the given handler and manager classes.
	 *
	 * @param p_HandlerClass the handler class
	 * @param p_ManagerClass the manager class
	 * @return the manager handler factory
	 */
	public static <THandler extends ManagerHandler<TManager>, TManager extends AbstractStartupManager<?, ?>> ManagerHandlerFactory<THandler, TManager> create(final @NonNull Class<@NonNull THandler> p_HandlerClass, final @NonNull Class<@NonNull TManager> p_ManagerClass) {
		// Both classes must have public no-argument constructors, because createHandler calls
		// getConstructor() on each.
		return new ManagerHandlerFactory<THandler, TManager>(p_HandlerClass, p_ManagerClass);
	}

	/** The m_ handler class. */
	private final @NonNull Class<THandler> m_HandlerClass;

	/** The m_ manager class. */
	private final @NonNull Class<TManager> m_ManagerClass;

	/**
	 * Instantiates a new manager handler factory.
	 *
	 * @param p_HandlerClass the p_ handler class
	 * @param p_ManagerClass the p_ manager class
	 */
	private ManagerHandlerFactory(final @NonNull Class<@NonNull THandler> p_HandlerClass, final @NonNull Class<@NonNull TManager> p_ManagerClass) {
		// Only the classes are stored; a new handler and a new manager are built on every
		// createHandler call.
		this.m_HandlerClass = p_HandlerClass;
		this.m_ManagerClass = p_ManagerClass;
	}

	/**
	 * Creates the handler.
	 *
	 * @return the i handler
	 * @throws InstantiationException the instantiation exception
	 * @throws IllegalAccessException the illegal access exception
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws InvocationTargetException the invocation target exception
	 * @throws NoSuchMethodException the no such method exception
	 * @throws SecurityException the security exception
	 */
	public THandler createHandler() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// getConstructor finds only public no-argument constructors; otherwise
		// NoSuchMethodException is thrown. Exceptions thrown inside a constructor arrive wrapped
		// in InvocationTargetException.
		final THandler handler = this.m_HandlerClass.getConstructor().newInstance();

		Preconditions.checkState(
				handler != null,
				"Handler is null.");

		// Each handler gets its own fresh manager instance; managers are never shared between
		// handlers.
		handler.setManager(this.m_ManagerClass.getConstructor().newInstance());

		return handler;
	}
}
