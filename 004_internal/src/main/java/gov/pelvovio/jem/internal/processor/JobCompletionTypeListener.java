/*
 * Turns the two-way outcome into one callback per severity. Both completedNormal and terminated
 * feed the same handleStatus, so the route the parent chose does not change which callback runs.
 * OK yields completedOk with an empty message and INFO yields completedOk with the status message.
 * CANCEL, WARNING and ERROR map to their own callbacks, and ERROR also passes the status
 * exception.
 */
package gov.pelvovio.jem.internal.processor;

import org.eclipse.core.runtime.IStatus;

public abstract class JobCompletionTypeListener extends JobCompleteListener {

    public abstract void cancelled();

    @Override
    public void completedNormal(final IStatus status) {
        this.handleStatus(status);
    }

    public abstract void completedOk(String p_message);

    public abstract void completedWithError(String p_message, Throwable p_exception);

    public abstract void completedWithWarning(String p_message);

    private void handleStatus(final IStatus status) {
        if (status.matches(IStatus.OK) || status.isOK()) {
            this.completedOk("");

        } else if (status.matches(IStatus.INFO)) {
            this.completedOk(status.getMessage());

        } else if (status.matches(IStatus.CANCEL)) {
            this.cancelled();

        } else if (status.matches(IStatus.WARNING)) {
            this.completedWithWarning(status.getMessage());

        } else if (status.matches(IStatus.ERROR)) {
            this.completedWithError(status.getMessage(), status.getException());
        }
    }

    @Override
    public void terminated(final IStatus status) {
        this.handleStatus(status);
    }

}
