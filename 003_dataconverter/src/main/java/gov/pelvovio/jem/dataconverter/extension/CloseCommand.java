package gov.pelvovio.jem.dataconverter.extension;

import com.google.common.base.Objects;

import gov.pelvovio.jem.dataconverter.Perspective;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 *
 * Command handler for application close.
 */
public class CloseCommand extends AbstractHandler implements IHandler {

	protected static final Logger log = Logger.getLogger(CloseCommand.class);

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		try {

			/*
			 * Concept:
			 * Loop through the windows and find workbench pages and their perspectives. If we find the
			 * application perspective, then we close the window.
			 */

			// Set once a window has been closed, so the remaining pages of that window are skipped.
			boolean nextWindow = false;
			// Visits every open window; the flag is cleared for each window.
			for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				nextWindow = false;
				if (!nextWindow) {
					for (final IWorkbenchPage page : window.getPages()) {
						// Only reached after a close from an earlier page of this same window;
						// clears the flag and stops scanning that window's pages.
						if (nextWindow) {
							nextWindow = false;
							break;
						}
						for (final IPerspectiveDescriptor desc : page.getOpenPerspectives()) {
							if (Objects.equal(desc.getId(), Perspective.ID)) {
								// Closing the shell closes the whole window, not just the page
								// holding the application perspective.
								window.getShell().close();
								nextWindow = true;
								break;
							}
						}
					}
				} else {
					nextWindow = false;
				}
			}

		} catch (Exception e) {
			log.error("Unable to fire close event.", e);
		}
		// Handlers return null when they have no result to give back.
		return null;
	}
}
