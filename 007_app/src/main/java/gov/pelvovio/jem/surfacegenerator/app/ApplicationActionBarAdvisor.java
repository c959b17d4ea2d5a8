package gov.pelvovio.jem.surfacegenerator.app;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the actions added to a workbench
 * window. Each window will be populated with new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Constructor.
	 * 
	 * @param p_Configurer action bar configurer
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer p_Configurer) {
		// Every window gets its own advisor; with no actions made, there is nothing extra to
		// dispose of.
		super(p_Configurer);
	}

	/**
	 * Left empty so the window shows no menu bar items.
	 */
	@Override
	protected void fillMenuBar(IMenuManager p_MenuBar) {
		// No menu bar contributions.
	}

	@Override
	protected void makeActions(IWorkbenchWindow p_Window) {
		// No actions.
	}
}
