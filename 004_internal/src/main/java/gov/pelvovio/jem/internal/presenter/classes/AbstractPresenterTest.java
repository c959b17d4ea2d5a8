/*
 * Exercises AbstractPresenter through an anonymous subclass whose overrides call the base method
 * and then raise a flag, so each test can check that the base code accepted the arguments and that
 * the call reached the override. setUp builds a fresh presenter from EmptyModel and EmptyView
 * factories before every test. The static job helpers are checked by scheduling real Eclipse jobs
 * and waiting for them on the test thread. The last filter path is static state shared by the
 * getter and setter tests, and name-ascending order keeps their sequence fixed.
 */
package gov.pelvovio.jem.internal.presenter.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.view.classes.AbstractView;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AbstractPresenterTest {


    /**
     * JUnit 4 makes a new test instance for each test, so every flag starts false at the start of
     * each test.
     */
    private boolean m_BeginTask = false;
    private boolean m_BeginTaskSubMonitor = false;
    private boolean m_Dispose = false;
    /**
     * Recreated by setUp before each test, and typed on the two empty stubs so getModel and
     * getView can be checked with instanceof.
     */
    private AbstractPresenter<EmptyModel, EmptyView> m_Presenter = null;
    private boolean m_PropertyChange = false;
    private boolean m_SubTask = false;


    /**
     * Minimal model stub whose validateModel returns without throwing, whatever the state.
     */
    private static class EmptyModel extends AbstractModel {
        @Override
        public void validateModel() throws Exception {}
    }


    private static class EmptyView extends AbstractView implements IView {

        /**
         * Returns this same instance, so no separate view object is built.
         */
        @Override
        public IView createView() { return this; }
    }


    /**
     * Schedules the job, blocks the calling thread until the job reports done, then returns the
     * job's result status. The listener is added before schedule so a job that finishes quickly
     * cannot complete unseen. The atomic holders carry the result and the done flag from the job
     * thread to this one, and they also meet the rule that inner classes may only capture
     * effectively final locals.
     */
    private static IStatus runCLIBlockingJob(Job p_Job) throws InterruptedException {
        AtomicReference<IStatus> result = new AtomicReference<>();
        AtomicBoolean flag = new AtomicBoolean(false);

        p_Job.addJobChangeListener(new JobChangeAdapter(){
            public void done(IJobChangeEvent p_Event) {
                result.set(p_Event.getResult());
                flag.set(true);
            }
        });

        p_Job.schedule();

        // Polls every 100 ms until the done callback has set the flag, so the result is read only
        // after the job has finished.
        while(!flag.get()) { Thread.sleep(100); }

        return result.get();
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // Passes the class under test and this test class to AllTests.assertHasRequiredMethods
        // once, before any test in the class runs.
        Class<?> classToTest  = AbstractPresenter.class;
        Class<?> testingClass = AbstractPresenterTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_PropertyChange = false;
        m_BeginTask = false;
        m_BeginTaskSubMonitor = false;
        m_SubTask = false;

        // The two lambdas are the factories the presenter gets its model and view from, and
        // testGetModel and testGetView check the resulting types.
        m_Presenter = new AbstractPresenter<EmptyModel, EmptyView>(() -> new EmptyModel(),
                () -> new EmptyView()) {
            @Override protected void beginTask(IProgressMonitor p_Monitor, String p_Message, int p_Work) {
                super.beginTask(p_Monitor, p_Message, p_Work);
                m_BeginTask = true;
            }

            @Override protected SubMonitor beginTaskSubMonitor(IProgressMonitor p_Monitor, String p_Message, int p_Work) {
                SubMonitor beginTaskSubMonitor = super.beginTaskSubMonitor(p_Monitor, p_Message, p_Work);
                m_BeginTaskSubMonitor = true;
                return beginTaskSubMonitor;
            }

            @Override public void dispose() {
                super.dispose();
                m_Dispose = true;
            }

            // Unlike the other overrides, this one does not call super, so testPropertyChange only
            // proves that the call reaches the override.
            @Override public void propertyChange(PropertyChangeEvent p_Event) { m_PropertyChange = true; }

            @Override protected void subTask(IProgressMonitor p_Monitor, String p_Message) {
                super.subTask(p_Monitor, p_Message);
                m_SubTask = true;
            }
        };
    }

    @Test
    public void testBeginTask() {
        assertFalse(m_BeginTask);
        // Passes a null monitor, a null message and zero work, so the test passes only if the base
        // beginTask accepts these without throwing.
        m_Presenter.beginTask(null, null, 0);
        assertTrue(m_BeginTask);
    }

    @Test
    public void testBeginTaskSubMonitor() {
        assertFalse(m_BeginTaskSubMonitor);
        SubMonitor subMonitor = m_Presenter.beginTaskSubMonitor(null, null, 0);
        assertNotNull(subMonitor);
        assertTrue(m_BeginTaskSubMonitor);
    }

    @Test
    public void testDisplayHelp() {
    }

    @Test
    public void testDispose() {
        assertFalse(m_Dispose);
        m_Presenter.dispose();
        assertTrue(m_Dispose);
        // After dispose, the presenter must report no registered property-change listeners.
        assertEquals(0, m_Presenter.getPropertyChangeListeners().length);
    }

    @Test
    public void testGetJobFunction() throws InterruptedException {
        Job job = AbstractPresenter.getJob((IProgressMonitor p_Monitor) -> { return Status.OK_STATUS; });
        assertNotNull(job);
        // When given only a function, getJob names the job "Background task".
        assertEquals("Background task", job.getName());
        assertTrue(runCLIBlockingJob(job).isOK());
    }

    @Test
    public void testGetJobFunctionStringObject() throws InterruptedException {
        String name = "Name";
        // The job name comes from the second argument, while the family argument is not checked
        // here.
        Job job = AbstractPresenter.getJob((IProgressMonitor p_Monitor) -> { return Status.OK_STATUS; }, "Name", "Family");
        assertNotNull(job);
        assertEquals("Name", job.getName());
        assertTrue(runCLIBlockingJob(job).isOK());
    }

    @Test
    public void testGetLastFilterPath() {
        AbstractPresenter.setLastFilterPath(".");
        // Setting "." reads back as its absolute path, so getLastFilterPath is expected to return
        // the path resolved against the working directory.
        assertEquals(new File(".").getAbsolutePath(), AbstractPresenter.getLastFilterPath());
    }

    @Test
    public void testGetModel() {
        IModel model = m_Presenter.getModel();
        assertNotNull(model);
        assertTrue(model instanceof EmptyModel);
    }

    @Test
    public void testGetRunnableWithProgress() {
        IRunnableWithProgress runnableWithProgress = AbstractPresenter.getRunnableWithProgress((IProgressMonitor p_Monitor) -> {
            //do nothing
        });

        assertNotNull(runnableWithProgress);
    }

    @Test
    public void testGetView() {
        IView view = m_Presenter.getView();
        assertNotNull(view);
        assertTrue(view instanceof EmptyView);
    }

    @Test
    public void testPropertyChange() {
        assertFalse(m_PropertyChange);
        m_Presenter.propertyChange(null);
        assertTrue(m_PropertyChange);
    }

    @Test
    public void testRunJobFunction() throws InterruptedException {
        AtomicBoolean flag = new AtomicBoolean(false);
        // The test does not rely on runJob waiting for the job; it spins on the flag that the job
        // body sets, sleeping 1 ms per check.
        AbstractPresenter.runJob((IProgressMonitor p_Monitor) -> {
            flag.set(true);
            return Status.OK_STATUS;
        });

        int count = 0;

        while(!flag.get()) {
            Thread.sleep(1);
        }

        assertTrue(flag.get());
    }

    @Test
    public void testRunJobStringFunctionIJobChangeListenerArray() throws InterruptedException {
        AtomicBoolean listenerflag = new AtomicBoolean(false);
        // Handed to runJob, this listener's done callback sets listenerflag, which shows that
        // runJob attached the listener to the job it scheduled.
        IJobChangeListener listener = new JobChangeAdapter(){
            @Override
            public void done(IJobChangeEvent p_event) {
                super.done(p_event);
                listenerflag.set(true);
            }
        };

        AtomicBoolean flag = new AtomicBoolean(false);
        AbstractPresenter.runJob("Name",
                (IProgressMonitor p_Monitor) -> {
                    flag.set(true);
                    return Status.OK_STATUS;
                }
                ,
                new IJobChangeListener[]{
                        listener
                }
        );

        int count = 0;

        // wait until both the job body and the listener have run
        while(!flag.get() || !listenerflag.get()) {
            Thread.sleep(1);
        }

        assertTrue(flag.get());
        assertTrue(listenerflag.get());
    }

    @Test
    public void testSetLastFilterPath() {
        AbstractPresenter.setLastFilterPath(".");
        assertEquals(new File(".").getAbsolutePath(), AbstractPresenter.getLastFilterPath());
    }

    @Test
    public void testShowErrorDialog() {
    }

    @Test
    public void testShowInfoDialog() {
    }

    @Test
    public void testSubTask() {
        assertFalse(m_SubTask);
        m_Presenter.subTask(null, null);
        assertTrue(m_SubTask);
    }
}
