package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * A view utility class containing useful methods that can be used throughout various views.
 */
public final class ViewUtil {
    /**
     * Exceptions caught on the UI thread in this class are only logged here, not rethrown.
     */
    private static final Logger log = Logger.getLogger(ViewUtil.class);

    /**
     * Adds the given TypedListener and data to the given Widget. The data passed in can be
     * retrieved by using the {@link Object Widget.getData(String)} method with the key
     * "PROPERTY_NAME".
     * 
     * @param p_Widget Widget
     * @param p_Listener TypedListener
     * @param p_Data Object
     */
    public static void addListenerAndData(Widget p_Widget, ModifyListener p_Listener, Object p_Data) {
        TypedListener typedListener = new TypedListener(p_Listener);
        // The TypedListener dispatches by event type, so registering it for SWT.Modify reaches
        // modifyText.
        p_Widget.addListener(SWT.Modify, typedListener);
        addListenerData(p_Widget, p_Data);
    }

    /**
     * Adds the given TypedListener and data to the given Widget. The data passed in can be
     * retrieved by using the {@link Object Widget.getData(String)} method with the key
     * "PROPERTY_NAME".
     * 
     * @param p_Widget Widget
     * @param p_Listener TypedListener
     * @param p_Data Object
     */
    public static void addListenerAndData(Widget p_Widget, MouseListener p_Listener, Object p_Data) {
        TypedListener typedListener = new TypedListener(p_Listener);
        // All three mouse events are registered so mouseDown, mouseUp and mouseDoubleClick each
        // reach the listener.
        p_Widget.addListener(SWT.MouseDown, typedListener);
        p_Widget.addListener(SWT.MouseUp, typedListener);
        p_Widget.addListener(SWT.MouseDoubleClick, typedListener);
        addListenerData(p_Widget, p_Data);
    }

    /**
     * Adds the given TypedListener and data to the given Widget. The data passed in can be
     * retrieved by using the {@link Object Widget.getData(String)} method with the key
     * "PROPERTY_NAME".
     * 
     * @param p_Widget Widget
     * @param p_Listener TypedListener
     * @param p_Data Object
     */
    public static void addListenerAndData(Widget p_Widget, SelectionListener p_Listener, Object p_Data) {
        TypedListener typedListener = new TypedListener(p_Listener);
        // DefaultSelection is registered as well so that widgetDefaultSelected is delivered too.
        p_Widget.addListener(SWT.Selection, typedListener);
        p_Widget.addListener(SWT.DefaultSelection, typedListener);
        addListenerData(p_Widget, p_Data);
    }

    /**
     * Adds the given data to the given Widget. The data passed in can be retrieved by using the
     * {@link Object Widget.getData(String)} method with the key "PROPERTY_NAME".
     * 
     * @param p_Widget Widget
     * @param p_Data Object
     */
    public static void addListenerData(Widget p_Widget, Object p_Data) {
        // Every overload stores its data under this one key, so a later call replaces earlier
        // data, while the listeners it adds are kept alongside earlier ones.
        p_Widget.setData("PROPERTY_NAME",
                p_Data);
    }

    /**
     * Computes the max width for the given Buttons and returns that width if it is greater than the
     * given {@code int}.
     * 
     * @param p_CurrentMax int
     * @param p_Button Button arguments
     * @return int
     */
    public static int computeMaxWidth(int p_CurrentMax, Button... p_Button) {
        for (Button button : p_Button) {
            // Passing true forces a fresh size instead of a cached one. With no buttons
            // p_CurrentMax comes back unchanged.
            p_CurrentMax = Math.max(button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x, p_CurrentMax);
        }

        return p_CurrentMax;
    }

