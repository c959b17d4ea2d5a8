/*
 * Lets a subclass handle only the end of an Eclipse job. Every other lifecycle callback does
 * nothing, and done sends the job's result status to one of two abstract callbacks.
 */
package gov.pelvovio.jem.dataconverter.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

public abstract class JobCompleteListener implements IJobChangeListener {
	public JobCompleteListener() {
	}

	@Override
	public void aboutToRun(IJobChangeEvent event) {
	}

	@Override
	public void awake(IJobChangeEvent event) {
	}

	public abstract void completedNormal(IStatus status);

	@Override
	public void done(IJobChangeEvent event) {
		IStatus result = event.getResult();
		// isOK is true only for OK severity, so an INFO result still counts as normal completion;
		// WARNING, ERROR and CANCEL results go to terminated.
		if (!result.isOK() && !result.matches(IStatus.INFO)) {
			terminated(result);
		} else {
			completedNormal(result);
		}
	}

	@Override
	public void running(IJobChangeEvent event) {
	}

	@Override
	public void scheduled(IJobChangeEvent event) {
	}

	@Override
	public void sleeping(IJobChangeEvent event) {
	}

	public abstract void terminated(IStatus status);
}
