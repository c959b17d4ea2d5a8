/*
 * Unit tests for JobCompleteListener built on an anonymous subclass whose two outcome methods only
 * raise flags. The done tests pass hand-built events with a fixed result and check which single
 * flag was raised. The remaining tests call the ignored lifecycle callbacks with a null event and
 * pass as long as nothing is thrown.
 */
package gov.pelvovio.jem.internal.processor;

import gov.pelvovio.jem.internal.AllTests;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in name order, but setUp clears both flags before each one, so no test depends on
 * another's outcome.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobCompleteListenerTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Runs once before any test; if AllTests.assertHasRequiredMethods fails here, JUnit fails
        // every test in the class.
        AllTests.assertHasRequiredMethods(JobCompleteListener.class, JobCompleteListenerTest.class);
    }

    /**
     * Set only by the anonymous listener's outcome methods, and reset to false before each test.
     */
    private boolean m_Completed, m_Terminated;

    private JobCompleteListener m_Listener;

    @Before
    public void setUp() throws Exception {
        m_Completed = false;
        m_Terminated = false;
        m_Listener = new JobCompleteListener() {

            @Override
            public void completedNormal(final IStatus p_Status) {
                m_Completed = true;
            }

            @Override
            public void terminated(final IStatus p_Status) {
                m_Terminated = true;
            }
        };

    }

    @Test
    public void testAboutToRun() {
        // A null event works here because aboutToRun never reads its argument.
        m_Listener.aboutToRun(null);
    }

    @Test
    public void testAwake() {
        m_Listener.awake(null);
    }

    @Test
    public void testDone() {
        // The flags are checked before the call, so a raised flag can only come from this done
        // call.
        Assert.assertFalse(m_Completed);
        Assert.assertFalse(m_Terminated);
        m_Listener.done(new IJobChangeEvent() {

            // Only getResult matters, since done reads nothing else from the event; the other
            // members return fixed defaults.
            public long getDelay() {
                return 0;
            }

            public Job getJob() {
                return null;
            }

            public IStatus getJobGroupResult() {
                return null;
            }

            @Override
            public IStatus getResult() {
                return Status.OK_STATUS;
            }
        });
        // OK_STATUS satisfies isOK, so done routes it to completedNormal and never to terminated.
        Assert.assertTrue(m_Completed);
        Assert.assertFalse(m_Terminated);
    }

    @Test
    public void testDone2() {
        Assert.assertFalse(m_Completed);
        Assert.assertFalse(m_Terminated);
        m_Listener.done(new IJobChangeEvent() {

            public long getDelay() {
                return 0;
            }

            public Job getJob() {
                return null;
            }

            public IStatus getJobGroupResult() {
                return null;
            }

            @Override
            public IStatus getResult() {
                return Status.CANCEL_STATUS;
            }
        });
        // CANCEL_STATUS is neither OK nor INFO, so it counts as abnormal and reaches terminated.
        Assert.assertFalse(m_Completed);
        Assert.assertTrue(m_Terminated);
    }

    @Test
    public void testDone3() {
        Assert.assertFalse(m_Completed);
        Assert.assertFalse(m_Terminated);
        m_Listener.done(new IJobChangeEvent() {

            public long getDelay() {
                return 0;
            }

            public Job getJob() {
                return null;
            }

            public IStatus getJobGroupResult() {
                return null;
            }

            @Override
            public IStatus getResult() {
                // A WARNING result also goes to terminated, because only OK and INFO count as
                // normal.
                return new Status(IStatus.WARNING, "...", "");
            }
        });
        Assert.assertFalse(m_Completed);
        Assert.assertTrue(m_Terminated);
    }

    @Test
    public void testDone4() {
        Assert.assertFalse(m_Completed);
        Assert.assertFalse(m_Terminated);
        m_Listener.done(new IJobChangeEvent() {

            public long getDelay() {
                return 0;
            }

            public Job getJob() {
                return null;
            }

            public IStatus getJobGroupResult() {
                return null;
            }

            @Override
            public IStatus getResult() {
                // ERROR completes the set of non-normal severities checked against terminated.
                return new Status(IStatus.ERROR, "...", "");
            }
        });
        Assert.assertFalse(m_Completed);
        Assert.assertTrue(m_Terminated);
    }

    @Test
    public void testRunning() {
        m_Listener.running(null);
    }

    @Test
    public void testScheduled() {
        m_Listener.scheduled(null);
    }

    @Test
    public void testSleeping() {
        m_Listener.sleeping(null);
    }

}
