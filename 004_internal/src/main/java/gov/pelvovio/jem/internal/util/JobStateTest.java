/*
 * Checks that each JobState constant round-trips through its value and that of() maps a real Job's
 * states. The job is NONE before scheduling, SLEEPING while delayed, and NONE again after cancel
 * and join. An unused value must be rejected.
 */
package gov.pelvovio.jem.internal.util;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobStateTest
{
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		AllTests.assertHasRequiredMethods(JobState.class, JobStateTest.class);
	}

	@Test
	public void testGetValue()
	{
		// Each constant must round-trip through its value.
		Arrays.asList(JobState.values()).forEach(s -> Assert.assertEquals(s, JobState.of(s.getValue())));
	}

	@Test
	public void testOf() throws InterruptedException
	{
		Job job = new Job("JobStateTest")
		{
			@Override
			protected IStatus run(IProgressMonitor p_Monitor)
			{
				return Status.OK_STATUS;
			}
		};
		Assert.assertEquals(JobState.NONE, JobState.of(job.getState()));
		// The 60-second delay keeps the job asleep long enough for the next check to see SLEEPING.
		job.schedule(60000);
		Assert.assertEquals(JobState.SLEEPING, JobState.of(job.getState()));
		job.cancel();
		// join() waits for the cancelled job to leave the job manager, so the state read next is
		// NONE and not a passing state.
		job.join();
		Assert.assertEquals(JobState.NONE, JobState.of(job.getState()));

		try
		{
			JobState.of(3);
			Assert.fail("3 is no job state.");
		}
		catch(IllegalArgumentException e)
		{
			// expected
		}
	}
}
