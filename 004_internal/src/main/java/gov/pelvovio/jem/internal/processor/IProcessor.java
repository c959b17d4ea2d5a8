package gov.pelvovio.jem.internal.processor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * The IProcessor interface defines a Java interface for processing. The interface provides method to initialize and
 * launch the processing as well as execute the processing logic.
 *
 */
public interface IProcessor {

    /**
     * Runs the job, blocks until the job is completed, and then returns.
     *
     * @param p_Job
     *            job to run
     * @return completed status from running p_Job .
     * @throws InterruptedException
     */
    static IStatus runBlocking(final Job p_Job) throws InterruptedException {
        // Both holders are written by the job thread in done() and read by the calling thread, so
        // they must be thread-safe; the atomics give the visibility a plain field would not.
        final AtomicReference<IStatus> status = new AtomicReference<IStatus>();
        final AtomicBoolean flag = new AtomicBoolean(false);

        // The listener must be added before schedule(); otherwise a short job could finish before
        // the listener exists, done() would never set the flag, and the loop below would never
        // exit.
        p_Job.addJobChangeListener(new JobChangeAdapter() {

            @Override
            public void done(final IJobChangeEvent p_Event) {
                // The result is stored before the flag is set, so a reader that sees the flag as
                // true always finds the result already in place.
                status.set(p_Event.getResult());
                flag.set(true);
            }
        });

        p_Job.schedule();

        // TODO Determine if infinite loop can be avoided without using Thread.sleep.
        while (!flag.get()) {
            // The caller waits in 10 ms steps, so it returns up to about 10 ms after the job ends;
            // an interrupt during the sleep ends the wait with InterruptedException, while the job
            // itself keeps running.
            Thread.sleep(10);
        }

        return status.get();
    }

    /**
     * Executes logic for the IProcessor implementation.
     *
     * @param p_Monitor
     *            indicates whether the operation has been cancelled.
     * @return The result of the operation. OK will be returned unless the job is cancelled or an error occurs.
     */
    default IStatus executeLogic(final IProgressMonitor p_Monitor) {
        // The default does no work and reports success, so an implementation that overrides only
        // init() still completes as OK.
        return Status.OK_STATUS;
    }

    /**
     * Initialize the IProcessor implementation.
     *
     * @param p_Monitor
     *            The monitor for the IProcessor implementation.
     * @return The status after initializing the IProcessor implementation.
     * @throws Exception
     *             An exception that was encountered.
     */
    default IStatus init(final IProgressMonitor p_Monitor) throws Exception {
        return Status.OK_STATUS;
    }

    /**
     * Initializes and runs the IProcessor implementation and blocks until the IProcessor implementation has completed.
     * If an exception is encountered in the intialization or during the running of the IProcessor implementation logic,
     * then an error status is returned.
     *
     * @return {@link Status#OK_STATUS} or error status for the IProcessor implementation.
     */
    default IStatus runBlocking() throws InterruptedException {
        // A NullProgressMonitor is never cancelled, so init() and executeLogic() run to the end
        // unless they stop on their own.
        final NullProgressMonitor monitor = new NullProgressMonitor();
        // The class's canonical name serves as the plugin id on the error statuses below; for an
        // anonymous class it is null.
        final String pluginID = this.getClass().getCanonicalName();
        final Logger log = Logger.getLogger(IProcessor.class);

        try {
            final IStatus status = this.init(monitor);
            if (!status.isOK()) {
                log.warn("Did not initialize successfully: " + status, status.getException());
                // A non-OK status from init() is returned as it is, and executeLogic() is never
                // called.
                return status;
            }
        } catch (final Exception e) {
            // Exceptions thrown by init() become an ERROR status, so only InterruptedException can
            // leave this method as an exception.
            return new Status(IStatus.ERROR, pluginID, String.format("Unable to initialize %s.", this), e);
        }

        try {
            final IStatus status = this.executeLogic(monitor);
            if (status.isOK()) {
                log.info("Completed successfully.");
            } else {
                log.error("Did not complete successfully: " + status, status.getException());
            }

            return status;

        } catch (final Exception e) {
            // A RuntimeException thrown by executeLogic() is returned as an ERROR status and is
            // not logged here, unlike a non-OK status that is returned normally.
            return new Status(IStatus.ERROR, pluginID, "Error encountered during conversion.", e);
        }
    }
}
