package gov.pelvovio.jem.internal.manager;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultiset;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The Class AbstractStartupManager.
 *
 * @param <TModel> the generic type
 * @param <TView> the generic type
 */

public abstract class AbstractStartupManager<TModel extends IModel, TView extends IView> {

	/** The default coolbar shown. */
	private static final boolean COOLBAR_SHOWN_DEFAULT = false;

	/** The default initial window size. */
	private static final Point INITIAL_WINDOW_SIZE_DEFAULT = new Point(
			800,
			600);

	/** The default menubar shown. */
	private static final boolean MENUBAR_SHOWN_DEFAULT = true;

	/** The default progress indicator shown. */
	private static final boolean PROGRESS_INDICATOR_SHOWN_DEFAULT = true;

	/** The default status line shown. */
	private static final boolean STATUS_LINE_SHOWN_DEFAULT = true;

	/** The default window centered. */
	private static final boolean WINDOW_CENTERED_DEFAULT = true;

	/** The default window maximized. */
	private static final boolean WINDOW_MAXIMIZED_DEFAULT = false;

	/** The log4j logger. */
	protected final Logger log;

	/** The m_ presenters. */
	private final HashMultiset<IPresenter<TModel, TView>> m_Presenters = HashMultiset.create();

	/** The m_ workbench window. */
	protected IWorkbenchWindow m_WorkbenchWindow;

	/** The m_ workbench window configurer. */
	protected IWorkbenchWindowConfigurer m_WorkbenchWindowConfigurer;

	/**
	 * Instantiates a new abstract startup manager.
	 */
	public AbstractStartupManager() {
		// getClass() resolves to the concrete subclass, so log output is attributed to the
		// subclass rather than to this abstract class.
		this.log = Logger.getLogger(getClass());

		this.log.debug(String.format(
				"%s created",
				MoreObjects.toStringHelper(this).toString()));
	}

	/**
	 * Gets the initial size.
	 *
	 * @return the initial size
	 */
	protected Point getInitialSize() {
		// Subclasses override this to change the size applied in postStartup; the shared Point is
		// returned, so callers must not modify it.
		return AbstractStartupManager.INITIAL_WINDOW_SIZE_DEFAULT;
	}

	/**
	 * Gets the monitor.
	 *
	 * @return the monitor
	 */
	protected Monitor getMonitor() {
		return Display.getDefault().getPrimaryMonitor();
	}

	/**
	 * Gets the presenters.
	 *
	 * @return the presenters
	 */
	public ImmutableMultiset<IPresenter<TModel, TView>> getPresenters() {
		// A snapshot copy, so later additions to the internal multiset are not reflected and
		// callers cannot mutate it.
		return ImmutableMultiset.copyOf(this.m_Presenters);
	}

	/**
	 * Gets the window title.
	 *
	 * @return the window title
	 */
	public String getWindowTitle() {
		// Throws NullPointerException until setWorkbenchWindowConfigurer has run.
		Preconditions.checkNotNull(
				this.m_WorkbenchWindowConfigurer,
				"The workbench window configurer was not properly initialized.");

		return this.m_WorkbenchWindowConfigurer.getTitle();
	}

	/**
	 * Gets the workbench window.
	 *
	 * @return the workbench window
	 */
	public IWorkbenchWindow getWorkbenchWindow() {
		return this.m_WorkbenchWindow;
	}

	/**
	 * Inits the mvp structure.
	 */
	private void initMVP() {
		try {
			// A multiset keeps duplicates, so a presenter returned twice is counted twice.
			this.m_Presenters.addAll(initPresenters());
		} catch (Exception e) {
			// Any failure from initPresenters is logged and shown in a dialog rather than
			// rethrown, so startup continues with no presenters added.
			this.log.error("Unable to create the view.", e);
			ViewUtil.showErrorDialog("Unable to create the view.");
		}
	}

	/**
	 * Inits the presenters.
	 *
	 * @return the collection
	 * @throws Exception the exception
	 */
	protected abstract Collection<? extends IPresenter<TModel, TView>> initPresenters() throws Exception;

