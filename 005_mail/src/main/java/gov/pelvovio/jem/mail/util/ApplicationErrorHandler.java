/*
 * Customises the workbench error dialog so its details area carries a Report Bug button, and turns
 * a reported status into a run of the bug-report command. configureStatusDialog installs a
 * DefaultDetailsArea subclass that remembers the StatusAdapter it was last given and builds the
 * button. Clicking the button passes that adapter's status to the static handle. handle formats
 * the exception chain with getStackTrace and executes the command with description and user
 * parameters. Command failures are logged, not thrown, so reporting a bug cannot raise a second
 * error out of the button.
 */
package gov.pelvovio.jem.mail.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.statushandlers.DefaultDetailsArea;
import org.eclipse.ui.internal.statushandlers.IStatusDialogConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.WorkbenchErrorHandler;
import org.eclipse.ui.statushandlers.WorkbenchStatusDialogManager;

/**
 * A class that extends WorkbenchErrorHandler in order to modify the error dialog
 * displayed to notify the user of an error. This class modifies the error
 * dialog by adding a button to automatically bring up a window to report a bug.
 */
public class ApplicationErrorHandler extends WorkbenchErrorHandler {
    /**
     * Upper bound on the throwables rendered by getStackTrace, counting the top-level one; a chain
     * of seven causes is cut to the throwable plus its first four causes.
     */
    private final static int CAUSE_CHAIN_SIZE = 5;
    private static Logger log = Logger.getLogger(ApplicationErrorHandler.class);

    /**
     * Gets a stack trace of the exception passed in.
     * 
     * @param p_Throwable
     *            The exception to process; an empty string is returned for
     *            null.
     * @return A stringified stack trace for the exception and its causes (at
     *         most {@link #CAUSE_CHAIN_SIZE} throwables in total), skipping
     *         native frames, separated by new lines.
     */
    private static String getStackTrace(final Throwable p_Throwable) {
        final String nl = System.getProperty("line.separator");
        if (p_Throwable == null) {
            return "";
        }
        final StringBuffer trace = new StringBuffer();
        Throwable throwable = p_Throwable;
        // The list starts with the top throwable, so the loop adds at most four causes; for A
        // caused by B caused by C it ends as [A, B, C], each printed with a header line of class
        // name and message.
        final List<Throwable> causes = Lists.newArrayList(throwable);
        while ((throwable.getCause() != null)
                && (causes.size() < CAUSE_CHAIN_SIZE)) {
            final Throwable cause = throwable.getCause();
            causes.add(cause);
            throwable = cause;
        }
        for (final Throwable t : causes) {
            trace.append(t.getClass().getName() + ": " + t.getMessage() + nl);
            for (final StackTraceElement element : t.getStackTrace()) {
                // Native frames are left out entirely; every other frame becomes one line such as
                // a tab, then "at (Foo.java:42) [run]", where Foo is the simple class name and 42
                // the frame's line number.
                if (!element.isNativeMethod()) {
                    String className;
                    try {
                        // Class.forName loads the frame's class only to shorten its name; when it
                        // can't be found the fully qualified name is kept and a warning logged, so
                        // one unloadable class doesn't end the trace.
                        className = Class.forName(element.getClassName())
                                .getSimpleName();
                    } catch (final ClassNotFoundException e) {
                        log
                                .warn(String.format(
                                        "Unable to get class for name: %s",
                                        element.getClassName()), e);
                        className = element.getClassName();
                    }
                    trace.append("\tat (" + className + ".java:"
                            + element.getLineNumber() + ") ["
                            + element.getMethodName() + "]" + nl);
                }
            }
        }
        return trace.toString();
    }

    /**
     * Handles an exception by opening up a new report bug window with the
     * stack trace as the default body.
     * 
     * @param p_Status
     *            A status object representing a throwable to report.
     */
    public static void handle(final IStatus p_Status) {
        // Needs a running workbench; checkState turns a missing command service into an
        // IllegalStateException before any command lookup.
        final ICommandService commandService = (ICommandService) PlatformUI
                .getWorkbench().getService(ICommandService.class);
        Preconditions.checkState(commandService != null);
        final String commandId = "gov.pelvovio.jem.mail.reportbugcommand";
        try {
            final Command command = commandService.getCommand(commandId);
            // The command gets two parameters: description, a prompt followed by the formatted
            // trace (empty when the status carries no exception), and user, the JVM's user.name
            // property; ImmutableMap.of rejects null values, so both must be present.
            final ImmutableMap<String, String> of = ImmutableMap.of(
                    "description", String.format(
                            "Please describe the problem: %n%nTrace:%n%s",
                            getStackTrace(p_Status.getException())), "user",
                    System.getProperty("user.name"));
            // The status travels as the event trigger and no application context is given;
            // executeWithChecks raises the exceptions caught below when the command is undefined,
            // disabled or unhandled, or its handler fails.
            command.executeWithChecks(new ExecutionEvent(command, of,
                    p_Status, null));
        } catch (final ExecutionException e) {
            // Each failure is only logged, so it never propagates back to the dialog button that
            // called this.
            logCommandException(commandId, e);
        } catch (final NotDefinedException e) {
            logCommandException(commandId, e);
        } catch (final NotEnabledException e) {
            logCommandException(commandId, e);
        } catch (final NotHandledException e) {
            logCommandException(commandId, e);
        }
    }

