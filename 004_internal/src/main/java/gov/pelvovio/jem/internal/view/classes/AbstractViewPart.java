/*
 * Base for views that live in the Eclipse workbench as view parts. It implements IViewPart by
 * passing dialogs, prompts and UI-thread work to the static ViewUtil methods, as the non-part view
 * base does. It also owns a PropertyChangeSupport whose source is this part and clears listeners
 * before superclass disposal. When the view site has no shell it falls back to ViewUtil's shell,
 * and it rejects createView with an UnsupportedOperationException.
 */
package gov.pelvovio.jem.internal.view.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.IViewPart;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.beans.PropertyChangeSupport;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * The AbstractViewPart class is the abstract base class for plug-in views that
 * are Eclipse view parts.
 */
public abstract class AbstractViewPart extends ViewPart implements IViewPart {
	/* FIELDS */
	/**
	 * The {@link Logger} object.
	 */
	protected final Logger log;

	/**
	 * The {@link PropertyChangeSupport} object.
	 */
	protected final PropertyChangeSupport m_PropertyChangeSupport;

	/* CONSTRUCTORS */
	/**
	 * This constructor creates the base of a view part.
	 */
	public AbstractViewPart() {
		// Assigned first because the debug call at the end of the constructor uses it.
		log = Logger.getLogger(getClass());
		// Created with this part as the source, so events fired through getPropertyChangeSupport
		// report this part as their origin.
		m_PropertyChangeSupport = new PropertyChangeSupport(this);
		// toString runs before subclass constructors finish; it reads only the class name, so it
		// needs no subclass state.
		log.debug(String.format("%s created", this));
	}

	/* METHODS */
	@Override
	public UIJob createUIJob(final Runnable p_Runnable) {
		return ViewUtil.createUIJob(p_Runnable);
	}

	@Override
	public IView createView() {
		// Every call fails, so code that builds views through the generic IView path must not be
		// handed a view part.
		throw new UnsupportedOperationException("Creation of view for IViewPart not supported.");
	}

	@Override
	public void dispose() {
		// Listener cleanup comes before the workbench disposal in super.dispose, so no listener is
		// still registered while the part is torn down.
		disposeListeners();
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
		Widget w = Preconditions.checkNotNull(p_Event.widget);
		// This has the same contract as AbstractView: the event, its widget and the widget's
		// "PROPERTY_NAME" data must be non-null. The name is that data's string form and the new
		// value is the widget's default data.
		firePropertyChange(String.valueOf(Preconditions.checkNotNull(w.getData("PROPERTY_NAME"))), w.getData());
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return m_PropertyChangeSupport;
	}

	@Override
	public Shell getShell() {
		// The view site's shell wins. ViewUtil's shell is used only when the site returns null,
		// and Guava's firstNonNull throws NullPointerException if both are null.
		// ViewUtil.getShell() is still evaluated on every call.
		return MoreObjects.firstNonNull(getViewSite().getShell(),ViewUtil.getShell());
	}

	@Override
	public boolean openQuestion(String p_Title, String p_Message) {
		// Like the dialog, prompt and thread methods below, this forwards its arguments unchanged
		// to ViewUtil.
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

	/**
	 * This method sets the focus at the source. This is not needed for this view.
	 */
	@Override
	public void setFocus() {
	}

	@Override
	public void showErrorDialog(final String p_Message) {
		ViewUtil.showErrorDialog(p_Message);
	}

	@Override
	public void showErrorDialog(String p_Title, final String p_Message) {
		ViewUtil.showErrorDialog(p_Title, p_Message);
	}

	@Override
	public String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames, String[] p_FilterExtensions, String p_FilterPath) {
		return ViewUtil.showFilePrompt(p_Title, p_Style, p_FilterNames, p_FilterExtensions, p_FilterPath);
	}

	@Override
	public String showFolderPathPrompt(String p_Title, String p_Message, String p_FilterPath) {
		return ViewUtil.showFolderPathPrompt(p_Title, p_Message, p_FilterPath);
	}

	@Override
	public void showInfoDialog(final String p_Message) {
		ViewUtil.showInfoDialog(p_Message);
	}

	@Override
	public void showInfoDialog(String p_Title, final String p_Message) {
		ViewUtil.showInfoDialog(p_Title, p_Message);
	}

	@Override
	public String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames, String[] p_FilterExtensions, String p_FilterPath) {
		return ViewUtil.showMultiFilePrompt(p_Title, p_FilterNames, p_FilterExtensions, p_FilterPath);
	}

	@Override
	public void showWarningDialog(final String p_Message) {
		ViewUtil.showWarningDialog(p_Message);
	}

	@Override
	public void showWarningDialog(String p_Title, final String p_Message) {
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
		return getClass().getSimpleName();
	}
}
