/*
 * Builds the menu bar. Only when ExtensionState reports an extension does it add one unlabelled
 * menu, whose id is IS_EXTENSION_KEY followed by ".menu". No actions are created.
 */
package gov.pelvovio.jem.dataconverter;

import gov.pelvovio.jem.dataconverter.extension.ExtensionState;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor
{
  public ApplicationActionBarAdvisor(IActionBarConfigurer p_Configurer)
  {
    super(p_Configurer);
  }

  protected void fillMenuBar(IMenuManager p_MenuBar)
  {
    if (ExtensionState.isExtension() == false)
    {
      return;
    }

    String menuId = ExtensionState.IS_EXTENSION_KEY + ".menu";
    p_MenuBar.add(new MenuManager(null, menuId));
  }

  protected void makeActions(final IWorkbenchWindow p_Window)
  {
  }
}