    /**
     * Will create a UIJob for the given runnable. The runnable will be executed when the job is
     * scheduled and the given runnable will be scheduled in the display thread.
     * 
     * @param p_Runnable Runnable
     * @return UIJob
     */
    public static UIJob createUIJob(final Runnable p_Runnable) {
        Preconditions.checkNotNull(p_Runnable);

        // The job is returned unscheduled; nothing runs until the caller schedules it.
        return new UIJob("") {
            @Override
            public IStatus runInUIThread(IProgressMonitor p_Monitor) {
                try {
                    p_Runnable.run();
                } catch (Exception p_Exception) {
                    log.error("Error calling runnable",
                            p_Exception);
                    // An exception becomes an ERROR status so the job framework reports it instead
                    // of the job dying silently.
                    return new Status(IStatus.ERROR,
                            "gov.pelvovio.jem.internal",
                            "Could not run UI runnable.",
                            p_Exception);
                }

                return Status.OK_STATUS;
            }
        };
    }

    /**
     * Gets the data object from the given combo's current selection.
     * 
     * @param p_Combo Combo
     * @param p_Class Class
     * @param <T> Data type
     * @return Optional data object
     */
    public static <T> Optional<T> getComboSelectionData(Combo p_Combo, Class<T> p_Class) {
        if (p_Combo.getItemCount() == 0
                || Strings.isNullOrEmpty(p_Combo.getText())) {
            return Optional.empty();
        }

        // Text typed into an editable combo that matches no item has no data, giving an empty
        // Optional; data of another type makes cast throw ClassCastException.
        T data = p_Class.cast(p_Combo.getData(p_Combo.getText()));
        return Optional.ofNullable(data);
    }

    /**
     * Gets the current DateTime value as a Date object using UTC.
     * 
     * @param p_DateTime DateTime
     * @return Date
     * @throws ParseException
     */
    public static Date getDate(DateTime p_DateTime) throws ParseException {
        SimpleDateFormat m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The widget fields are read as UTC wall-clock time, matching setDateTime, so a Date
        // written by setDateTime and read back here keeps the same instant to the second.
        m_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // SWT DateTime months run 0 to 11 but the "MM" pattern expects 1 to 12, so the month is
        // shifted by one; widget month 0 becomes "1". The fields are not zero-padded, which "MM",
        // "dd" and "HH" still parse.
        Date dateValue = m_DateFormat.parse(String.format("%s-%s-%s %s:%s:%s",
                p_DateTime.getYear(),
                p_DateTime.getMonth() + 1,
                p_DateTime.getDay(),
                p_DateTime.getHours(),
                p_DateTime.getMinutes(),
                p_DateTime.getSeconds()));
        return dateValue;
    }

    /**
     * Gets a Shell object that is a top-level shell (ie, has no parent shell) to use as a parent
     * reference.
     * 
     * @return Shell
     */
    public static Shell getShell() {
        Shell shell = null;

        // The fallback order is the active workbench window, then the first workbench window, then
        // the display's active shell, then the display's first shell.
        if (PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                != null) {
            shell = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow()
                    .getShell();
        } else if (PlatformUI.getWorkbench()
                .getWorkbenchWindows().length > 0) {
            shell = PlatformUI.getWorkbench()
                    .getWorkbenchWindows()[0]
                    .getShell();
        }

        if (shell == null) {
            shell = PlatformUI.getWorkbench().getDisplay()
                    .getActiveShell();
        }

        if (shell == null
                && PlatformUI.getWorkbench().getDisplay()
                        .getShells().length > 0) {
            shell = PlatformUI.getWorkbench().getDisplay()
                    .getShells()[0];
        }

        // Null when no window or shell exists at all.
        return shell;
    }

