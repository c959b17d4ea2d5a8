/*
 * Eclipse source provider that publishes one boolean flag as a workbench source variable named by
 * IS_EXTENSION_KEY, with the values "enabled" or "disabled". The constructor registers the object
 * as the static instance, and the static accessors read or change the flag through it.
 * setIsExtension fires a source change so expressions using the variable are evaluated again. The
 * static methods depend on the constructor having run first, since getInstance returns null until
 * then.
 */
package gov.pelvovio.jem.dataconverter.extension;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

public class ExtensionState extends AbstractSourceProvider {

	private static ExtensionState INSTANCE = null;
	/**
	 * Derived from the package name: "gov.pelvovio.jem.dataconverter.extension.ExtensionState" becomes
	 * "gov.pelvovio.jem.dataconverter.extension".
	 */
	public static final String IS_EXTENSION_KEY = ExtensionState.class.getCanonicalName()
			.replace(String.format(".%s", ExtensionState.class.getSimpleName()), "");
	private Boolean m_IsExtension;

	public static synchronized ExtensionState getInstance() {
		return INSTANCE;
	}

	private static String getState(final boolean p_Enabled) {
		return p_Enabled ? "enabled" : "disabled";
	}

	public static boolean isExtension() {
		// Unboxes the stored flag, which the constructor starts at false.
		return getInstance().m_IsExtension;
	}

	private static synchronized void setInstance(final ExtensionState p_Instance) {
		INSTANCE = p_Instance;
	}

	public static void setIsExtension(final Boolean p_IsExtension) {
		final ExtensionState instance = ExtensionState.getInstance();
		instance.m_IsExtension = p_IsExtension;
		// The event carries the same string form that getCurrentState reports, so listeners and
		// state queries agree.
		instance.fireSourceChanged(ISources.WORKBENCH, ExtensionState.IS_EXTENSION_KEY, getState(instance.m_IsExtension));
	}

	public ExtensionState() {
		// A second construction throws IllegalStateException, so only the first object is ever
		// registered.
		Preconditions.checkState(INSTANCE == null, "Instance already initialized.");
		ExtensionState.setInstance(this);
		this.m_IsExtension = false;
	}

	@Override
	public void dispose() {

	}

	@Override
	public Map<?, ?> getCurrentState() {
		final Map<String, String> map = Maps.newHashMap();
		map.put(ExtensionState.IS_EXTENSION_KEY, ExtensionState.getState(this.m_IsExtension));
		return map;
	}

	@Override
	public String[] getProvidedSourceNames() {
		final String[] sourceNames = new String[] { ExtensionState.IS_EXTENSION_KEY };
		return sourceNames;
	}

}
