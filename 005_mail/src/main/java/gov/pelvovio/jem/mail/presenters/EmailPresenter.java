/*
 * Collects a feedback report from an email dialog and posts it over HTTP as a multipart form. The
 * constructor fills the model with candidate attachment paths (bug reports only), copies the model
 * into the view and opens the view. After that, propertyChange routes the view's send and
 * system-properties events. On send, the view's values are copied into the model and the system
 * properties are rendered as text. A background job then builds the form, zips the included files
 * into a Base64 field, posts it and expects the exact reply "OK". The inherited model and view
 * fields are the state shared between the UI handlers and the job.
 */
package gov.pelvovio.jem.mail.presenters;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.jem.internal.constants.Constants;
import gov.pelvovio.jem.internal.io.Zip;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.mail.Activator;
import gov.pelvovio.jem.mail.constants.EmailDialogEvent;
import gov.pelvovio.jem.mail.constants.EmailDialogType;
import gov.pelvovio.jem.mail.constants.IEmailConstants;
import gov.pelvovio.jem.mail.models.IEmailModel;
import gov.pelvovio.jem.mail.views.IEmailView;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.ui.internal.ConfigurationInfo;
import org.osgi.framework.Bundle;

/**
 * Presenter responsible for sending feedback (bug-reports) to the development
 * team.
 *
 *
 */
public class EmailPresenter extends AbstractPresenter<IEmailModel, IEmailView> implements IPresenter<IEmailModel, IEmailView> {

  /**
   * Log it.
   */
  private static final Logger log = Logger.getLogger(EmailPresenter.class);

  /**
   * Return a map of file names with true/false include values. For bug reports
   * the platform log, all log files in the USER_DIR and a configuration summary
   * file are returned; other types get no files.
   *
   * @param p_Type Dialog type.
   * @return Return a map of file names with true/false include values.
   */
  private static Map<String, Boolean> getIncludedFiles(EmailDialogType p_Type) {
    // Non-bug reports never get logs.
    if (p_Type != EmailDialogType.BUG) {
      // Every type except BUG gets this empty immutable map, so only bug reports start with
      // candidate files.
      return ImmutableMap.of();
    }
    // The linked map keeps insertion order: the platform log comes first, then the other files in
    // hash-set order. Every value put is true, so every file found starts out included.
    Map<String, Boolean> files = Maps.newLinkedHashMap();

    // Matches on the name suffix only. For example, "app.log" and "app.log.1" pass but "app.log.2"
    // does not. A directory named "x.log" also passes, because the file type is not checked.
    FileFilter logFilter = new FileFilter() {

      /**
       * @see java.io.FileFilter#accept(java.io.File)
       */
      @Override
      public boolean accept(File p_File) {
        String name = p_File.getName();
        if (name.endsWith(".log") || name.endsWith(".log.1")) {
          return true;
        }
        return false;
      }

    };

    // The platform log is added only if it exists on disk. If it also sits in USER_DIR, the loop
    // below puts the same absolute path again, and the linked map keeps it in its first position.
    String platformLogFile = Platform.getLogFileLocation().toOSString();
    if (new File(platformLogFile).exists()) {
      files.put(new File(platformLogFile).getAbsolutePath(), true);
    }

    // gather up any "*.log" files.
    Set<File> logFiles = Sets.newHashSet();

    // Resolved to an absolute path so that every key put later is absolute. The hash set below
    // removes duplicate File objects but does not keep the directory listing's order.
    File userDir = new File(Constants.USER_DIR).getAbsoluteFile();
    List<File> logFilesList = Lists.newArrayList(userDir.listFiles(logFilter));
    logFiles.addAll(logFilesList);

    // Add a configuration text file to the log.
    try {
      // Get the bytes of the string
      byte[] systemSummary = ConfigurationInfo.getSystemSummary().getBytes();
      // write it into the product's state location
      IProduct product = Platform.getProduct();
      // Any failure in this block, such as a missing product or a failed write, reaches the broad
      // catch below. It is only logged, and the report is built without the configuration file.
      Bundle definingBundle = product.getDefiningBundle();
      IPath stateLocation = Platform.getStateLocation(definingBundle);
      File stateFile = new File(stateLocation.toFile(), "configuration.txt");
      // Overwrites configuration.txt on each call, so the attached summary describes the current
      // run.
      Files.write(systemSummary, stateFile);
      logFiles.add(stateFile);
    } catch (Exception e) {
      Logger.getRootLogger().warn("Unable to create configuration text file.", e);
    }

    // Each gathered file, including the configuration summary, is keyed by its absolute path and
    // marked as included.
    for (File logFile : logFiles) {
      files.put(logFile.getAbsolutePath(), true);
    }

    return files;
  }

