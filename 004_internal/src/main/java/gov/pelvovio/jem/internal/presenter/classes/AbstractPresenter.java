package gov.pelvovio.jem.internal.presenter.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * Description: The abstract <code>IPresenter&lt;MType, VType&gt;</code> class.
 * </p>
 */
public abstract class AbstractPresenter<MType, VType extends IView>
  extends PropertyChangeListenable
  implements IPresenter<MType, VType> {
  public static void displayHelp(String p_Path) {
    PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(p_Path);
  }

  /**
   * This uses the name "Background task" and the empty-string job family.
   */
  public static Job getJob(Function<IProgressMonitor, IStatus> p_Function) {
    return getJob(
      p_Function, DEFAULT_TASK_NAME, ""
    );
  }

  public static Job getJob(
    Function<IProgressMonitor, IStatus> p_Function, String p_JobName, Object p_JobFamily
  ) {
    Preconditions.checkArgument(p_Function != null, "Job function cannot be null.");
    Preconditions.checkArgument(p_JobName != null, "Job name must be specified.");
    Preconditions.checkArgument(p_JobFamily != null, "Job family must be specified.");

    final Job job = new Job(p_JobName) {
      @Override
      public boolean belongsTo(Object p_Family) {
        // The family is matched with equals. Every job from runJob shares the family "", so
        // finding, joining or cancelling by "" affects all of them.
        return p_JobFamily.equals(p_Family);
      }

      @Override
      protected IStatus run(final IProgressMonitor p_Monitor) {
        return p_Function.apply(p_Monitor);
      }
    };

    return job;
  }

  public static String getLastFilterPath() {
    return FILTER_PATH.getString();
  }

  public static IRunnableWithProgress
    getRunnableWithProgress(
      Consumer<IProgressMonitor> p_Method
    ) {
    return new IRunnableWithProgress() {
      @Override
      public void
        run(final IProgressMonitor p_Monitor)
          throws InvocationTargetException, InterruptedException {
        // Runtime exceptions from the consumer pass through unwrapped.
        p_Method.accept(p_Monitor);
      }
    };
  }

  public static void runJob(Function<IProgressMonitor, IStatus> p_Function) {
    runJob(DEFAULT_TASK_NAME, p_Function);
  }

  public static void runJob(
    String p_JobName, Function<IProgressMonitor, IStatus> p_Function, IJobChangeListener... p_Listeners
  ) {
    // getJob rejects a null name, so a null name becomes "" here.
    final String jobName = Strings.nullToEmpty(p_JobName);

    final Job job = getJob(
      p_Function, jobName, ""
    );

    // A user job gets progress feedback in the workbench UI.
    job.setUser(true);

    // Listeners are attached before scheduling so that no job change event is missed.
    Arrays.asList(p_Listeners).forEach(job::addJobChangeListener);

    job.schedule();
  }

  public static void setLastFilterPath(String p_FilePath) {
    // If the path is a file, its parent directory is stored. A directory is stored as is. For a
    // path that does not exist, the nearest existing ancestor is stored; for example, /a/b/x.txt
    // with only /a present stores /a. If no ancestor exists, the stored value is left unchanged.
    final File file = new File(p_FilePath);
    if (file.isFile()) {
      FILTER_PATH.setString(file.getParent());
    } else if (file.isDirectory()) {
      FILTER_PATH.setString(file.getAbsolutePath());
    } else {
      String path = file.getParent();

      // walk up to the nearest existing directory
      while ((path != null) && !(new File(path)).isDirectory()) {
        path = (new File(path)).getParent();
      }

      if (path != null && ((new File(path)).isDirectory())) {
        FILTER_PATH.setString((new File(path)).getAbsolutePath());
      }
    }
  }

  /**
   * The default task name.
   */
  private static final String DEFAULT_TASK_NAME = "Background task";

  /**
   * <p>
   * <code>log</code> - The logger.
   * </p>
   */
  protected final Logger log = Logger.getLogger(getClass());

  /**
   * <p>
   * <code>m_Model</code> - The model of the <i>MVP</i> set.
   * </p>
   */
  protected final MType m_Model;

  /**
   * <p>
   * <code>m_View</code> - The view of the <i>MVP</i> set.
   * </p>
   */
  protected final VType m_View;

  /**
   * <p>
   * Constructs a new <code>AbstractPresenter</code>.
   * </p>
   */
  public AbstractPresenter(Callable<MType> p_ModelCallable, Callable<VType> p_ViewCallable)
    throws Exception {
    // The model callable runs before the view callable. Exceptions from either propagate, and a
    // null result from either fails with IllegalArgumentException.
    Preconditions.checkArgument(
      p_ModelCallable != null
    );

    Preconditions.checkArgument(
      p_ViewCallable != null
    );

    m_Model = p_ModelCallable.call();

    Preconditions.checkArgument(
      m_Model != null
    );

    m_View = p_ViewCallable.call();

    Preconditions.checkArgument(
      m_View != null
    );

    // Only IModel models get this presenter registered as a listener; dispose removes it under the
    // same condition.
    if (m_Model instanceof IModel) {
      ((IModel)m_Model).addPropertyChangeListener(this);
    }

    Preconditions.checkState(
      m_View != null,
      "View is null"
    );
    m_View.addPropertyChangeListener(this);

    log.debug(String.format("%s created", this));
  }

  /**
   * <p>
   * <code>beginTask</code> overload.
   * </p>
   * 
   * @param p_Monitor
   *          the monitor (may be null)
   * @param p_Message
   *          the message (may be null)
   * @param p_Work
   *          the work (maybe be negative)
   */
  protected void beginTask(IProgressMonitor p_Monitor, String p_Message, int p_Work) {
    // Stack frame 1 is the method that called this one, so the log shows the caller's file, line
    // and method. Negative work is logged as "unknown".
    StackTraceElement ste = new java.lang.Exception().getStackTrace()[1];
    log.info(
      String.format(
        "(%s:%s) [%s] (%s units) -> %s",
        ste.getFileName(),
        ste.getLineNumber(),
        ste.getMethodName(),
        (p_Work < 0 ? "unknown" : String.valueOf(p_Work)),
        p_Message
      )
    );
    // With a null monitor the task is only logged.
    if (p_Monitor != null) {
      p_Monitor.beginTask(p_Message, p_Work);
    }
  }

  /**
   * <p>
   * <code>beginTask</code> overload.
   * </p>
   * 
   * @param p_Monitor
   *          the monitor (may be null)
   * @param p_Message
   *          the message (may be null)
   * @param p_Work
   *          the work (maybe be negative)
   */
  protected SubMonitor beginTaskSubMonitor(IProgressMonitor p_Monitor, String p_Message, int p_Work) {
    StackTraceElement ste = new java.lang.Exception().getStackTrace()[1];
    log.info(
      String.format(
        "(%s:%s) [%s] (%s units) -> %s",
        ste.getFileName(),
        ste.getLineNumber(),
        ste.getMethodName(),
        (p_Work < 0 ? "unknown" : String.valueOf(p_Work)),
        p_Message
      )
    );

    // SubMonitor.convert accepts a null monitor, so no null check is needed here, unlike
    // beginTask.
    final SubMonitor subMonitor = SubMonitor.convert(p_Monitor, p_Message, p_Work);

    return subMonitor;
  }

  @Override
  public void dispose() {
    // The superclass is disposed first, and then the listeners registered in the constructor are
    // removed.
    super.dispose();
    if (m_Model instanceof IModel) {
      ((IModel)m_Model).removePropertyChangeListener(this);
    }

    Preconditions.checkState(
      m_View != null,
      "View is null"
    );
    m_View.removePropertyChangeListener(this);
  }

  @Override
  public MType getModel() {
    return m_Model;
  }

  @Override
  public VType getView() {
    return m_View;
  }

  @Override
  public abstract void propertyChange(PropertyChangeEvent p_Event);

  /**
   * <p>
   * <code>showErrorDialog</code> overload.
   * <ul>
   * <li>Runs {@link IView#showErrorDialog} in the user interface thread.</li>
   * </ul>
   * </p>
   * 
   * @param p_Message
   *          {@link java.lang.String} The <i>error</i> message.
   */
  protected void showErrorDialog(String p_Message) {
    Preconditions.checkState(
      m_View != null,
      "View is null"
    );
    m_View.runInSyncUIThread(() -> m_View.showErrorDialog(p_Message));
  }

  /**
   * <p>
   * <code>showInfoDialog</code> overload.
   * <ul>
   * <li>Runs {@link IView#showInfoDialog} in the user interface thread.</li>
   * </ul>
   * </p>
   * 
   * @param p_Title
   *          {@link java.lang.String} the title text.
   * @param p_Message
   *          {@link java.lang.String} the message to display.
   */
  protected void showInfoDialog(String p_Title, String p_Message) {
    Preconditions.checkState(
      m_View != null,
      "View is null"
    );
    m_View.runInSyncUIThread(() -> m_View.showInfoDialog(p_Title, p_Message));
  }

  /**
   * <p>
   * <code>subTask</code> overload.
   * </p>
   * 
   * @param p_Monitor
   *          the monitor (may be null)
   * @param p_Message
   *          the message (may be null)
   */
  protected void subTask(IProgressMonitor p_Monitor, String p_Message) {
    StackTraceElement ste = new java.lang.Exception().getStackTrace()[1];
    log.info(
      String.format(
        "(%s:%s) [%s] -> %s",
        ste.getFileName(),
        ste.getLineNumber(),
        ste.getMethodName(),
        p_Message
      )
    );
    if (p_Monitor != null) {
      p_Monitor.subTask(p_Message);
    }
  }

  /**
   * @return the formatted string representation of this object.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("model", m_Model)
      .add("view", m_View)
      .toString();
  }
}
