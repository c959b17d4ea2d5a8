/*
 * Sets up the plug-in when it is created. The constructor reads the version attribute from the
 * bundled product file into Application and notes the defining bundle's version. When this plug-in
 * defines the running product, it also configures log4j and logs one summary line. The static
 * fields build the plug-in id and the icon descriptors from that id. start and stop set and clear
 * the shared instance returned by getDefault.
 */
package gov.pelvovio.jem.dataconverter;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin
{
  /**
   * The class name "gov.pelvovio.jem.dataconverter.Activator" has ".Activator" replaced, giving
   * "gov.pelvovio.jem.dataconverter.app".
   */
  public static final String PLUGIN_ID = Activator.class.getName().replace("." + Activator.class.getSimpleName(), ".app");
  /**
   * The icon fields must stay below PLUGIN_ID: static fields initialise in order, so moving them
   * up would look icons up under a null id.
   */
  public static final ImageDescriptor ICON_ADD = getImageDescriptor("add.png");
  public static final ImageDescriptor ICON_ADD_FILE = getImageDescriptor("add_file.png");
  public static final ImageDescriptor ICON_ADD_MULTIPLE = getImageDescriptor("add_multiple.png");
  public static final ImageDescriptor ICON_ADD_TIME_SERIES = getImageDescriptor("add_time_series.png");
  public static final ImageDescriptor ICON_DELETE = getImageDescriptor("delete.png");
  public static final ImageDescriptor ICON_FOLDER = getImageDescriptor("folder.png");
  public static final ImageDescriptor ICON_RUN = getImageDescriptor("run.png");
  public static final String LOG_CONFIG_PATH = "/log4j.properties";
  public static final String PRODUCT_FILE_PATH = "/jem.dataconverter.product";
  private static Activator plugin;

  public static Activator getDefault()
  {
    return plugin;
  }

  public static ImageDescriptor getImageDescriptor(final String p_Path)
  {
    // Paths are relative to the plug-in's icons folder, so "add.png" resolves to "/icons/add.png".
    return imageDescriptorFromPlugin(PLUGIN_ID, "/icons/" + p_Path);
  }

  public Activator()
  {
    // Collects key/value pairs under the product name; they are logged together at the end.
    ToStringHelper appInfo = MoreObjects.toStringHelper(Platform.getProduct().getName());
    Bundle b = Platform.getBundle(PLUGIN_ID);

    try
    {
      IPath productFilePath = new Path(PRODUCT_FILE_PATH);
      URL productFileURL = FileLocator.find(b, productFilePath, null);

      // toFileURL gives a local file URL, so the XML parser can read the product file by
      // filesystem path.
      String productFile = new File(FileLocator.toFileURL(productFileURL).getPath()).getAbsolutePath();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // These three features stop the parser from loading external entities or an external DTD
      // while reading the product file.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = factory.newDocumentBuilder().parse(productFile);
      NodeList nodeList = doc.getElementsByTagName("product");
      // Takes the version attribute of the first product element. A missing element or attribute
      // raises an exception that is caught below.
      Node versionNode = nodeList.item(0).getAttributes().getNamedItem("version");
      Application.setProductVersion(versionNode.getNodeValue());
      appInfo.add("version", Application.getProductVersion());
    }

    catch (Exception ex)
    {
      // A lookup failure of any kind is recorded as the version value instead of ending
      // construction.
      appInfo.add("version", ex);
    }

    // Leaves the product version non-null, falling back to an empty string when the read failed.
    Application.setProductVersion((String)MoreObjects.firstNonNull(Application.getProductVersion(), ""));

    try
    {
      appInfo.add("pluginVersion", Platform.getProduct().getDefiningBundle().getVersion());
    }

    catch (Exception ex)
    {
      appInfo.add("pluginVersion", ex);
    }

    URL url = FileLocator.find(b, new Path(LOG_CONFIG_PATH), null);
    String symbolicName = Platform.getProduct().getDefiningBundle().getSymbolicName();

    // Logging is only configured when this plug-in defines the running product
    if (Objects.equal(symbolicName, PLUGIN_ID) == false)
    {
      return;
    }

    // A bundled properties file gives custom logging; without one, log4j's basic console setup is
    // used.
    if (url != null)
    {
      PropertyConfigurator.configure(url);
      appInfo.add("logging", "custom");
    }

    else
    {
      BasicConfigurator.configure();
      appInfo.add("logging", "basic");
    }

    Logger.getRootLogger().info(appInfo.toString());
  }

  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception
  {
    plugin = null;
    super.stop(context);
  }
}
