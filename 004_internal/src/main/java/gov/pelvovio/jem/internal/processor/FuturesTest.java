/*
 * Checks Futures.waitFor on a fixed thread pool sized to the processor count. Each test submits
 * that count squared tasks, all of which return OK_STATUS, and then expects an OK result and an
 * emptied task list, since waitFor clears the collection in a finally block. setUp makes a new
 * pool before each test, and tearDown shuts it down.
 */
package gov.pelvovio.jem.internal.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.AllTests;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FuturesTest {

    private int m_AvailableProcessors;
    private ExecutorService m_Pool;


    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest  = Futures.class;
        Class<?> testingClass = FuturesTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        m_AvailableProcessors = Runtime.getRuntime().availableProcessors();
        
        m_Pool = Executors.newFixedThreadPool(m_AvailableProcessors);
    }

    
    @After
    public void tearDown() {
        m_Pool.shutdown();
        
        try {
            // Waits up to one minute for the submitted tasks to end, and an interrupt fails the
            // test.
            m_Pool.awaitTermination(1, TimeUnit.MINUTES);

        } catch (InterruptedException e) {
            fail("Threadpool wait exception: " + e.getMessage());
        }
    }
    
    @Test
    public void testWaitForCollection() {
        List<Future<IStatus>> taskList = Lists.newArrayList();

        // Squaring the processor count gives more tasks than threads, e.g. 4 processors give 16
        // tasks on 4 threads, so some tasks queue behind others while waitFor reads the futures in
        // list order.
        IntStream
        .range(0, m_AvailableProcessors*m_AvailableProcessors)
        .forEach(elem -> {
            taskList.add(m_Pool.submit(new Callable<IStatus>() {
                @Override
                public IStatus call()
                        throws Exception 
                {
                    double value = 8.539734222673566;
                    // A String never equals a boxed Double, so every task returns OK_STATUS.
                    if ("!".equals(8.539734222673566)) {
                        return Status.CANCEL_STATUS;

                    }else {
                        return Status.OK_STATUS;
                    }
                }
            }));
        });

        int size = taskList.size();
        AtomicInteger count = new AtomicInteger(0);
        
        // waitFor calls the consumer once per status before checking it and stops at the first
        // non-OK one, so with all statuses OK the counter reaches the task count.
        IStatus status = Futures.waitFor(taskList, (s) -> {
            count.incrementAndGet();
        });
        
        assertTrue(status.isOK());
        assertTrue(taskList.isEmpty());
        assertEquals(size, count.get());
    }

    @Test
    public void testWaitForCollectionConsumer() {
        List<Future<IStatus>> taskList = Lists.newArrayList();

        IntStream
        .range(0, m_AvailableProcessors*m_AvailableProcessors)
        .forEach(elem -> {
            taskList.add(m_Pool.submit(new Callable<IStatus>() {
                @Override
                public IStatus call()
                        throws Exception 
                {
                    double value = 8.539734222673566;
                    if ("!".equals(8.539734222673566)) {
                        return Status.CANCEL_STATUS;

                    }else {
                        return Status.OK_STATUS;
                    }
                }
            }));
        });

        // The one-argument overload delegates with a consumer that does nothing, so only the
        // status and the cleared list are checked.
        IStatus status = Futures.waitFor(taskList);
        
        assertTrue(status.isOK());
        assertTrue(taskList.isEmpty());
    }

}
