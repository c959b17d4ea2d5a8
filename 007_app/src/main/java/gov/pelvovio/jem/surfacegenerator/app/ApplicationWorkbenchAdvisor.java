/*
 * Gives each workbench window an ApplicationWorkbenchWindowAdvisor and opens the first window in
 * the Perspective.ID perspective.
 */
package gov.pelvovio.jem.surfacegenerator.app;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer p_Configurer) {
		return new ApplicationWorkbenchWindowAdvisor(p_Configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}
}
