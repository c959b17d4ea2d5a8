package gov.pelvovio.jem.internal.view.classes;

import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to display information in a tabbed pane.
 */
public class TabbedInformationDialog extends Dialog {

    /**
     * Shows a dialog with the specified tabs.  The keys of the map are the tab names and
     * the values are the text in the tab body.
     * 
     * @param p_Tabs
     */
    public static void show(Map<String, String> p_Tabs) {
        // The parent is the shell from ViewUtil, so getInitialLocation centres the dialog over
        // that shell.
        final Shell SH = ViewUtil.getShell();
        TabbedInformationDialog tabbedInformationDialog = new TabbedInformationDialog(SH);
        // Tabs are built in createDialogArea while open() runs, so the entries must be copied in
        // before open is called. Entries added afterwards never appear.
        tabbedInformationDialog.m_Tabs.putAll(p_Tabs);
        tabbedInformationDialog.open();
    }

    private final Map<String, String> m_Tabs;

    /**
     * Create the dialog.
     * @param p_Parent
     */
    public TabbedInformationDialog(Shell p_Parent) {
        super(p_Parent);
        // SWT.RESIZE is not set, so the user cannot resize the fixed 800 by 600 shell.
        // PRIMARY_MODAL blocks input to the parent window only.
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.PRIMARY_MODAL | SWT.BORDER);

        // A linked map keeps the caller's iteration order, and that order becomes the tab order.
        m_Tabs = Maps.newLinkedHashMap();
    }

    /**
     * Configure the shell.
     * @param p_Shell
     */
    @Override
    protected void configureShell(Shell p_Shell) {
        super.configureShell(p_Shell);
        p_Shell.setText("Information");
    }

    /**
     * Create contents of the button bar.
     * @param p_Parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite p_Parent) {
        // This is the only button. It uses OK_ID, so closing through it gives Window.OK as the
        // return code.
        createButton(p_Parent, IDialogConstants.OK_ID, "&Close", true);
    }

    /**
     * Create contents of the dialog.
     * @param p_Parent
     */
    @Override
    protected Control createDialogArea(Composite p_Parent) {
        Composite container = (Composite) super.createDialogArea(p_Parent);
        container.setLayout(new GridLayout(1, false));
        
        CTabFolder tabFolder = new CTabFolder(container, SWT.BOTTOM | SWT.BORDER);
        tabFolder.setSimple(false);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
        
        /**
         * Data should be supplied before the dialog is created.
         * So create the tabs now.
         */
        for (Map.Entry<String, String> entry : m_Tabs.entrySet()) {
            CTabItem tbtmItem = new CTabItem(tabFolder, SWT.NONE);
            tbtmItem.setText(entry.getKey());

            // Each tab body is its own read-only, multi-line, scrollable text control.
            Text text = new Text(tabFolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
            text.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
            text.setText(entry.getValue());
            
            tbtmItem.setControl(text);
        }
        tabFolder.setSelection(0);

        return container;
    }

    /**
     * Return the initial location of the shell.
     * @param p_InitialSize
     */
    @Override
    protected Point getInitialLocation(final Point p_InitialSize) {
        final Shell parent = getParentShell();
        final Rectangle bounds = parent.getBounds();
        // Centres the dialog on the parent. A parent at x 100 and 1200 wide gives 100 + (1200 -
        // 800) / 2 = 300. A parent narrower than 800 gives a negative offset, so the dialog
        // overhangs it on both sides.
        final int x = bounds.x + (bounds.width - getInitialSize().x) / 2;
        final int y = bounds.y + (bounds.height - getInitialSize().y) / 2;
        return new Point(x, y);
    }

    /**
     * Return the initial size of the shell.
     */
    @Override
    protected Point getInitialSize() {
        return new Point(800, 600);
    }

}