	/**
	 * Inits the workbench window configurer.
	 */
	protected void initWorkbenchWindowConfigurer() {
		Preconditions.checkNotNull(
				this.m_WorkbenchWindowConfigurer,
				"The workbench window configurer was not properly initialized.");

		// The is... flags are read here, during setWorkbenchWindowConfigurer, so overrides must
		// not depend on subclass state set after that call.
		this.m_WorkbenchWindowConfigurer.setShowCoolBar(isCoolBarShown());
		this.m_WorkbenchWindowConfigurer.setShowStatusLine(isStatusLineShown());
		this.m_WorkbenchWindowConfigurer.setShowProgressIndicator(isProgressIndicatorShown());
		this.m_WorkbenchWindowConfigurer.setShowMenuBar(isMenuBarShown());

		// The title is read back from the configurer and set again, so this keeps whatever title
		// it already had.
		this.m_WorkbenchWindowConfigurer.setTitle(getWindowTitle());

		// The window is cached only here; postStartup relies on it being set.
		this.m_WorkbenchWindow = this.m_WorkbenchWindowConfigurer.getWindow();
	}

	/**
	 * Checks if is cool bar shown.
	 *
	 * @return true, if is cool bar shown
	 */
	public boolean isCoolBarShown() {
		return AbstractStartupManager.COOLBAR_SHOWN_DEFAULT;
	}

	/**
	 * Checks if is menu bar shown.
	 *
	 * @return true, if is menu bar shown
	 */
	public boolean isMenuBarShown() {
		return AbstractStartupManager.MENUBAR_SHOWN_DEFAULT;
	}

	/**
	 * Checks if is progress indicator shown.
	 *
	 * @return true, if is progress indicator shown
	 */
	public boolean isProgressIndicatorShown() {
		return AbstractStartupManager.PROGRESS_INDICATOR_SHOWN_DEFAULT;
	}

	/**
	 * Checks if is status line shown.
	 *
	 * @return true, if is status line shown
	 */
	public boolean isStatusLineShown() {
		return AbstractStartupManager.STATUS_LINE_SHOWN_DEFAULT;
	}

	/**
	 * Checks if is window centered.
	 *
	 * @return true, if is window centered
	 */
	public boolean isWindowCentered() {
		return AbstractStartupManager.WINDOW_CENTERED_DEFAULT;
	}

	/**
	 * Checks if is window maximized.
	 *
	 * @return true, if is window maximized
	 */
	public boolean isWindowMaximized() {
		return AbstractStartupManager.WINDOW_MAXIMIZED_DEFAULT;
	}

	/**
	 * Post startup.
	 */
	public void postStartup() {
		// Requires setWorkbenchWindowConfigurer to have been called first, since that is also what
		// sets m_WorkbenchWindow.
		Preconditions.checkState(
				this.m_WorkbenchWindowConfigurer != null,
				"The workbench window configurer was not properly initialized.");

		final Monitor monitor = getMonitor();
		final Shell shell = this.m_WorkbenchWindow.getShell();

		// Size is set before centering because the centering maths reads the shell's current
		// bounds.
		shell.setSize(getInitialSize());

		if (isWindowCentered()) {
			final Rectangle rect = shell.getBounds();
			final Rectangle bounds = monitor.getBounds();

			// Offsets are relative to the monitor origin, which matters on multi-monitor setups.
			// Example: a 1920-wide monitor at x=0 and an 800-wide shell give x = 0 + (1920-800)/2
			// = 560. A shell wider than the monitor gives a negative offset.
			final int x = bounds.x + ((bounds.width - rect.width) / 2);
			final int y = bounds.y + ((bounds.height - rect.height) / 2);

			shell.setLocation(
					x,
					y);
		}

		// Applied after size and location, so a maximized window still has the centered bounds to
		// restore to.
		shell.setMaximized(isWindowMaximized());

		// Presenters are created last, after the shell is sized and placed.
		initMVP();
	}

	/**
	 * Sets the workbench window configurer.
	 *
	 * @param p_WorkbenchWindowConfigurer the new workbench window configurer
	 */
	public void setWorkbenchWindowConfigurer(final IWorkbenchWindowConfigurer p_WorkbenchWindowConfigurer) {
		// The configurer can be set only once and must be non-null; a second call fails with
		// IllegalStateException.
		Preconditions.checkArgument(
				p_WorkbenchWindowConfigurer != null,
				"Provided workbench window configurer cannot be null.");
		Preconditions.checkState(
				this.m_WorkbenchWindowConfigurer == null,
				"Workbench window configurer is already initialized.");

		this.m_WorkbenchWindowConfigurer = p_WorkbenchWindowConfigurer;

		initWorkbenchWindowConfigurer();
	}
}
