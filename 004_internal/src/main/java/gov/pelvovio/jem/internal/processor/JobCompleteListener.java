/*
 * Splits a finished job into two outcomes: done reads the job's result and passes it to
 * completedNormal when it is OK or informational, and to terminated for any other severity. The
 * other lifecycle notifications are accepted and ignored, so subclasses implement only the two
 * outcome methods.
 */
package gov.pelvovio.jem.internal.processor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

public abstract class JobCompleteListener implements IJobChangeListener {

    @Override
    public void aboutToRun(final IJobChangeEvent event) {
        // Nothing at this time.
    }

    @Override
    public void awake(final IJobChangeEvent event) {
        // Nothing at this time.
    }

    public abstract void completedNormal(IStatus status);

    @Override
    public void done(final IJobChangeEvent p_Event) {
        this.setEvent(p_Event);
        final IStatus result = p_Event.getResult();
        // The result must not be null, since isOK is called on it. Only OK and INFO count as
        // normal; CANCEL, WARNING and ERROR all go to terminated.
        if (result.isOK() || result.matches(IStatus.INFO)) {
            this.completedNormal(result);

        } else {
            this.terminated(result);
        }
    }

    @Override
    public void running(final IJobChangeEvent event) {
        // Nothing at this time.
    }

    @Override
    public void scheduled(final IJobChangeEvent event) {
        // Nothing at this time.
    }

    private void setEvent(final IJobChangeEvent p_Event) {
        // Nothing at this time.
    }

    @Override
    public void sleeping(final IJobChangeEvent event) {
        // Nothing at this time.
    }

    public abstract void terminated(IStatus status);

}