  /**
   * Generate a map of system properties to format and show to the user. This
   * includes the timestamp, versions, operating system, Java, displays and
   * user/computer name, plus the command line arguments for bug reports.
   *
   * @param p_Type Type of the current dialog being presented.
   * @return Return a map of system properties suitable for display to a user or
   *         including in the body of a message. Order of items in the resulting
   *         map will be preserved.
   */
  private static ImmutableMap<String, String> getSystemProperties(EmailDialogType p_Type) {
    // Keys are put in display order, and the linked map keeps that order for both the dialog text
    // and the mail body.
    Map<String, String> properties = Maps.newLinkedHashMap();

    String user = MoreObjects.firstNonNull(StandardSystemProperty.USER_NAME.value(), "Unknown User");
    String computerName = "Unknown Computer";
    try {
      // If the local host cannot be resolved, the exception is logged and the default "Unknown
      // Computer" stays in place.
      computerName = MoreObjects.firstNonNull(InetAddress.getLocalHost().getHostName(), computerName);
    } catch (UnknownHostException e) {
      log.warn("Unknown host for machine.", e);
    }

    properties.put("Timestamp", new Date().toString());
    // Application version, only if set
    if (!Strings.isNullOrEmpty(System.getProperty("Application.Version"))) {
      // The property is read twice. The entry is added only when the value is neither null nor
      // empty.
      properties.put("Application Version", System.getProperty("Application.Version"));
    }
    properties.put("Plugin Version", Platform.getProduct().getDefiningBundle().getVersion().toString());
    // Gives text such as "os=linux, arch=x86_64, ws=gtk".
    properties.put("Operating System",
        String.format("os=%s, arch=%s, ws=%s", Platform.getOS(), Platform.getOSArch(), Platform.getWS()));
    properties.put("Java", String.format("%s %s (%s)", StandardSystemProperty.JAVA_VERSION.value(),
        StandardSystemProperty.JAVA_VM_VERSION.value(), StandardSystemProperty.JAVA_SPECIFICATION_VERSION.value()));

    List<String> displays = Lists.newArrayList();
    for (Monitor monitor : Display.getDefault().getMonitors()) {
      // The index is the list size before the add, so monitors are numbered from 0. Two screens of
      // 1920x1080 and 1280x1024 give "0:1920x1080; 1:1280x1024" after the join.
      displays.add(String.format("%s:%sx%s", displays.size(), monitor.getBounds().width, monitor.getBounds().height));
    }

    properties.put("Display(s)", Joiner.on("; ").join(displays));

    properties.put("User", String.format("%s on %s", user, computerName));

    // Bug reports get some additional properties.
    if (p_Type == EmailDialogType.BUG) {
      // The raw command line arguments are joined with single spaces. Only bug reports include
      // this key.
      properties.put("Arguments", Joiner.on(" ").join(Platform.getCommandLineArgs()));
    }

    // copyOf keeps the linked map's iteration order, which the display and mail formatting rely
    // on.
    return ImmutableMap.copyOf(properties);
  }

