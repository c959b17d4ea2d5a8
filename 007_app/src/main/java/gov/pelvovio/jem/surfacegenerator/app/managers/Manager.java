package gov.pelvovio.jem.surfacegenerator.app.managers;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMultiset;

import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.surfacegenerator.app.Application;
import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorConstants;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfaceGeneratorModel;
import gov.pelvovio.jem.surfacegenerator.app.models.impl.SurfaceGeneratorModel;
import gov.pelvovio.jem.surfacegenerator.app.presenters.SurfaceGeneratorPresenter;
import gov.pelvovio.jem.surfacegenerator.app.views.ISurfaceGeneratorView;
import gov.pelvovio.jem.surfacegenerator.app.views.impl.SurfaceGeneratorView;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Is responsible for the application-wide concerns.
 */
public class Manager {

    /**
     * Initialization-on-demand holder idiom.
     */
    private static class Holder {
        /**
         * The JVM builds this only when getInstance first touches Holder, which gives lazy,
         * thread-safe creation without locks.
         */
        private static final Manager INSTANCE = new Manager();
    }
    
    private static final Logger log = Logger.getLogger(Manager.class);
    
    /** All presenters instantiated so far. */
    private final HashMultiset<IPresenter<? extends IModel, ? extends IView>> m_Presenters = HashMultiset.create();
    /** Current workbench window. */
    private IWorkbenchWindow m_WorkbenchWindow;
    /** Current workbench window configurer. */
    private IWorkbenchWindowConfigurer m_WorkbenchWindowConfigurer;
    
    /**
     * Allows an instance to be retrieved in a thread-safe manner.
     * 
     * @return SELF
     */
    public static Manager getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * Constructor.
     */
    private Manager() {}
    
    /**
     * All presenters instantiated so far.
     * 
     * @return immutable multiset of presenters
     */
    public ImmutableMultiset<IPresenter<? extends IModel, ? extends IView>> getPresenters() {
        // Returns a snapshot, so callers cannot change the tracked set and later additions do not
        // show up in it.
        return ImmutableMultiset.copyOf(m_Presenters);
    }
    
    /**
     * @return the application's {@link IWorkbenchWindow}
     */
    public IWorkbenchWindow getWorkbenchWindow() {
        return m_WorkbenchWindow;
    }
    
    /**
     * Creates the MVP triads.
     */
    private void internalInitMVP() {
        // On failure the error is logged and shown, and no presenter is added, so startup goes on
        // with an empty presenter set.
        try {
            // Surface Generator presenter.
            m_Presenters.add(internalInitSurfaceGeneratorPresenter());
        }
        catch (Exception e) {
            log.error("Unable to create surface generator view.", e);
            ViewUtil.showErrorDialog("Unable to create surface generator view.");
        }
    }
    
    /**
     * Creates the "SurfaceGenerator" MVP triad.
     * 
     * @return the presenter of the triad
     */
    private IPresenter<? extends IModel, ? extends IView> internalInitSurfaceGeneratorPresenter() throws Exception {
        // Model and view are passed as factories so the presenter controls when each is built; the
        // view one needs m_WorkbenchWindow to be set and to have an active page.
        return new SurfaceGeneratorPresenter(
                new Callable<ISurfaceGeneratorModel>() {
                    @Override
                    public ISurfaceGeneratorModel call() throws Exception {
                        return new SurfaceGeneratorModel();
                    }
                },
                new Callable<ISurfaceGeneratorView>() {
                    @Override
                    public ISurfaceGeneratorView call() throws Exception {
                        return (ISurfaceGeneratorView) m_WorkbenchWindow.getActivePage().showView(SurfaceGeneratorView.ID);
                    }
                });
    }
    
    /**
     * Initialize the workbench window configurer.
     * 
     * Handles "pre"-startup configurations that must be completed before any
     * controls have been created. The results are to be placed in instance
     * variables for access by later, "post"-startup configurations.
     */
    private void internalInitWorkbenchWindowConfigurer() {
        // Runs from setWorkbenchWindowConfigurer, which has already rejected a null argument.
        Preconditions.checkNotNull(m_WorkbenchWindowConfigurer);
        
        // Set initial size of window and taskbar configuration.
        m_WorkbenchWindowConfigurer.setInitialSize(getInitialSize());
        // Hide the cool bar.
        m_WorkbenchWindowConfigurer.setShowCoolBar(false);
        // Status line to display status messages.
        m_WorkbenchWindowConfigurer.setShowStatusLine(true);
        // Show the progress indicator in the status line.
        m_WorkbenchWindowConfigurer.setShowProgressIndicator(true);
        
        // Window title.
        m_WorkbenchWindowConfigurer.setTitle(new StringBuilder()
                .append(SurfaceGeneratorConstants.APP_NAME).append(" v").append(Application.getProductVersion())
                .toString());
        
        // Store the workbench window for later.
        m_WorkbenchWindow = m_WorkbenchWindowConfigurer.getWindow();
    }
    
    /**
     * Gets the initial pixel size of the application window.
     * 
     * @return size
     */
    private static Point getInitialSize() {
        // Shared by the pre-startup initial size and the post-startup resize so both use 1000x500.
        return new Point(1000, 500);
    }
    
    /**
     * Should only be called after the workbench window configurer has been set.
     * 
     * See {@link #setWorkbenchWindowConfigurer(IWorkbenchWindowConfigurer)}.
     * Handles "post"-startup configurations that must be completed after any
     * controls have been created.
     */
    public void postStartup() {
        // Checks the configurer field, yet the code below reads m_WorkbenchWindow; both are set
        // together in setWorkbenchWindowConfigurer.
        Preconditions.checkState(m_WorkbenchWindowConfigurer != null);
        
        // Make window a reasonable pixel size regardless of current resolution.
        Shell shell = m_WorkbenchWindow.getShell();
        // Done again after startup because a restored or platform-chosen size may have replaced
        // the initial one.
        shell.setSize(getInitialSize());
        
        // Position the window smack dab in the middle of the screen.
        Rectangle rect = shell.getBounds();
        Rectangle bounds = PlatformUI.getWorkbench().getDisplay().getPrimaryMonitor().getBounds();
        // Centers on the primary monitor, e.g. bounds 0,0 1920 wide and a 1000-wide window give x
        // = 460; the offset keeps this right when the monitor does not start at 0.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);
        
        // Create MVP triads.
        internalInitMVP();
    }
    
    /**
     * Sets the the plugin lifecycle-provided workbench window configurer.
     * 
     * This is called before all controls are created. See {@link #postStartup()}.
     * Handles "pre"-startup configurations that must be completed before any
     * controls have been created.
     * 
     * @param p_WorkbenchWindowConfigurer lifecycle-provided workbench window configurer
     */
    public void setWorkbenchWindowConfigurer(IWorkbenchWindowConfigurer p_WorkbenchWindowConfigurer) {
        // Allowed only once; a second call fails the state check instead of replacing the window.
        Preconditions.checkArgument(p_WorkbenchWindowConfigurer != null);
        Preconditions.checkState(m_WorkbenchWindowConfigurer == null);
        
        m_WorkbenchWindowConfigurer = p_WorkbenchWindowConfigurer;
        
        // Must follow the assignment, since the initializer reads the field and stores the window
        // from it.
        internalInitWorkbenchWindowConfigurer();
    }
}
