/*
 * Checks Logging by capturing log4j output. An appender is added to the root logger before each
 * test and removed after it, and it collects each rendered message in a list. Tests count and
 * match that text, while a Mockito monitor records the calls passed on to it. Tests run in name
 * order.
 */
package gov.pelvovio.jem.internal.util;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.AllTests;

import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mockito.Mockito;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoggingTest
{
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		AllTests.assertHasRequiredMethods(Logging.class, LoggingTest.class);
	}

	private final List<String> m_Messages = Lists.newArrayList();

	/**
	 * Needs no layout because it keeps only getRenderedMessage(), the formatted message text
	 * without level or timestamp.
	 */
	private final AppenderSkeleton m_Appender = new AppenderSkeleton()
	{
		@Override
		protected void append(LoggingEvent p_Event)
		{
			m_Messages.add(p_Event.getRenderedMessage());
		}

		@Override
		public void close()
		{
		}

		@Override
		public boolean requiresLayout()
		{
			return false;
		}
	};

	@Before
	public void setUp()
	{
		Logger.getRootLogger().addAppender(m_Appender);
	}

	@After
	public void tearDown()
	{
		// The root logger is shared, so the appender is removed here to stop it collecting
		// messages from later tests in the same JVM.
		Logger.getRootLogger().removeAppender(m_Appender);
	}

	@Test
	public void testAbbreviate()
	{
		Assert.assertArrayEquals(new String[] { "1", "null", "3" }, Logging.abbreviate(new Integer[] { 1, null, 3 }));
		Integer[] many = new Integer[100];
		for(int i = 0; i < many.length; i++)
		{
			many[i] = i;
		}
		// 100 items exceed 2 * 3 + 1 = 7, so only the first three and last three remain, around
		// "...".
		Assert.assertArrayEquals(new String[] { "0", "1", "2", "...", "97", "98", "99" }, Logging.abbreviate(many));
	}

	@Test
	public void testBeginTask()
	{
		IProgressMonitor monitor = Mockito.mock(IProgressMonitor.class);
		Logging.beginTask(monitor, "Counting", IProgressMonitor.UNKNOWN);
		Logging.beginTask(null, "Counting", 5);
		// Only the mocked monitor can be verified. The null monitor must be skipped without error,
		// yet its call must still be logged.
		Mockito.verify(monitor).beginTask("Counting", IProgressMonitor.UNKNOWN);
		// The log names the caller, not Logging itself.
		Assert.assertEquals(2, m_Messages.size());
		Assert.assertTrue(m_Messages.get(0), m_Messages.get(0).matches("\\(LoggingTest.java:\\d+\\) \\[testBeginTask\\] \\(unknown units\\) -> Counting"));
		Assert.assertTrue(m_Messages.get(1), m_Messages.get(1).contains("(5 units)"));
	}

	@Test
	public void testSubTask()
	{
		IProgressMonitor monitor = Mockito.mock(IProgressMonitor.class);
		Logging.subTask(monitor, "Step");
		Logging.subTask(null, "Step");
		Mockito.verify(monitor).subTask("Step");
		Assert.assertEquals(2, m_Messages.size());
		Assert.assertTrue(m_Messages.get(0), m_Messages.get(0).matches("\\(LoggingTest.java:\\d+\\) \\[testSubTask\\] -> Step"));
	}
}
