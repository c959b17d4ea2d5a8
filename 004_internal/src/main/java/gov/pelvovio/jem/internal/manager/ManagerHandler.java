package gov.pelvovio.jem.internal.manager;

/**
 * The Interface ManagerHandler.
 *
 * @param <TManager> the generic type
 */
public interface ManagerHandler<TManager extends AbstractStartupManager<?, ?>> {

	/**
	 * Gets the manager.
	 *
	 * @return the manager
	 */
	TManager getManager();

	/**
	 * Sets the manager.
	 *
	 * @param p_Manager the new manager
	 */
	void setManager(TManager p_Manager);
}