    /**
     * Will return the text contents of the given Text widget trimmed.
     * 
     * @param p_Text
     * @return Optional text
     */
    public static Optional<String> getText(Text p_Text) {
        // Surrounding whitespace is dropped, so whitespace-only text counts as empty.
        String contents = p_Text.getText().trim();

        if (contents.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(contents);
    }

    /**
     * Returns the value of the given Text widget as a double if that value can be parsed as a
     * double.
     * 
     * @param p_Text
     * @return Optional double
     */
    public static Optional<Double> getTextAsDouble(Text p_Text) {
        try {
            Optional<String> text = getText(p_Text);

            if (text.isPresent()) {
                // Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and
                // "2.5d".
                return Optional.of(Double.parseDouble(text.get()));
            }
        } catch (NumberFormatException e) {
            // Empty text and unparseable text both give an empty Optional; only the unparseable
            // case is logged, with the untrimmed text.
            log.warn(String.format("Not a double: %s", p_Text.getText()),
                    e);
        }

        return Optional.empty();
    }

    /**
     * Returns the value of the given Text widget as an int if that value can be parsed as an int.
     * 
     * @param p_Text
     * @return Optional int
     */
    public static Optional<Integer> getTextAsInt(Text p_Text) {
        try {
            Optional<String> text = getText(p_Text);

            if (text.isPresent()) {
                // A value past the int range, such as "2147483648", throws NumberFormatException
                // and gives an empty Optional; "+5" parses to 5.
                return Optional.of(Integer.parseInt(text.get()));
            }
        } catch (NumberFormatException e) {
            log.warn(String.format("Not an int: %s", p_Text.getText()),
                    e);
        }

        return Optional.empty();
    }

    /**
     * Returns the value of the given Text widget as a long if that value can be parsed as a long.
     * 
     * @param p_Text
     * @return Optional long
     */
    public static Optional<Long> getTextAsLong(Text p_Text) {
        try {
            Optional<String> text = getText(p_Text);

            if (text.isPresent()) {
                // Out-of-range values behave as in getTextAsInt, but with the long limits.
                return Optional.of(Long.parseLong(text.get()));
            }
        } catch (NumberFormatException e) {
            log.warn(String.format("Not a long: %s", p_Text.getText()),
                    e);
        }

        return Optional.empty();
    }

    /**
     * Checks to see if the given Widget has the given style or not. A style of 0 always matches a
     * live widget.
     * 
     * @param p_Widget Widget
     * @param p_Style int
     * @return {@code true} if the widget has the given style
     */
    public static boolean hasStyle(Widget p_Widget, int p_Style) {
        if (p_Widget == null
                || p_Widget.isDisposed()) {
            return false;
        }

        /* SWT constant. No styles for this Widget. */
        if (p_Style == 0) {
            return true;
        }

        // Any shared bit counts, not all of them: with p_Style = SWT.SAVE | SWT.MULTI this is true
        // when the widget has either one.
        if ((p_Widget.getStyle() & p_Style) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Shows a yes/no dialog to the user with the given title and message. The returned boolean is
     * {@code true} if the yes option was selected, or {@code false} if the no option was selected.
     * 
     * @param p_Title String not null
     * @param p_Message String not null
     * @return {@code boolean}
     */
    public static boolean openQuestion(String p_Title,
            String p_Message) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        // True only for Yes; No or closing the dialog gives false.
        return MessageDialog.openQuestion(getShell(),
                p_Title,
                p_Message);
    }

    /**
     * Will run the given Function in the display thread now or in the future, depending on the
     * context. Will not block the calling thread.
     * 
     * @param p_Function Function
     */
    public static void runInAsyncUIThread(final Function<IProgressMonitor, IStatus> p_Function) {
        Preconditions.checkNotNull(p_Function);

        if (Platform.inDebugMode()) {
            log.debug("Scheduling new UI Job");
        }

        new UIJob("") {
            @Override
            public IStatus runInUIThread(IProgressMonitor p_Monitor) {
                try {
                    // The IStatus returned by the function is ignored; the job reports OK unless
                    // the function throws.
                    p_Function.apply(p_Monitor);
                } catch (Exception p_Exception) {
                    log.error("Error calling function",
                            p_Exception);
                    return new Status(IStatus.ERROR,
                            "gov.pelvovio.jem.internal",
                            "Could not run UI function.",
                            p_Exception);
                }

                return Status.OK_STATUS;
            }
        }.schedule();
    }

    /**
     * Will run the given Runnable in the display thread now or in the future, depending on the
     * context. Will not block the calling thread.
     * 
     * @param p_Runnable Runnable
     */
    public static void runInAsyncUIThread(final Runnable p_Runnable) {
        Preconditions.checkNotNull(p_Runnable);

        if (Platform.inDebugMode()) {
            log.debug("Scheduling new UI Job");
        }

        new UIJob("") {
            @Override
            public IStatus runInUIThread(IProgressMonitor p_Monitor) {
                try {
                    p_Runnable.run();
                } catch (Exception p_Exception) {
                    log.error("Error calling runnable",
                            p_Exception);
                    return new Status(IStatus.ERROR,
                            "gov.pelvovio.jem.internal",
                            "Could not run UI runnable.",
                            p_Exception);
                }

                return Status.OK_STATUS;
            }
        }.schedule();
    }

    /**
     * Will run the given Runnable in the display thread now or in the future, depending on the
     * context. Will show a progress dialog for the time the runnable is running.
     * 
     * @param p_Runnable Runnable
     */
    public static void runInAsyncUIThreadWithProgress(final IRunnableWithProgress p_Runnable) {
        Preconditions.checkNotNull(p_Runnable);

        ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());

        try {
            dialog.setOpenOnRun(true);
            // true forks the runnable into its own thread while the dialog runs; false leaves the
            // dialog without a cancel button.
            dialog.run(true,
                    false,
                    p_Runnable);
        } catch (Exception p_Exception) {
            // Failures from the runnable, or an interrupt, are logged and not passed to the
            // caller.
            log.error("Error running runnable",
                    p_Exception);
        } finally {
            // Closing in finally keeps the dialog from staying open after a failure.
            dialog.close();
        }
    }

    /**
     * Will run the given Runnable in the display thread and block the calling thread until it has
     * finished.
     * 
     * @param p_Runnable Runnable
     */
    public static void runInSyncUIThread(final Runnable p_Runnable) {
        Preconditions.checkNotNull(p_Runnable);

        // syncExec blocks the caller until the UI thread has run the block.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    p_Runnable.run();
                } catch (Exception p_Exception) {
                    // Exceptions are logged and not rethrown, so the caller cannot tell that the
                    // runnable failed.
                    log.error("Error calling runnable",
                            p_Exception);
                }
            }
        });
    }

    /**
     * Sets the same GridLayout for all of the given Buttons.
     * 
     * @param p_Buttons Buttons
     * @return GridData
     */
    public static GridData setButtonLayoutData(Button... p_Buttons) {
        // With no buttons this default GridData is returned unused; otherwise the last button's
        // instance is returned.
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

        int maxWidth = 0;
        int maxHeight = 0;

        for (Button button : p_Buttons) {

            boolean hasText = !button.getText().isEmpty();
            boolean hasImage = button.getImage() != null;

            // A button with text is at least 61 px wide and an image adds 16; text plus image
            // gives at least 77 even if it measures 50.
            int widthHint = (hasText ? 61 : 0)
                    + (hasImage ? 16 : 0);
            Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            maxWidth = Math.max(Math.max(widthHint, minSize.x), maxWidth);
            maxHeight = Math.max(minSize.y, maxHeight);
        }

        for (Button button : p_Buttons) {
            // Each button gets its own GridData because SWT layout data is not to be shared
            // between controls.
            data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
            data.widthHint = maxWidth;
            data.heightHint = maxHeight;
            button.setLayoutData(data);
        }

        return data;

    }

    /**
     * Will iterate over the given options list as the data for the given Combo. The Combo will
     * select the entry that matches the given selection, or the first entry if none matches.
     * 
     * @param p_Combo Combo
     * @param p_Options List
     * @param p_Selection T
     * @param p_ToString Function
     * @param <T> Class type
     */
    public static <T> void setComboOptions(Combo p_Combo, List<T> p_Options, T p_Selection,
            Function<T, String> p_ToString) {
        Preconditions.checkNotNull(p_Combo,
                "Combo required.");
        Preconditions.checkNotNull(p_Options,
                "Options list required.");
        Preconditions.checkNotNull(p_ToString,
                "ToString function required.");

        p_Combo.removeAll();
        // An empty list leaves the combo cleared and disabled, and select is skipped because there
        // is no index 0.
        p_Combo.setEnabled(!p_Options.isEmpty());

        int index = 0;
        int selection = 0;

        for (T entry : p_Options) {
            String displayValue = p_ToString.apply(entry);

            p_Combo.add(displayValue);
            // Data is keyed by the display string, so two options with the same string share one
            // key and the later option's data wins; getComboSelectionData then returns that later
            // option for either row.
            p_Combo.setData(displayValue,
                    entry);

            // If several options equal the selection, the last one is selected; if none does,
            // index 0 stays selected. A null selection matches a null entry.
            if (Objects.equal(entry, p_Selection)) {
                selection = index;
            }

            ++index;

        }

        if (!p_Options.isEmpty()) {
            p_Combo.select(selection);
        }
    }

    /**
     * Will iterate over combo options looking for a matching data value. If the data value does not
     * exist, a default selection of the first item will occur.
     * 
     * @param p_Combo
     * @param p_Data
     * @param <T> Class type
     */
    public static <T> void setComboSelection(Combo p_Combo, T p_Data) {
        Preconditions.checkNotNull(p_Combo,
                "Combo required.");

        if (p_Combo.getItemCount() == 0) {
            return;
        }

        int index = 0;
        for (String item : p_Combo.getItems()) {
            // Items that never had data set return null here, so a null p_Data selects the first
            // such item.
            if (Objects.equal(p_Combo.getData(item),
                    p_Data)) {
                p_Combo.select(index);
                return;
            }
            ++index;
        }

        p_Combo.select(0);
    }

    /**
     * Sets the value of the given Date on the given DateTime values. DateTime widget does not
     * support both a date pane and time pane, so both have to be set if both need to be set.
     * 
     * @param p_DateTime DateTime
     * @param p_Date Date
     */
    public static void setDateTime(DateTime p_DateTime, Date p_Date) {
        Preconditions.checkNotNull(p_Date,
                "Date cannot be null.");
        Preconditions.checkNotNull(p_DateTime,
                "DateTime widget cannot be null.");

        Calendar cal = Calendar.getInstance();
        // UTC must match getDate; with the default zone the widget would show local time and
        // getDate would read it back as UTC, shifting the value by the zone offset.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(p_Date);

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based like the SWT DateTime month, so no shift is needed here,
        // unlike in getDate.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        p_DateTime.setDate(year,
                month,
                day);
        p_DateTime.setHours(hour);
        p_DateTime.setMinutes(minute);
        p_DateTime.setSeconds(second);
    }

    /**
     * Sets the contents of the given Text widget (empty for null) and moves the caret to the end.
     * 
     * @param p_Text
     * @param p_Contents
     */
    public static void setText(Text p_Text, String p_Contents) {
        // Null clears the widget instead of reaching setText.
        String string = p_Contents == null ? "" : p_Contents;

        p_Text.setText(string);
        // An empty selection at the text length puts the caret after the last character.
        p_Text.setSelection(string.length());
    }

    /**
     * Shows an error dialog box with the default title "Error" with the given message.
     * 
     * @param p_Message String not null
     */
    public static void showErrorDialog(String p_Message) {
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        MessageDialog.openError(getShell(),
                "Error",
                p_Message);
    }

    /**
     * Shows an error dialog box with the given title and message.
     * 
     * @param p_Title String not null
     * @param p_Message String not null
     */
    public static void showErrorDialog(String p_Title,
            String p_Message) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        MessageDialog.openError(getShell(),
                p_Title,
                p_Message);
    }

    /**
     * Shows the default file prompt. Returns the selected file path.
     * 
     * @param p_Title String not null
     * @param p_Style int
     * @param p_FilterNames String[] not null
     * @param p_FilterExtensions String[] not null
     * @param p_FilterPath
     * @return String
     */
    public static String showFilePrompt(String p_Title,
            int p_Style,
            String[] p_FilterNames,
            String[] p_FilterExtensions,
            String p_FilterPath) {

        String defaultFileName = null;

        // Any path that is not an existing directory, including one that does not exist, lends its
        // last name as the default file name; for "dir/out.csv" that is "out.csv".
        if (p_FilterPath != null
                && !new File(p_FilterPath).isDirectory()) {
            defaultFileName = new File(p_FilterPath).getName();
        }

        return showFilePrompt(p_Title,
                p_Style,
                p_FilterNames,
                p_FilterExtensions,
                p_FilterPath,
                defaultFileName);
    }

    /**
     * Shows the default file prompt. Returns the selected file path.
     * 
     * @param p_Title String not null
     * @param p_Style int
     * @param p_FilterNames String[] not null
     * @param p_FilterExtensions String[] not null
     * @param p_FilterPath
     * @param p_DefaultFileName
     * @return String
     */
    public static String showFilePrompt(String p_Title,
            int p_Style,
            String[] p_FilterNames,
            String[] p_FilterExtensions,
            String p_FilterPath,
            String p_DefaultFileName) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");
        Preconditions.checkNotNull(p_FilterNames,
                "Filter names cannot be a null array.");
        Preconditions.checkNotNull(p_FilterExtensions,
                "Filter extensions cannot be a null array.");
        Preconditions.checkArgument(p_FilterNames.length > 0,
                "Filter names length must be greater than 0.");
        Preconditions.checkArgument(p_FilterExtensions.length > 0,
                "Filter extensions length must be greater than 0.");
        Preconditions.checkArgument(p_FilterNames.length == p_FilterExtensions.length,
                "Filter names length must equal filter extensions length.");

        log.debug("Creating file prompt");

        String fileName = null;

        boolean done = false;

        FileDialog fd = new FileDialog(getShell(),
                p_Style);

        fd.setText(p_Title);
        fd.setFilterExtensions(p_FilterExtensions);
        fd.setFilterNames(p_FilterNames);

        if (p_FilterPath != null) {
            File filterPath = new File(p_FilterPath);
            // Only an existing file is reduced to its parent folder; a nonexistent path is passed
            // whole as the filter path.
            if (filterPath.isFile()) {
                fd.setFilterPath(filterPath.getParent());
            } else {
                fd.setFilterPath(p_FilterPath);
            }
        }

        if (p_DefaultFileName != null) {
            fd.setFileName(p_DefaultFileName);
        }

        /*
         * Loop until we have a valid file or user cancels.
         */
        while (!done) {
            /*
             * Open up file dialog box and get the selected file.
             */
            fileName = fd.open();

            /*
             * Nothing was selected. Probably cancel pressed.
             */
            if (fileName == null
                    || fileName.length() == 0) {
                // The value returned on cancel is whatever open() gave, null or an empty string,
                // so callers must handle both.
                done = true;
                continue;
            }

            /*
             * File already exists when saving... dang. (Ask user if OK to overwrite).
             */
            File file = new File(fileName);
            if (file.exists()
                    && p_Style == SWT.SAVE) {
                MessageBox mb = new MessageBox(fd.getParent(),
                        SWT.ICON_WARNING | SWT.YES | SWT.NO);

                mb.setText("Overwrite?");
                mb.setMessage(String.format("%s already exists. Do you want to replace it?",
                        fileName));
                // Answering No reopens the file dialog so the user can pick another name; only Yes
                // ends the loop with this file.
                done = mb.open() == SWT.YES;
                continue;
            }

            done = true;
        }

        return fileName;
    }

    /**
     * Shows a dialog box prompt for the path to a folder. Returns the path of the selected folder.
     * 
     * @param p_Title String not null
     * @param p_Message String not null
     * @param p_FilterPath String
     * @return String
     */
    public static String showFolderPathPrompt(String p_Title,
            String p_Message,
            String p_FilterPath) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        log.debug("Creating folder path prompt");

        DirectoryDialog dd = new DirectoryDialog(getShell(),
                SWT.OPEN);
        dd.setText(p_Title);
        dd.setMessage(p_Message);

        if (p_FilterPath != null) {
            File filterPath = new File(p_FilterPath);
            if (filterPath.isFile()) {
                // As with the file prompts, an existing file is replaced by its parent folder.
                dd.setFilterPath(filterPath.getParent());
            } else {
                dd.setFilterPath(p_FilterPath);
            }
        }

        /* Returns full path to the selected directory, or null if cancelled. */
        String path = dd.open();
        return path;
    }

    /**
     * Shows an information dialog box with the default title "Information" with the given message.
     * 
     * @param p_Message String not null
     */
    public static void showInfoDialog(String p_Message) {
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        MessageDialog.openInformation(getShell(),
                "Information",
                p_Message);
    }

    /**
     * Shows an information dialog box with the given title and message.
     * 
     * @param p_Title String not null
     * @param p_Message String not null
     */
    public static void showInfoDialog(String p_Title,
            String p_Message) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        MessageDialog.openInformation(getShell(),
                p_Title,
                p_Message);
    }

    /**
     * Shows the default multi-file prompt. Returns the selected file paths.
     * 
     * @param p_Title String not null
     * @param p_FilterNames String[] not null
     * @param p_FilterExtensions String[] not null
     * @param p_FilterPath
     * @return String[]
     */
    public static String[] showMultiFilePrompt(String p_Title,
            String[] p_FilterNames,
            String[] p_FilterExtensions,
            String p_FilterPath) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");
        Preconditions.checkNotNull(p_FilterNames,
                "Filter names cannot be a null array.");
        Preconditions.checkNotNull(p_FilterExtensions,
                "Filter extensions cannot be a null array.");
        Preconditions.checkArgument(p_FilterNames.length > 0,
                "Filter names length must be greater than 0.");
        Preconditions.checkArgument(p_FilterExtensions.length > 0,
                "Filter extensions length must be greater than 0.");
        Preconditions.checkArgument(p_FilterNames.length == p_FilterExtensions.length,
                "Filter names length must equal filter extensions length.");

        log.debug("Creating multi-file prompt");

        FileDialog fd = new FileDialog(getShell(),
                SWT.MULTI);
        fd.setText(p_Title);

        if (p_FilterPath != null) {
            File filterPath = new File(p_FilterPath);
            if (filterPath.isFile()) {
                fd.setFilterPath(filterPath.getParent());
            } else {
                fd.setFilterPath(p_FilterPath);
            }
        }

        fd.setFilterExtensions(p_FilterExtensions);
        fd.setFilterNames(p_FilterNames);
        String path = fd.open();

        if (path != null) {
            StringBuffer buf = null;
            // open() returns only the first selection, so each full path is rebuilt from the
            // filter path and the bare file names.
            String[] fileNames = fd.getFileNames();
            String[] filePaths = new String[fileNames.length];

            for (int i = 0; i < fileNames.length; i++) {
                buf = new StringBuffer();
                buf.append(fd.getFilterPath());

                // A separator is added only when missing, so "dir" and "dir/" with "a.txt" both
                // give "dir/a.txt" on a platform whose separator is '/'.
                if (buf.charAt(buf.length() - 1) != File.separatorChar) {
                    buf.append(File.separatorChar);
                }

                buf.append(fileNames[i]);
                filePaths[i] = buf.toString();
            }

            return filePaths;
        }

        // Cancel yields an empty array, never null.
        return new String[0];
    }

    /**
     * Shows a warning dialog box with the default title "Warning" with the given message.
     * 
     * @param p_Message String not null
     */
    public static void showWarningDialog(String p_Message) {
        Preconditions.checkNotNull(p_Message,
                "Message cannot be null.");

        MessageDialog.openWarning(getShell(),
                "Warning",
                p_Message);
    }

    /**
     * Shows a warning dialog box with the given title and message.
     * 
     * @param p_Title String not null
     * @param p_Message String
     */
    public static void showWarningDialog(String p_Title,
            String p_Message) {
        Preconditions.checkNotNull(p_Title,
                "Title cannot be null.");

        MessageDialog.openWarning(getShell(),
                p_Title,
                p_Message);
    }

    /**
     * Private constructor; this utility class is not instantiated.
     */
    private ViewUtil() {
        /* Do nothing */
    }
}
