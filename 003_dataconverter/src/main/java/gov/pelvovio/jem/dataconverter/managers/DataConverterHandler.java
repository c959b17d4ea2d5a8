/*
 * Keeps the startup manager in a static field, so every handler object shares one manager.
 * getManager returns null until setManager has been called.
 */
package gov.pelvovio.jem.dataconverter.managers;

import gov.pelvovio.jem.internal.manager.ManagerHandler;

/**
 * Handler that holds the manager instance in a static field.
 */
public class DataConverterHandler implements ManagerHandler<DataConverterStartupManager> {

	private static DataConverterStartupManager s_Manager = null;

	private static DataConverterStartupManager getSManager() {
		return s_Manager;
	}

	private static void setSManager(final DataConverterStartupManager p_Manager) {
		s_Manager = p_Manager;
	}

	@Override
	public DataConverterStartupManager getManager() {
		return getSManager();
	}

	@Override
	public void setManager(final DataConverterStartupManager p_Manager) {
		setSManager(p_Manager);
	}

}
