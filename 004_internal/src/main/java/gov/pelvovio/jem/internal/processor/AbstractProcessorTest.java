/*
 * Tests AbstractProcessor through an anonymous subclass whose initialize and runLogic only raise a
 * flag and return OK_STATUS, so each test can tell which of the two phases a call reached.
 * Progress reporting is checked with hand-written IProgressMonitor stubs that record the one
 * message they care about and ignore every other call. The tests sit in the processor's package,
 * which lets them call the protected beginTask, run and subTask directly.
 */
package gov.pelvovio.jem.internal.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.util.SchedulingRule;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AbstractProcessorTest {

    /**
     * Phase flags raised by the stub processor; setUp clears them and builds a new processor
     * before each test.
     */
    private boolean m_Initialize = false;
    private AbstractProcessor m_Processor;
    private boolean m_RunLogic = false;


    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = AbstractProcessor.class;
        Class<?> testingClass = AbstractProcessorTest.class;

        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }


    @Before
    public void setUp() throws Exception {

        m_Initialize = false;
        m_RunLogic = false;

        // The plugin ID and name are non-null, so the constructor's fallback plugin ID is not used
        // here.
        m_Processor = new AbstractProcessor("plugin", "name") {

            @Override
            protected IStatus initialize(IProgressMonitor p_Monitor) throws Exception {
                m_Initialize = true;
                return Status.OK_STATUS;
            }

            @Override
            protected IStatus runLogic(IProgressMonitor p_Monitor) {
                m_RunLogic = true;
                return Status.OK_STATUS;
            }
            
        };

    }

    @Test
    public void testBeginTask() {

        final AtomicReference<String> beginTask = new AtomicReference<>(null);

        // Only beginTask records its name argument, and the other monitor methods do nothing.
        IProgressMonitor monitor = new IProgressMonitor() {

            @Override
            public void beginTask(String p_name, int p_totalWork) {
                beginTask.set(p_name);
            }

            @Override
            public void done() {
                //do nothing
            }

            @Override
            public void internalWorked(double p_work) {
                //do nothing
            }

            @Override
            public boolean isCanceled() {
                //do nothing
                return false;
            }

            @Override
            public void setCanceled(boolean p_value) {
                //do nothing
            }

            @Override
            public void setTaskName(String p_name) {
                //do nothing
            }

            @Override
            public void subTask(String p_name) {
                //do nothing
            }

            @Override
            public void worked(int p_work) {
                //do nothing
            }
        };

        String message = "Message";
        m_Processor.beginTask(monitor, message, 1);
        // beginTask forwards the message unchanged to a non-null monitor.
        assertEquals(message, beginTask.get());
    }

    @Test
    public void testContains() {
        // contains compares the argument with the processor's own rule, SchedulingRule.of(this),
        // using equals, so a rule wrapping a new Object is expected not to match.
        assertFalse(m_Processor.contains(SchedulingRule.of(new Object())));
    }

    @Test
    public void testExecuteLogic() {

        assertFalse(m_Initialize);
        assertFalse(m_RunLogic);

        // executeLogic delegates straight to runLogic, so initialize must stay unrun.
        m_Processor.executeLogic(null);

        assertFalse(m_Initialize);
        assertTrue(m_RunLogic);
    }

    @Test
    public void testInit() throws Exception {
        assertFalse(m_Initialize);
        assertFalse(m_RunLogic);

        // init delegates to initialize alone, so runLogic must not run.
        m_Processor.init(null);

        assertTrue(m_Initialize);
        assertFalse(m_RunLogic);
    }

    @Test
    public void testIsConflicting() {
        // isConflicting uses the same equality test as contains, so the same unrelated rule must
        // not conflict.
        assertFalse(m_Processor.isConflicting(SchedulingRule.of(new Object())));
    }

    @Test
    public void testRun() {

        assertFalse(m_Initialize);
        assertFalse(m_RunLogic);

        // Calls run directly on this thread with a null monitor. beginTask skips the monitor,
        // initialize returns OK, and so run goes on to runLogic.
        m_Processor.run(null);

        assertTrue(m_Initialize);
        assertTrue(m_RunLogic);
    }

    @Test
    public void testRunBlocking() throws InterruptedException {
        assertFalse(m_Initialize);
        assertFalse(m_RunLogic);

        // runBlocking schedules the job, waits for its done event by polling every 10 ms, and
        // returns the result, which here is runLogic's OK status.
        assertTrue(m_Processor.runBlocking().isOK());

        assertTrue(m_Initialize);
        assertTrue(m_RunLogic);
    }

    @Test public void testSubTask() {

        final AtomicReference<String> subTask = new AtomicReference<>(null);

        // Mirrors the stub above, but here only subTask records its argument.
        IProgressMonitor monitor = new IProgressMonitor() {

            @Override
            public void beginTask(String p_name, int p_totalWork) {
                //do nothing
            }

            @Override
            public void done() {
                //do nothing
            }

            @Override
            public void internalWorked(double p_work) {
                //do nothing
            }

            @Override
            public boolean isCanceled() {
                //do nothing
                return false;
            }

            @Override
            public void setCanceled(boolean p_value) {
                //do nothing
            }

            @Override
            public void setTaskName(String p_name) {
                //do nothing
            }

            @Override
            public void subTask(String p_name) {
                subTask.set(p_name);
            }

            @Override
            public void worked(int p_work) {
                //do nothing
            }
        };

        String message = "Message";
        m_Processor.subTask(monitor, message);
        assertEquals(message, subTask.get());
    }

}
