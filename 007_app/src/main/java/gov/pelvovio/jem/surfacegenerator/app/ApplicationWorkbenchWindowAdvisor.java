package gov.pelvovio.jem.surfacegenerator.app;

import gov.pelvovio.jem.surfacegenerator.app.managers.Manager;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer p_Configurer) {
		super(p_Configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer p_Configurer) {
		return new ApplicationActionBarAdvisor(p_Configurer);
	}

	/**
	 * The window exists now: the manager sizes and centres it and builds the view and presenter.
	 */
	@Override
	public void postWindowOpen() {
		Manager.getInstance().postStartup();
	}

	/**
	 * Hands the configurer to the manager before any control is created (size, bars, title).
	 */
	@Override
	public void preWindowOpen() {
		Manager.getInstance().setWorkbenchWindowConfigurer(getWindowConfigurer());
	}
}
