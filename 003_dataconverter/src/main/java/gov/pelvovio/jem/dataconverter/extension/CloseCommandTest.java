/*
 * Checks CloseCommand.execute against a mocked workbench of three windows: two show Perspective.ID
 * and one shows another perspective. PlatformUI.getWorkbench is stubbed only inside the try block,
 * so the command has to look up the workbench during execute. Afterwards the shells are verified:
 * both Perspective.ID windows are closed and the other window is not.
 */
package gov.pelvovio.jem.dataconverter.extension;

import gov.pelvovio.jem.dataconverter.Perspective;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class CloseCommandTest {

	/**
	 * Builds a window with one page that holds one open perspective of the given id. The shell
	 * mock is stubbed once, so each getShell() call returns that same mock and it can be verified
	 * later.
	 */
	private static IWorkbenchWindow window(String p_PerspectiveId) {
		IPerspectiveDescriptor perspective = Mockito.mock(IPerspectiveDescriptor.class);
		Mockito.when(perspective.getId()).thenReturn(p_PerspectiveId);
		IWorkbenchPage page = Mockito.mock(IWorkbenchPage.class);
		Mockito.when(page.getOpenPerspectives()).thenReturn(new IPerspectiveDescriptor[] { perspective });
		IWorkbenchWindow window = Mockito.mock(IWorkbenchWindow.class);
		Mockito.when(window.getPages()).thenReturn(new IWorkbenchPage[] { page });
		Mockito.when(window.getShell()).thenReturn(Mockito.mock(Shell.class));
		return window;
	}

	/**
	 * Every window showing the converter's perspective is closed, the second one too; others stay.
	 */
	@Test
	public void testExecute() throws Exception {
		IWorkbenchWindow first = window(Perspective.ID);
		IWorkbenchWindow second = window(Perspective.ID);
		IWorkbenchWindow other = window("other.perspective");
		IWorkbench workbench = Mockito.mock(IWorkbench.class);
		Mockito.when(workbench.getWorkbenchWindows()).thenReturn(new IWorkbenchWindow[] { first, second, other });

		try (MockedStatic<PlatformUI> platformUI = Mockito.mockStatic(PlatformUI.class)) {
			platformUI.when(PlatformUI::getWorkbench).thenReturn(workbench);
			// A null event is passed, so execute must get by without it.
			new CloseCommand().execute(null);
		}

		// getShell() hands back the stubbed shell mock, which is the object whose close() calls
		// verify counts.
		Mockito.verify(first.getShell()).close();
		Mockito.verify(second.getShell()).close();
		Mockito.verify(other.getShell(), Mockito.never()).close();
	}
}
