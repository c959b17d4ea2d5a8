package gov.pelvovio.jem.internal.processor;

import com.google.common.base.MoreObjects;

import gov.pelvovio.jem.internal.util.SchedulingRule;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Class that wraps up common job methods.
 */

public abstract class AbstractProcessor extends Job implements ISchedulingRule, IProcessor {
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    protected final Logger log = Logger.getLogger(this.getClass());
    
    private final String m_PluginID;
    private final ISchedulingRule m_SchedulingRule;


    /**
     * Constructor for AbstractProcessor.
     * 
     * @param p_PluginID
     *            plugin identifier
     * @param p_Name
     *            name of job
     */
    public AbstractProcessor(String p_PluginID, String p_Name) {
        super(p_Name);
        // A null plugin ID falls back to this default, which error statuses then carry.
        m_PluginID = MoreObjects.firstNonNull(p_PluginID, "gov.pelvovio.jem.internal");
        // contains and isConflicting compare only against this rule.
        m_SchedulingRule = SchedulingRule.of(this);
    }

    /**
     * Initialize task with provided monitor
     * 
     * @param p_Monitor
     *            progress monitor
     * @param p_Message
     *            message describing the task
     * @param p_Work
     *            expected number of work units reported by monitor
     */
    protected void beginTask(final IProgressMonitor p_Monitor, final String p_Message, final int p_Work) {
        // The message is logged even when no monitor is given. A null monitor is simply skipped.
        log.info(p_Message);
        if (p_Monitor != null) {
            p_Monitor.beginTask(p_Message, p_Work);
        }
    }

    @Override
    public boolean contains(final ISchedulingRule p_Rule) {
        // Equality only: a rule counts as contained just when it equals this job's scheduling
        // rule.
        return this.getSchedulingRule().equals(p_Rule);
    }

    @Override
    public IStatus executeLogic(IProgressMonitor p_Monitor) {
        // Runs only runLogic; initialize is skipped.
        return this.runLogic(p_Monitor);
    }

    private ISchedulingRule getSchedulingRule() {
        return m_SchedulingRule;
    }

    @Override
    public IStatus init(IProgressMonitor p_Monitor) throws Exception {
        // Runs only initialize; runLogic is not called.
        return this.initialize(p_Monitor);
    }

    /*
     * Initialize logic, always executed first.
     */
    
    /**
     * Initialize.
     * 
     * @param p_Monitor
     *            the monitor
     * @return status of initialization
     * @throws Exception
     *             the exception
     */
    protected abstract IStatus initialize(IProgressMonitor p_Monitor) throws Exception;

    
    @Override
    public boolean isConflicting(final ISchedulingRule p_Rule) {
        return this.getSchedulingRule().equals(p_Rule);
    }

    @Override
    protected IStatus run(final IProgressMonitor p_Monitor) {
        this.beginTask(p_Monitor, "Initializing...", IProgressMonitor.UNKNOWN);

        try {
            // A non-OK status returns here, and runLogic never runs. A thrown exception, including
            // one from a null status, becomes an ERROR status naming the job.
            IStatus initializeStatus = this.initialize(p_Monitor);
            if (!initializeStatus.isOK()) {
                log.warn("Did not initialize successfully: " + initializeStatus, initializeStatus.getException());
                return initializeStatus;
            }
        } catch (Exception e) {
            return new Status(IStatus.ERROR, m_PluginID, String.format("Unable to initialize %s.", this.getName()), e);
        }

        try {
            // Exceptions, including one from a null status, become an ERROR status. Any other
            // status is logged and returned unchanged.
            IStatus runLogicStatus = this.runLogic(p_Monitor);

            if (runLogicStatus.isOK()) {
                log.info("Completed successfully.");
            } else {
                log.error("Did not complete successfully: " + runLogicStatus, runLogicStatus.getException());
            }
            return runLogicStatus;
        } catch (Exception e) {
            return new Status(IStatus.ERROR, m_PluginID, "Error encountered during conversion.", e);
        }
    }
    

    @Override
    public IStatus runBlocking() throws InterruptedException {
        AtomicReference<IStatus> status = new AtomicReference<>();
        AtomicBoolean flag = new AtomicBoolean(false);

        // Attached before schedule, so a run that finishes quickly still sets the flag. Each call
        // adds one more listener.
        this.addJobChangeListener(new JobChangeAdapter(){
            @Override
            public void done(IJobChangeEvent p_Event) {
                status.set(p_Event.getResult());
                flag.set(true);
            }
        });

        this.schedule();

        // Polls every 10 ms with no timeout. Interrupting the waiting thread throws
        // InterruptedException.
        while(!flag.get()) {
            Thread.sleep(10);
        }

        return status.get();
    }

    /*
     * Log calls and progress monitors are initialized, logic to be executed here
     */
    
    /**
     * Logic.
     * 
     * @param p_Monitor
     *            the monitor
     * @return status of completion
     */
    protected abstract IStatus runLogic(IProgressMonitor p_Monitor);
    


    /**
     * Executing a sub task.
     * 
     * @param p_Monitor
     *            progress monitor
     * @param p_Message
     *            message describing task
     */
    protected void subTask(final IProgressMonitor p_Monitor, final String p_Message) {
        // Logged even without a monitor. A null monitor is skipped.
        log.info(p_Message);
        if (p_Monitor != null) {
            p_Monitor.subTask(p_Message);
        }
    }
}
