/*
 * Builds a one-line startup summary while setting up the plug-in. The constructor reads the
 * version attribute from the product XML bundled with the plug-in and passes it to
 * Application.setProductVersion. It then records the defining bundle's version and configures
 * log4j from a bundled properties file, or with basic console defaults when that file is absent.
 * Each outcome, failures included, goes into one toString helper that is logged once at info level
 * after logging is set up; start and stop only delegate.
 */
package gov.pelvovio.jem.surfacegenerator.app;

import com.google.common.base.MoreObjects;

import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorConstants;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = Activator.class.getName().replace("." + Activator.class.getSimpleName(), "");
	/**
	 * Resolved against the root of this plug-in's bundle.
	 */
	private static final String PRODUCT_FILE_PATH = "/jem.surfacegenerator.product";

	public Activator() {
		
		// The product name prefixes the summary, e.g. Name{version=..., pluginVersion=...,
		// logging=custom}.
		MoreObjects.ToStringHelper appInfo = MoreObjects.toStringHelper(Platform.getProduct().getName());
		
		// Product version according to the product file.
		Bundle productBundle = Platform.getBundle(PLUGIN_ID);
		try {			
			Path productFilePath = new Path(PRODUCT_FILE_PATH);
			URL productFileURL = FileLocator.find(productBundle, productFilePath, null);
			// toFileURL turns the bundle entry URL into a file URL so the parser gets a filesystem
			// path.
			String productFile = new File(FileLocator.toFileURL(productFileURL).getPath()).getAbsolutePath();
			
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    // Rejects any DOCTYPE in the product file; one would make parse throw, and the
		    // exception would then be logged as the version.
		    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    Document doc = dBuilder.parse(productFile);
		    NodeList nodeList = doc.getElementsByTagName("product");
		    // Only the first product element is read; a missing element or version attribute
		    // throws and is caught below.
		    Node versionNode = nodeList.item(0).getAttributes().getNamedItem("version");
		    Application.setProductVersion(versionNode.getNodeValue());
		    appInfo.add("version", Application.getProductVersion());
		}
		catch (Exception e) {
			// Swallow
			appInfo.add("version", e);
		}
		try {
			appInfo.add("pluginVersion", Platform.getProduct().getDefiningBundle().getVersion());
		}
		catch (Exception e) {
			// Swallow
			appInfo.add("pluginVersion", e);
		}
		
		// Log4j config
		Bundle mainBundle = Platform.getBundle(PLUGIN_ID);
		URL url = FileLocator.find(mainBundle, new Path(SurfaceGeneratorConstants.LOG_CONFIG_PATH), null);
		
		// url is null when the log config file is not in the bundle.
		if (url != null) {
			PropertyConfigurator.configure(url);
			appInfo.add("logging", "custom");
		}
		else {
			BasicConfigurator.configure();
			appInfo.add("logging", "basic");
		}
		
		Logger.getRootLogger().info(appInfo.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}
}
