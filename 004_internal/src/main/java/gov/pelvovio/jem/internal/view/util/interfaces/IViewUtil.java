package gov.pelvovio.jem.internal.view.util.interfaces;

import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

/**
 * An interface for common View Utility methods and for convenience.
 */
public interface IViewUtil {

	/**
	 * Gets a job for configuration of the UI
	 * 
	 * @param p_Runnable operation for the UI job
	 * @return a UI job
	 */
	public UIJob createUIJob(Runnable p_Runnable);

	/**
	 * Gets the default shell for use in the application.
	 * 
	 * @return default shell
	 */
	public Shell getShell();

	/**
	 * Displays a question dialog to the user.
	 * 
	 * @param p_Title dialog title
	 * @param p_Prompt query to user in dialog
	 * @return response from the user; <code>true</code> if yes; <code>false</code> if no
	 */
	public boolean openQuestion(String p_Title, String p_Prompt);

	/**
	 * Run the provided runnable in a thread other than the GUI thread without pause for unfinished task.
	 * <p/>
	 * <em>Use this to prevent blocking of the GUI or to wait for other to finish.</em>
	 * <p/>
	 * <strong>Beware of race conditions.</strong> Be sure to synchronize on objects and methods, as necessary.
	 * 
	 * @param p_Runnable code to run in a secondary thread
	 */
	public void runInAsyncUIThread(Function<IProgressMonitor, IStatus> p_Runnable);

	/**
	 * Run the provided runnable in a thread other than the GUI thread without pause for unfinished task.
	 * <p/>
	 * <em>Use this to prevent blocking of the GUI or to wait for other to finish.</em>
	 * <p/>
	 * <strong>Beware of race conditions.</strong> Be sure to synchronize on objects and methods, as necessary.
	 * 
	 * @param p_Runnable code to run in a secondary thread
	 */
	public void runInAsyncUIThread(Runnable p_Runnable);

	/**
	 * Run the provided runnable in a thread other than the GUI thread without pause for unfinished task.
	 * <p/>
	 * <em>Use this to prevent blocking of the GUI or to wait for other to finish.</em>
	 * <p/>
	 * <strong>Beware of race conditions.</strong> Be sure to synchronize on objects and methods, as necessary.
	 * <p/>
	 * While the runnable is running, a progress bar and Cancel button will be displayed.
	 * 
	 * @param p_Runnable code to run in a secondary thread
	 */
	public void runInAsyncUIThreadWithProgress(IRunnableWithProgress p_Runnable);

	/**
	 * Run the provided runnable in the GUI thread and pause to finish.
	 * 
	 * @param p_Runnable code to run in the GUI thread
	 */
	public void runInSyncUIThread(Runnable p_Runnable);

	/**
	 * Displays an error dialog to the user.
	 * 
	 * @param p_Message informative message to user in dialog
	 */
	public void showErrorDialog(String p_Message);

	/**
	 * Displays an error dialog to the user.
	 * 
	 * @param p_Title dialog title
	 * @param p_Message informative message to user in dialog
	 */
	public void showErrorDialog(String p_Title, String p_Message);

	/**
	 * Displays a file chooser dialog.
	 * 
	 * @param p_Title dialog title
	 * @param p_Style dialog style
	 * @param p_FilterNames names of the file filters
	 * @param p_FilterExtentions extensions of the file filters
	 * @param p_Path path to start searching
	 * @return selected file path; <code>null</code> if canceled
	 */
	public String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames, String[] p_FilterExtentions, String p_Path);

	/**
	 * Displays a directory chooser dialog.
	 * 
	 * @param p_Title dialog title
	 * @param p_FilterPath path to start searching
	 * @param p_SelectionText text shown with directory chooser
	 * @return selected file path; <code>null</code> if canceled
	 */
	public String showFolderPathPrompt(String p_Title, String p_FilterPath, String p_SelectionText);

	/**
	 * Displays an informative dialog to the user.
	 * 
	 * @param p_Message message to user in dialog
	 */
	public void showInfoDialog(String p_Message);

	/**
	 * Displays an informative dialog to the user.
	 * 
	 * @param p_Title dialog title
	 * @param p_Message message to user in dialog
	 */
	public void showInfoDialog(String p_Title, String p_Message);

	/**
	 * Displays a multiple file chooser dialog.
	 * 
	 * @param p_Title dialog title
	 * @param p_FilterNames names of the file filters
	 * @param p_FilterExtentions extensions of the file filters
	 * @param p_Path path to start searching
	 * @return multiple selected file paths; <code>null</code> if canceled
	 */
	public String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames, String[] p_FilterExtentions, String p_Path);

	/**
	 * Displays a warning dialog to the user.
	 * 
	 * @param p_Message warning message to user in dialog
	 */
	public void showWarningDialog(String p_Message);

	/**
	 * Displays a warning dialog to the user.
	 * 
	 * @param p_Title dialog title
	 * @param p_Message warning message to user in dialog
	 */
	public void showWarningDialog(String p_Title, String p_Message);

}
