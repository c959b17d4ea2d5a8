package gov.pelvovio.jem.mail.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.internal.preferences.SecurePreference;
import gov.pelvovio.jem.mail.constants.EmailDialogEvent;
import gov.pelvovio.jem.mail.constants.EmailDialogType;
import gov.pelvovio.jem.mail.constants.IEmailConstants;
import gov.pelvovio.jem.mail.models.EmailModel;
import gov.pelvovio.jem.mail.views.IEmailView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.progress.UIJob;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import webscript.ReportWebScriptServer;

/**
 * Sends a bug report through EmailPresenter and EmailModel to the stand-in report web script. The
 * running product (Platform) and the secure store, which need OSGi, are mocked; POST_URL answers the
 * stand-in's local address.
 */
public class EmailPresenterTest {

	private static final String PRODUCT = "Test Product";

	@Rule
	public TemporaryFolder m_Temp = new TemporaryFolder();
	/** A rule, not @Test(timeout), so that setUp's thread-bound static mocks reach the test. */
	@Rule
	public Timeout m_Timeout = Timeout.seconds(60);

	private final List<IJobChangeListener> m_JobListeners = new ArrayList<>();
	private File m_Other;
	private MockedStatic<Platform> m_Platform;
	private MockedConstruction<SecurePreference> m_Preferences;
	private File m_Reports;
	private ReportWebScriptServer m_Server;
	private File m_Ticked;

	@Before
	public void setUp() throws Exception {
		m_Reports = m_Temp.newFolder("reports");
		m_Ticked = m_Temp.newFile("ticked.log");
		Files.write(m_Ticked.toPath(), "ticked log line".getBytes(StandardCharsets.UTF_8));
		m_Other = m_Temp.newFile("unticked.log");
		m_Server = ReportWebScriptServer.start(0, m_Reports);

		IProduct product = mock(IProduct.class);
		Bundle bundle = mock(Bundle.class);
		when(product.getName()).thenReturn(PRODUCT);
		when(product.getDefiningBundle()).thenReturn(bundle);
		when(bundle.getVersion()).thenReturn(new Version(1, 2, 3));
		m_Platform = mockStatic(Platform.class);
		m_Platform.when(Platform::getProduct).thenReturn(product);
		m_Platform.when(Platform::getLogFileLocation).thenReturn(new Path(new File(m_Temp.getRoot(), "no.log").getPath()));
		m_Platform.when(Platform::getCommandLineArgs).thenReturn(new String[] { "-consoleLog" });
		m_Preferences = mockConstruction(SecurePreference.class, (p_Mock, p_Context) -> when(p_Mock.getString()).thenReturn(m_Server.getURL()));
		assertEquals(m_Server.getURL(), IEmailConstants.POST_URL.getString());
	}

	@After
	public void tearDown() {
		m_JobListeners.forEach(Job.getJobManager()::removeJobChangeListener);
		m_Preferences.close();
		m_Platform.close();
		m_Server.close();
	}

	private void addJobListener(IJobChangeListener p_Listener) {
		m_JobListeners.add(p_Listener);
		Job.getJobManager().addJobChangeListener(p_Listener);
	}

	/** Opens the presenter on a view whose open() fills nothing and presses Send at once. */
	private void send() throws Exception {
		// Loads the type (it reads the product) before any stubbing starts.
		EmailDialogType type = EmailDialogType.BUG;
		IEmailView view = mock(IEmailView.class);
		AtomicReference<PropertyChangeListener> presenter = new AtomicReference<>();
		doAnswer(p_Invocation -> {
			presenter.set(p_Invocation.getArgument(0));
			return null;
		}).when(view).addPropertyChangeListener(any());
		when(view.getType()).thenReturn(type);
		when(view.getSubject()).thenReturn(type.getSubjectText());
		when(view.getContactName()).thenReturn("Ann");
		when(view.getContactInfo()).thenReturn("ann@example.org");
		when(view.getBody()).thenReturn("The conversion stopped.");
		when(view.getFiles()).thenReturn(ImmutableMap.of(m_Ticked.getPath(), true, m_Other.getPath(), false));
		when(view.open()).thenAnswer(p_Invocation -> {
			presenter.get().propertyChange(new PropertyChangeEvent(view, EmailDialogEvent.SEND_SELECTED.name(), null, null));
			return 0;
		});
		new EmailPresenter(() -> new EmailModel(), () -> view);
	}

	private static String read(File p_File) throws IOException {
		return new String(Files.readAllBytes(p_File.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The job manager calls scheduled() in the sending thread right after the job is queued. Held
	 * there until the job is done, the send is as fast as it can be: the "Mail sent OK" message (a
	 * UIJob) must still be scheduled, so its listener must be in place before the job is scheduled.
	 * (The job manager gives up waiting for the held thread after a few seconds and lets the job run.)
	 */
	@Test
	public void testSendMail() throws Exception {
		AtomicReference<IStatus> result = new AtomicReference<>();
		AtomicReference<MockedStatic<Platform>> jobPlatform = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		CountDownLatch shown = new CountDownLatch(1);
		addJobListener(new JobChangeAdapter() {
			@Override
			public void aboutToRun(IJobChangeEvent p_Event) {
				// Static mocks hold in one thread only; the job's thread also tells the user.
				if (isMailJob(p_Event)) {
					jobPlatform.set(mockStatic(Platform.class));
				}
			}

			@Override
			public void done(IJobChangeEvent p_Event) {
				if (isMailJob(p_Event)) {
					result.set(p_Event.getResult());
					done.countDown();
				}
			}

			@Override
			public void scheduled(IJobChangeEvent p_Event) {
				if (p_Event.getJob() instanceof UIJob) {
					shown.countDown();
					jobPlatform.get().close();
				}
				else if (isMailJob(p_Event)) {
					try {
						done.await(30, TimeUnit.SECONDS);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		});

		send();

		assertEquals(0, done.getCount());
		assertTrue(String.valueOf(result.get()), result.get().isOK());
		assertTrue("The mail-sent message was never scheduled.", shown.await(10, TimeUnit.SECONDS));
		File[] reports = m_Reports.listFiles();
		assertEquals(1, reports.length);
		File report = reports[0];
		assertEquals(PRODUCT + " Bug Report", read(new File(report, "Application.txt")));
		String description = read(new File(report, "Description.txt"));
		assertTrue(description, description.startsWith(String.format("From: Ann%nContact: ann@example.org%n%nThe conversion stopped.%n")));
		assertTrue(description, description.contains("Plugin Version: 1.2.3"));
		assertTrue(description, description.contains("Arguments: -consoleLog"));
		assertTrue(description, description.endsWith(String.format("Attachments:%n%s%n", m_Ticked.getPath())));
		String fileName = read(new File(report, "FileName.txt"));
		assertTrue(fileName, fileName.endsWith(".zip"));
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(report, fileName)))) {
			ZipEntry entry = zip.getNextEntry();
			assertNotNull(entry);
			assertEquals(m_Ticked.getName(), entry.getName());
			assertEquals("ticked log line", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			assertNull(zip.getNextEntry());
		}
	}

	private static boolean isMailJob(IJobChangeEvent p_Event) {
		return EmailDialogType.BUG.getSubjectText().equals(p_Event.getJob().getName());
	}
}