    /**
     * Logs at error level with a message naming the command id and attaches the exception's stack.
     */
    private static void logCommandException(final String p_CommandId,
            final Exception p_Exception) {
        log.error(MoreObjects.toStringHelper("Unable to execute command.")
                .add("id", p_CommandId).toString(), p_Exception);
    }

    /** {@inheritDoc} */
    @Override
    protected void configureStatusDialog(
            final WorkbenchStatusDialogManager p_StatusDialog) {
        // Runs the default configuration first so the details provider set below is applied after
        // it.
        super.configureStatusDialog(p_StatusDialog);
        try {
            // State handed to DefaultDetailsArea: OK statuses are handled, the mask is passed as
            // the fixed value 15, and the status adapter collection is reused from the handler's
            // parameters when there is one.
            final Map<Object, Object> dialogState = Maps.newHashMap();
            dialogState.put(IStatusDialogConstants.HANDLE_OK_STATUSES, true);
            dialogState.put(IStatusDialogConstants.MASK, 15);
            final Object statusAdapters = getParam(IStatusDialogConstants.STATUS_ADAPTERS);
            // firstNonNull throws only if both arguments are null; here the fallback is always a
            // new empty synchronized set.
            dialogState.put(IStatusDialogConstants.STATUS_ADAPTERS,
                    MoreObjects.firstNonNull(statusAdapters, Collections
                            .synchronizedSet(new HashSet<Object>())));
            final DefaultDetailsArea detailsAreaProvider = new DefaultDetailsArea(
                    dialogState) {
                // Created in createArea; its listener is attached only after it exists.
                private Button m_ReportBugButton;
                // Recorded by createSupportArea and read when the button is clicked, so the button
                // reports the status most recently shown in the details area.
                private StatusAdapter m_StatusAdapter;

                private void addListener() {
                    final SelectionAdapter listener = new SelectionAdapter() {

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void widgetSelected(final SelectionEvent p_Event) {
                            ApplicationErrorHandler.handle(m_StatusAdapter.getStatus());
                        }

                    };
                    m_ReportBugButton.addSelectionListener(listener);
                }

                /** {@inheritDoc} */
                @Override
                protected Composite createArea(final Composite p_Parent) {
                    // A temporary GC measures the parent's font so dialog units can be converted
                    // to pixels; it is disposed at once because a GC holds a native resource.
                    final GC gc = new GC(p_Parent);
                    final FontMetrics fontMetrics = gc.getFontMetrics();
                    gc.dispose();

                    // The report button sits in its own composite inside the superclass area, and
                    // that composite, not the superclass area, is returned.
                    final Composite parent = super.createArea(p_Parent);

                    final Composite composite = new Composite(parent, SWT.NONE);

                    GridLayout layout = new GridLayout();
                    layout.numColumns = 1;
                    layout.makeColumnsEqualWidth = true;
                    // The margin adds the parent's horizontal spacing to the standard dialog
                    // margin; the cast requires the parent to use a GridLayout.
                    layout.marginWidth = Dialog.convertHorizontalDLUsToPixels(
                            fontMetrics, IDialogConstants.HORIZONTAL_MARGIN)
                            + ((GridLayout) p_Parent.getLayout()).horizontalSpacing;
                    layout.marginHeight = 0;
                    layout.horizontalSpacing = 0;
                    layout.verticalSpacing = Dialog.convertVerticalDLUsToPixels(
                            fontMetrics, IDialogConstants.VERTICAL_SPACING);

                    composite.setLayout(layout);
                    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END
                            | GridData.VERTICAL_ALIGN_CENTER);
                    composite.setLayoutData(data);
                    composite.setFont(p_Parent.getFont());
                    m_ReportBugButton = new Button(composite, SWT.PUSH);
                    m_ReportBugButton.setText("&Report Bug...");
                    m_ReportBugButton.setFont(JFaceResources.getDialogFont());
                    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

                    final int widthHint = Dialog
                            .convertHorizontalDLUsToPixels(fontMetrics,
                                    IDialogConstants.BUTTON_WIDTH);
                    final Point minSize = m_ReportBugButton.computeSize(
                            SWT.DEFAULT, SWT.DEFAULT, true);
                    // Width is the standard button width in dialog units or the label's preferred
                    // width, whichever is larger, so a long label is not clipped.
                    data.widthHint = Math.max(widthHint, minSize.x);

                    m_ReportBugButton.setLayoutData(data);
                    addListener();

                    return composite;
                }

                @Override
                public Control createSupportArea(final Composite p_Parent,
                        final StatusAdapter p_StatusAdapter) {
                    // Stored before delegating so the listener added in createArea has an adapter
                    // to report.
                    m_StatusAdapter = p_StatusAdapter;
                    return super.createSupportArea(p_Parent, p_StatusAdapter);
                }
            };
            p_StatusDialog.setDetailsAreaProvider(detailsAreaProvider);
        } catch (final Throwable t) {
            log.error("Unable to create default details area.", t);
        }
    }

}
