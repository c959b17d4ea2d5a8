/*
 * Unit tests for JobCompletionTypeListener that drive the whole path: done, then the parent's
 * OK/INFO split, then handleStatus, then one of the four severity callbacks. An anonymous subclass
 * records each callback as a boolean flag. Every test checks that all four flags start false,
 * calls done with an event from eventWithStatus, and asserts that exactly the expected flag became
 * true. The tests named after completedNormal and terminated reach the same callbacks through the
 * parent's two routes.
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

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobCompletionTypeListenerTest {

    /**
     * Builds a minimal event whose only meaningful member is getResult: a new Status with the
     * given severity, a fixed plug-in id and an empty message. The callbacks therefore receive an
     * empty message and a null exception. getResult creates a new Status on each call, which has
     * no effect here because done reads it once.
     */
    private static IJobChangeEvent eventWithStatus(final int p_Status) {
        return new IJobChangeEvent() {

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
                return new Status(p_Status, "...", "");
            }
        };
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Runs once before any test; a failure in AllTests.assertHasRequiredMethods fails every
        // test in this class.
        AllTests.assertHasRequiredMethods(JobCompletionTypeListener.class, JobCompletionTypeListenerTest.class);
    }

    /**
     * Each flag is raised by exactly one callback of the anonymous listener and is not lowered
     * again during a test.
     */
    private boolean m_Cancelled;

    private boolean m_Error;

    private JobCompletionTypeListener m_Listener;

    private boolean m_Ok;

    private boolean m_Warning;

    @Before
    public void setUp() throws Exception {
        // Clears all four flags and builds a fresh listener before each test, so the initial
        // all-false assertions in every test hold.
        m_Warning = m_Error = m_Ok = m_Cancelled = false;
        // The callbacks ignore their message and exception arguments and only record that they
        // ran, so these tests check routing, not the text passed along.
        m_Listener = new JobCompletionTypeListener() {

            @Override
            public void cancelled() {
                m_Cancelled = true;
            }

            @Override
            public void completedOk(final String p_message) {
                m_Ok = true;
            }

            @Override
            public void completedWithError(final String p_message, final Throwable p_exception) {
                m_Error = true;
            }

            @Override
            public void completedWithWarning(final String p_message) {
                m_Warning = true;
            }
        };
    }

    @Test
    public void testCancelled() {
        // Precondition: nothing has been recorded before done is called.
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // Trace for CANCEL (8): isOK is false and matches(INFO) computes 8 & 1 = 0, so the parent
        // calls terminated. handleStatus then fails the OK and INFO checks, matches CANCEL and
        // calls cancelled.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.CANCEL));

        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testCompletedNormal() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // OK (0) passes isOK, so the parent calls completedNormal, and handleStatus answers with
        // completedOk and an empty message.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.OK));

        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testCompletedNormal2() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // INFO (1) fails isOK, but matches(INFO) gives 1 & 1 = 1, so it also counts as normal.
        // handleStatus then sends completedOk with the status message, which is empty here.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.INFO));

        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testCompletedOk() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // Same input as testCompletedNormal, checked from the side of the completedOk callback.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.OK));

        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testCompletedWithError() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // ERROR (4) matches neither OK nor INFO and reaches terminated. It then fails the OK,
        // INFO, CANCEL and WARNING checks and ends in completedWithError.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.ERROR));

        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testCompletedWithWarning() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // WARNING (2) reaches terminated and then completedWithWarning, never completedOk, since
        // matches(INFO) computes 2 & 1 = 0.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.WARNING));

        // The other three flags staying false shows that handleStatus's else-if chain stops at the
        // first matching severity.
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testTerminated() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // Takes the terminated route with ERROR. The outcome equals testCompletedWithError because
        // terminated and completedNormal both delegate to handleStatus.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.ERROR));

        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testTerminated2() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // Terminated route with WARNING, ending in completedWithWarning.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.WARNING));

        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));
    }

    @Test
    public void testTerminated3() {
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));

        // Terminated route with CANCEL, ending in cancelled rather than completedWithError, since
        // CANCEL is checked before ERROR and 8 & 4 = 0.
        m_Listener.done(JobCompletionTypeListenerTest.eventWithStatus(IStatus.CANCEL));

        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(m_Cancelled));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Warning));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Error));
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(m_Ok));
    }

}
