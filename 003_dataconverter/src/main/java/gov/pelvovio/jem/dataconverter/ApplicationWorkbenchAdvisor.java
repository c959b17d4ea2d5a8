/*
 * Gives every new workbench window an ApplicationWorkbenchWindowAdvisor and opens the first window
 * in the Perspective.ID perspective.
 */
package gov.pelvovio.jem.dataconverter;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor
{
  public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer p_Configurer)
  {
    return new ApplicationWorkbenchWindowAdvisor(p_Configurer);
  }

  public String getInitialWindowPerspectiveId()
  {
    return Perspective.ID;
  }
}
