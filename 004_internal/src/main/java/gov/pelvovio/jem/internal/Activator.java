/*
 * Plug-in life-cycle class whose start and stop only hand the bundle context on to
 * AbstractUIPlugin. It also exposes two constants: the user.dir working directory, and a plug-in
 * ID made by cutting ".Activator" off the canonical class name, which leaves the package name.
 */
package gov.pelvovio.jem.internal;

import com.google.common.base.StandardSystemProperty;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

  /**
   * Read once when the class loads, so later changes to the property are not seen.
   */
  public static final String USER_DIR = StandardSystemProperty.USER_DIR.value();
  
  /**
   * The Plugin ID
   */
  public static final String PLUGIN_ID = Activator.class.getCanonicalName().replace(String.format(".%s", Activator.class.getSimpleName()), "");

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(BundleContext p_Context) throws Exception {
    super.start(p_Context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop(BundleContext p_Context) throws Exception {
    super.stop(p_Context);
  }

}
