/*
 * Connects the workbench window to a DataConverterStartupManager. preWindowOpen builds a
 * DataConverterHandler through ManagerHandlerFactory, takes its manager and gives it the window
 * configurer. postWindowOpen then calls postStartup on that manager. The workbench calls
 * preWindowOpen first, and that order is what sets m_Manager.
 */
package gov.pelvovio.jem.dataconverter;

import gov.pelvovio.jem.dataconverter.managers.DataConverterHandler;
import gov.pelvovio.jem.dataconverter.managers.DataConverterStartupManager;
import gov.pelvovio.jem.internal.manager.ManagerHandlerFactory;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{
  protected DataConverterStartupManager m_Manager;

  public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer p_Configurer)
  {
    super(p_Configurer);
  }

  public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer p_Configurer)
  {
    return new ApplicationActionBarAdvisor(p_Configurer);
  }

  public void postWindowOpen()
  {
    // If creation failed in preWindowOpen, m_Manager is still null here and this call throws a
    // NullPointerException.
    m_Manager.postStartup();
  }

  public void preWindowOpen()
  {
    try
    {
      m_Manager = ((DataConverterHandler)ManagerHandlerFactory.create(DataConverterHandler.class, DataConverterStartupManager.class).createHandler()).getManager();
      m_Manager.setWorkbenchWindowConfigurer(getWindowConfigurer());
    }

    catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e)
    {
      // Reflective creation failures are only logged, so the window keeps opening without a
      // manager.
      Logger.getLogger(ApplicationWorkbenchWindowAdvisor.class).error(e);
    }
  }
}