  /**
   * Get/format the system properties and show them in a MessageDialog.
   *
   * @param p_EmailDialogType Type of dialog.
   */
  private static void handleShowSystemProperties(EmailDialogType p_EmailDialogType) {
    // Build up a message and open a message dialog.
    StringBuilder builder = new StringBuilder();
    for (Entry<String, String> entry : getSystemProperties(p_EmailDialogType).entrySet()) {
      // Each entry becomes one "Key: value" line ending in the platform line separator.
      builder.append(String.format("%s: %s%n", entry.getKey(), entry.getValue()));
    }
    String message = builder.toString();
    // Shows the text in an information dialog parented to the shell returned by
    // ViewUtil.getShell().
    MessageDialog.openInformation(ViewUtil.getShell(), "System Properties", message);
  }

  /**
   * Construct a new presenter and open the view.
   *
   * @param p_ModelCallable Supplies the model to be presented.
   * @param p_ViewCallable Supplies the view to be controlled.
   * @throws Exception if the model or view cannot be created.
   */
  public EmailPresenter(
      Callable<IEmailModel> p_ModelCallable, Callable<IEmailView> p_ViewCallable)
          throws Exception {
    super(p_ModelCallable, p_ViewCallable);
    // Set before the open call at the end of the constructor, so it applies to that open.
    m_View.setBlockOnOpen(true);
    // The attachments depend on the view's dialog type, so the view must already report its type
    // at this point.
    m_Model.setAttachments(getIncludedFiles(m_View.getType()));
    // Pushes the attachments, body and contact fields into the view. The subject is not pushed.
    updateViewFromModel();
    // Runs last, after the model and view are filled, so the dialog shows the gathered files when
    // it appears.
    m_View.open();
  }

