package gov.pelvovio.jem.mail;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Derives the package name by stripping ".Activator" from the canonical name, e.g.
	 * "gov.pelvovio.jem.mail.Activator" becomes "gov.pelvovio.jem.mail"; moving the class to another
	 * package changes this ID.
	 */
	public static final String PLUGIN_ID = Activator.class.getCanonicalName().replace(String.format(".%s", Activator.class.getSimpleName()), "");

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext p_Context) throws Exception {
		// Only delegates to the base plug-in start; add bundle setup after this call.
		super.start(p_Context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext p_Context) throws Exception {
		super.stop(p_Context);
	}

}
