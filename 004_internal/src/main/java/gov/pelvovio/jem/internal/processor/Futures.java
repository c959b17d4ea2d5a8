package gov.pelvovio.jem.internal.processor;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A utility class containing helpful methods for processing Futures.
 */
public final class Futures {

    private static final Logger log = Logger.getLogger(Futures.class);

    /**
     * Function for cleanly waiting for remaining tasks to complete. All tasks will ultimately be
     * processed, or an Exception occurs.
     * 
     * <p>
     * No actions will be executed on any future.
     * 
     * @param p_Tasks
     *            remaining tasks
     * @return status of remaining tasks
     */
    public static IStatus waitFor(final Collection<Future<IStatus>> p_Tasks) {
        // Uses a no-op consumer. The same waiting and clearing rules apply.
        return Futures.waitFor(p_Tasks, x -> {
            // do nothing
        });
    }

    /**
     * Function for cleanly waiting for remaining tasks to complete. All tasks will ultimately be
     * processed, or an Exception occurs.
     * 
     * @param p_Tasks
     *            remaining tasks
     * @param p_EachItem
     *            action to perform on each item before processing
     * @return status of remaining tasks
     */
    public static IStatus waitFor(final Collection<Future<IStatus>> p_Tasks, final Consumer<IStatus> p_EachItem) {

        try {
            // Futures are waited for one at a time, in iteration order. The first non-OK status is
            // returned, and later tasks are not waited for. An empty collection yields OK.
            for (final Future<IStatus> task : p_Tasks) {
                try {
                    final IStatus status = task.get();

                    // The consumer sees every status that is read, including a failing one, before
                    // the check.
                    p_EachItem.accept(status);

                    if (!status.isOK()) {
                        return status;
                    }

                } catch (final InterruptedException e) {
                    // Both interruption and a task's own exception end the wait with an ERROR
                    // status. A cancelled future throws CancellationException, which is not caught
                    // here.
                    String message = String.format("Unable to wait for remaining jobs.");
                    log.error(message, e);

                    return new Status(IStatus.ERROR,
                            "gov.pelvovio.jem.internal",
                            message,
                            e);

                } catch (final ExecutionException e) {
                    String message = String.format("Unable to execute. %s", e.getMessage());
                    log.error(message, e);

                    return new Status(IStatus.ERROR,
                            "gov.pelvovio.jem.internal",
                            message,
                            e);
                }

            }

        } finally {
            // Runs on every exit, including an early return, so the caller's collection is always
            // emptied. The collection must therefore support clear.
            p_Tasks.clear();
        }

        return Status.OK_STATUS;
    }


    /**
     * Instantiates a new futures.
     */
    private Futures() {}

}