  /**
   * Post the message, system properties and zipped attachments to the
   * feedback URL in a background job.
   */
  private void handleSendMail(final IEmailView p_EmailDialog) {
    // The type comes from the dialog that fired the event, not from the inherited view field.
    final EmailDialogType type = p_EmailDialog.getType();
    // Copies the dialog's current subject, body, contact fields and file choices into the model
    // before the job reads them, so the user's edits are what gets sent.
    updateModelFromView();

    // Built on the calling thread, before the job exists. getSystemProperties queries the SWT
    // display, and SWT allows that only on the UI thread.
    StringBuilder propertiesbuilder = new StringBuilder();
    for (Entry<String, String> entry : getSystemProperties(type).entrySet()) {
      propertiesbuilder.append(String.format("%s: %s%n", entry.getKey(), entry.getValue()));
    }
    final String systemProperties = propertiesbuilder.toString();

    // JVM-wide logging settings for the HTTP client. They stay in effect after this method and the
    // job have finished.
    java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
    java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
    System.setProperty("org.apache.commons.logging.Log",
        "org.apache.commons.logging.impl.SimpleLog");
    System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
    System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "ERROR");
    System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "ERROR");
    System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "ERROR");

    // The subject doubles as the job name shown in the progress UI.
    Job mailJob = new Job(m_Model.getSubject()) {

      /**
       * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
       */
      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        // The total work is left unknown because the number of steps depends on how many
        // attachments are found.
        beginTask(p_Monitor, "Sending feedback...", IProgressMonitor.UNKNOWN);
        final String url;
        try {
          // The target URL is read from secure storage. A StorageException ends the job with an
          // ERROR status before any client is built.
          url = IEmailConstants.POST_URL.getString();
        } catch (StorageException e) {
            String message = "Unable to access secure storage.";
            log.error(message, e);
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e);
        }

        // The builder is kept so the handshake retry can reconfigure it and build a second client.
        // LaxRedirectStrategy lets redirects be followed for POST requests as well.
        final HttpClientBuilder httpClientBuilder = HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy());
        CloseableHttpClient client = httpClientBuilder.build();
        HttpPost httppost = new HttpPost(url);

        subTask(p_Monitor, "Preparing contents");

  	    // Construct the multipart body of the message.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
          // The subject goes in the "Application" field, separate from the description text.
          builder.addTextBody("Application", m_Model.getSubject());
          // The description contains the From and Contact lines, a blank line, the user's text,
          // the property lines and then the attachment paths.
          StringBuilder combinedBody = new StringBuilder();
          combinedBody.append(String.format("From: %s%n", m_Model.getContactName()));
          combinedBody.append(String.format("Contact: %s%n", m_Model.getContactInfo()));
          combinedBody.append(String.format("%n%s%n%n", m_Model.getBody()));
          combinedBody.append(String.format("System Properties:%n%s%n", systemProperties));
          combinedBody.append(String.format("Attachments:%n"));

          // List the included attachment paths in the body of the message.
          if (m_Model.getAttachments().isEmpty()) {
            combinedBody.append(String.format("%s%n", "None"));
          }

          for (Entry<String, Boolean> fileEntry : m_Model.getAttachments().entrySet()) {
            Boolean include = fileEntry.getValue();
            if (!include) {
              continue;
            }
            String filePath = fileEntry.getKey();
            combinedBody.append(String.format("%s%n", filePath));
          }

          builder.addTextBody("Description", combinedBody.toString());

          // A second pass over the same map. The body above lists every included path, while this
          // list keeps only files that still exist.
          List<File> attachments = Lists.newArrayList();
          for (Entry<String, Boolean> fileEntry : m_Model.getAttachments().entrySet()) {
            Boolean include = fileEntry.getValue();
            if (!include) {
              continue;
            }
            String filePath = fileEntry.getKey();
            File file = new File(filePath).getAbsoluteFile();
            // A missing file is reported on the progress monitor and skipped; it does not fail the
            // send.
            if (!file.exists()) {
              subTask(p_Monitor, String.format("The file '%s' went missing!", file.getAbsolutePath()));
              continue;
            }
            String name = file.getName();
            subTask(p_Monitor, new StringBuilder("Adding attachment ").append(name).toString());
            attachments.add(file);
          }

          File logZipFile = null;
          // When no included file exists, no zip is made and the FileName and File fields are left
          // out.
          if (!attachments.isEmpty()) {
            try {
              logZipFile = File.createTempFile(String.format("logs.%s", Activator.PLUGIN_ID), ".zip");
              IStatus status = Zip.newZip(attachments.toArray(new File[0])).to(logZipFile);
              // A non-OK status from the zip step becomes the job result as it is.
              if (!status.isOK()) {
                return status;
              }
              builder.addTextBody("FileName", logZipFile.getName());
              // The whole zip is read into memory and sent as a Base64 text field, not as a binary
              // part.
              builder.addTextBody("File", Base64.getEncoder().encodeToString(Files.toByteArray(logZipFile)));
            } catch (IOException e) {
              String message = "Unable to compress log files.";
              log.error(message, e);
              return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e);
            }
          }

        httppost.setEntity(builder.build());
        subTask(p_Monitor, "Sending message");
        HttpResponse response = null;
        HttpEntity entity;

        //Tries to post with default settings, but if an SslHandshake happens then it retries allowing all certs.
        try {
            try {
                response = client.execute(httppost);
            } catch (final SSLHandshakeException e) {
                log.warn("SSL handshake exception, retrying...", e);
                try {
                    SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
                    sslContextBuilder.loadTrustMaterial(null, (X509Certificate[] certificate, String authType) -> true);
                    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContextBuilder.build());
                    httpClientBuilder.setSSLSocketFactory(sslsf);
                    client = httpClientBuilder.build();
                } catch (final Throwable t) {
                    final String message = "Unable to set SSL connection strategy.";
                    log.error(message, t);
                    // If the relaxed SSL context cannot be built, the job ends here with an ERROR
                    // status.
                    return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, t);
                }
                // Any exception from this second attempt, including another handshake failure,
                // reaches the outer IOException catch.
                response = client.execute(httppost);
            }

            entity = response.getEntity();

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            try {
                // Lines are appended without separators. A reply of "OK" followed by a newline
                // still reads "OK", but "OK" followed by a line "done" becomes "OKdone".
                for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                    sb.append(s);
                  }
            } finally {
                // Closing in finally releases the response stream even when a read fails.
                reader.close();
            }
            String responseString = sb.toString();

            // Any other reply, including an empty one, becomes an ERROR status carrying the
            // server's text. The HTTP status code itself is not checked.
            if (!Objects.equal(responseString, "OK")) {
                String message = String.format("Server responded with: %s", responseString);
                return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message);
            }
        } catch (IOException e) {
            String message = "Unable to send.";
            log.error(message, e);
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, e);
        } finally {
          // The finally block runs on every exit from the enclosing try, including the early
          // returns inside it.
          httppost.releaseConnection();
          // The temporary zip is created only when files were attached, so the null check skips
          // deletion when none were.
          if (logZipFile != null && !logZipFile.delete()) {
            log.warn("Unable to delete file: " + logZipFile);
          }
        }
        return Status.OK_STATUS;
      }

    };

    // Marks the job as user-initiated in the Eclipse job framework.
    mailJob.setUser(true);

    mailJob.addJobChangeListener(new JobChangeAdapter() {

      /**
       * @see org.eclipse.core.runtime.jobs.JobChangeAdapter#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
       */
      @Override
      public void done(IJobChangeEvent p_Event) {
        // Only a successful result gets a message here. Non-OK results show no dialog from this
        // listener.
        if (p_Event.getResult().isOK()) {
          // done runs on the job's thread, so the dialog is handed to the UI thread
          // asynchronously.
          ViewUtil.runInAsyncUIThread(new RunnableChecked() {

            @Override
            public void runChecked() throws Exception {
              ViewUtil.showInfoDialog("Mail Sent", "Mail sent OK. Thank you!");
            }

          });
        }
      }

    });
    // schedule returns at once, so handleSendMail finishes before the post is sent.
    mailJob.schedule();
  }

  /**
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(PropertyChangeEvent p_Event) {
    // In both handled cases the source is cast to IEmailView.
    Object s = p_Event.getSource();

    EmailDialogEvent event = null;
    try {
      // Property names that match no EmailDialogEvent constant make valueOf throw. Such events are
      // logged at debug level and ignored.
      event = EmailDialogEvent.valueOf(p_Event.getPropertyName());
    } catch (IllegalArgumentException e) {
      log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()), e);
    }

    // Delegate handled events.
    if (event != null) {
      switch (event) {
        case SEND_SELECTED: {
          // The sending view is passed in, so its type and fields drive the report.
          handleSendMail((IEmailView) s);
          break;
        }
        case SYSTEM_PROPERTIES_SELECTED: {
          handleShowSystemProperties(((IEmailView) s).getType());
          break;
        }
        // Any other EmailDialogEvent constant is ignored.
        default: {
          break;
        }
      }
    }
  }

  /**
   * Update the model from the view values.
   */
  private void updateModelFromView() {
    // The subject flows only from view to model. It is used as the job name and the "Application"
    // field.
    m_Model.setSubject(m_View.getSubject());
    m_Model.setBody(m_View.getBody());
    m_Model.setContactInfo(m_View.getContactInfo());
    m_Model.setContactName(m_View.getContactName());
    // Replaces the map gathered in the constructor with the view's map, which carries the user's
    // include and exclude choices.
    m_Model.setAttachments(m_View.getFiles());
  }

  /**
   * Update the view from the model values.
   */
  private void updateViewFromModel() {
    // Passes the map gathered at construction time, so the view starts with every found file
    // included.
    m_View.setFiles(m_Model.getAttachments());
    m_View.setBody(m_Model.getBody());
    m_View.setContactInfo(m_Model.getContactInfo());
    m_View.setContactName(m_Model.getContactName());
  }

}
