/*
 * Runs the product as an Equinox application. start creates the SWT display and runs the workbench
 * with ApplicationWorkbenchAdvisor until it ends, turning a restart request into EXIT_RESTART and
 * any other code into EXIT_OK. stop closes a running workbench from outside. The product version
 * is kept in a static field and copied into a system property.
 */
package gov.pelvovio.jem.dataconverter;

import gov.pelvovio.jem.internal.constants.Constants;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the workbench of the product. The product version is read by the Activator from the
 * product file.
 */
public class Application implements IApplication
{
  private static String s_ProductVersion;

  public static String getProductVersion()
  {
    return s_ProductVersion;
  }

  public static void setProductVersion(String p_ProductVersion)
  {
    s_ProductVersion = p_ProductVersion;
    // Also published under the system property key from Constants.APPLICATION_VERSION;
    // System.setProperty throws on a null value.
    System.setProperty(Constants.APPLICATION_VERSION, p_ProductVersion);
  }

  public Object start(IApplicationContext p_Context) throws Exception
  {
    Display display = PlatformUI.createDisplay();

    try
    {
      int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
      return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
    }

    finally
    {
      // Runs even when the workbench run throws, so the display is always released.
      display.dispose();
    }
  }

  public void stop()
  {
    if (!PlatformUI.isWorkbenchRunning())
    {
      return;
    }

    final IWorkbench workbench = PlatformUI.getWorkbench();
    final Display display = workbench.getDisplay();
    // syncExec runs the close on the UI thread and waits for it; the disposed check skips the
    // close if the display went away in the meantime.
    display.syncExec(() -> {
      if (!display.isDisposed())
      {
        workbench.close();
      }
    });
  }
}
