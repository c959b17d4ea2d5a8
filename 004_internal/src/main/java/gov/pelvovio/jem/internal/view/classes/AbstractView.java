/*
 * Base for views that are not workbench parts. It gets property-change support from
 * PropertyChangeListenable and implements IView mostly by passing each dialog, prompt, shell and
 * UI-thread call straight to the matching static ViewUtil method, so every subclass shares one
 * implementation. Its own logic is a per-class logger set up at construction and a helper that
 * turns an SWT widget event into a property change named by data stored on the widget.
 */
package gov.pelvovio.jem.internal.view.classes;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.function.Function;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.progress.UIJob;

/**
 * The AbstractView class is the abstract class for all plug-in "views", which
 * are the visual displays through which the user interacts with the model.
 */
public abstract class AbstractView extends PropertyChangeListenable implements IView {
	/* FIELDS */
	/**
	 * The {@link Logger} object.
	 */
	protected final Logger log;

	/* CONSTRUCTORS */
	/**
	 * This constructor creates the base shell for a view.
	 */
	public AbstractView() {
		// The logger is keyed on the runtime subclass rather than AbstractView, so log lines carry
		// the concrete view's class.
		log = Logger.getLogger(getClass());
		// This runs before any subclass constructor body, so toString must not depend on subclass
		// fields; the toString below reads only the class name.
		log.debug(String.format("%s created", this));
	}

	/* METHODS */
	@Override
	public UIJob createUIJob(final Runnable p_Runnable) {
		// This and the IView methods below, other than fireWidgetPropertyChange and toString, pass
		// their arguments unchanged to ViewUtil and return its result, so null or cancelled input
		// is handled there.
		return ViewUtil.createUIJob(p_Runnable);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * This method fires a property change for the given typed event passed in.
	 * 
	 * @param p_Event
	 *          The typed event that changed.
	 */
	protected void fireWidgetPropertyChange(final TypedEvent p_Event) {
		Preconditions.checkNotNull(p_Event);
		// A null event or a null source widget fails with NullPointerException before anything is
		// fired.
		Widget w = Preconditions.checkNotNull(p_Event.widget);
		// The property name is the string form of the widget's "PROPERTY_NAME" data, which must be
		// set or this throws. The new value is the widget's default data. A widget with that key
		// set to "path" and data "/tmp" fires "path" with new value "/tmp".
		firePropertyChange(String.valueOf(Preconditions.checkNotNull(w.getData("PROPERTY_NAME"))), w.getData());
	}

	@Override
	public Shell getShell() {
		return ViewUtil.getShell();
	}

	@Override
	public boolean openQuestion(final String p_Title, final String p_Message) {
		return ViewUtil.openQuestion(p_Title, p_Message);
	}

	@Override
	public void runInAsyncUIThread(final Function<IProgressMonitor, IStatus> p_Function) {
		ViewUtil.runInAsyncUIThread(p_Function);
	}

	@Override
	public void runInAsyncUIThread(final Runnable p_Runnable) {
		ViewUtil.runInAsyncUIThread(p_Runnable);
	}

	@Override
	public void runInAsyncUIThreadWithProgress(final IRunnableWithProgress p_Runnable) {
		ViewUtil.runInAsyncUIThreadWithProgress(p_Runnable);
	}

	@Override
	public void runInSyncUIThread(final Runnable p_Runnable) {
		ViewUtil.runInSyncUIThread(p_Runnable);
	}

	@Override
	public void showErrorDialog(final String p_Message) {
		ViewUtil.showErrorDialog(p_Message);
	}

	@Override
	public void showErrorDialog(final String p_Title, final String p_Message) {
		ViewUtil.showErrorDialog(p_Title, p_Message);
	}

	@Override
	public String showFilePrompt(final String p_Title, final int p_Style, final String[] p_FilterNames, final String[] p_FilterExtensions,
			final String p_FilterPath) {
		return ViewUtil.showFilePrompt(p_Title, p_Style, p_FilterNames, p_FilterExtensions, p_FilterPath);
	}

	@Override
	public String showFolderPathPrompt(final String p_Title, final String p_Message, final String p_FilterPath) {
		return ViewUtil.showFolderPathPrompt(p_Title, p_Message, p_FilterPath);
	}

	@Override
	public void showInfoDialog(final String p_Message) {
		ViewUtil.showInfoDialog(p_Message);
	}

	@Override
	public void showInfoDialog(final String p_Title, final String p_Message) {
		ViewUtil.showInfoDialog(p_Title, p_Message);
	}

	@Override
	public String[] showMultiFilePrompt(final String p_Title, final String[] p_FilterNames, final String[] p_FilterExtensions,
			final String p_FilterPath) {
		return ViewUtil.showMultiFilePrompt(p_Title, p_FilterNames, p_FilterExtensions, p_FilterPath);
	}

	@Override
	public void showWarningDialog(final String p_Message) {
		ViewUtil.showWarningDialog(p_Message);
	}

	@Override
	public void showWarningDialog(final String p_Title, final String p_Message) {
		ViewUtil.showWarningDialog(p_Title, p_Message);
	}

	/**
	 * This method returns a representation of the view.
	 * 
	 * @return
	 *          A representation of the view.
	 */
	@Override
	public String toString() {
		// Only the simple class name is returned, so two instances of one class print the same
		// text.
		return getClass().getSimpleName();
	}
}
