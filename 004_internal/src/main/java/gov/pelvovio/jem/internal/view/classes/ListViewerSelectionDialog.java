package gov.pelvovio.jem.internal.view.classes;

import com.google.common.base.MoreObjects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * This ListViewerSelectionDialog lets the user select elements from a list
 * viewer.
 *
 */
public class ListViewerSelectionDialog extends SelectionDialog {

	/*
	 * FIELDS
	 */

	/** This static variable is the label of the deselect-all button. */
	private static final String DESELECT_ALL_LABEL = "&Deselect All";

	/** This static variable is the label of the select-all button. */
	private static final String SELECT_ALL_LABEL = "&Select All";

	/** This constant defines how high the list widget will appear. */
	private static final int SIZING_SELECTION_WIDGET_HEIGHT = 250;

	/** This constant defines how wide the list widget will appear. */
	private static final int SIZING_SELECTION_WIDGET_WIDTH = 300;

	/**
	 * The content provider for the values.
	 */
	private final IStructuredContentProvider m_ContentProvider;

	/**
	 * The input element.
	 */
	private final Object m_InputElement;

	/**
	 * This {@link ILabelProvider} associated with this section.
	 */
	private final ILabelProvider m_LabelProvider;

	/** This is the list viewer displaying the elements. */
	private ListViewer m_ListViewer;

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * This constructor creates a ListViewerSelectionDialog based on the
	 * parameters passed in.
	 *
	 * @param p_ParentShell
	 *          The parent shell.
	 * @param p_Input
	 *         The input elements to use.
	 * @param p_ContentProvider
	 *          The content provider for the values.
	 * @param p_LabelProvider
	 *          The {@link ILabelProvider} associated with this section.
	 * @param p_Message
	 *          The message to display.
	 */
	public ListViewerSelectionDialog(final Shell p_ParentShell, final Object p_Input,
			final IStructuredContentProvider p_ContentProvider, final ILabelProvider p_LabelProvider,
			final String p_Message) {
		super(p_ParentShell);
		// The title is empty; only the message identifies the dialog's purpose.
		setTitle("");

		m_InputElement = p_Input;
		m_ContentProvider = p_ContentProvider;
		m_LabelProvider = p_LabelProvider;
		// A null message becomes an empty string, so the message area always has text to show.
		setMessage(MoreObjects.firstNonNull(p_Message, ""));
	}

	/*
	 * METHODS
	 */

	/**
	 * Create the selection buttons block listed on the right side of the dialog.
	 * @param p_Composite
	 * 					 The parent composite to ceate the groups on.
	 */
	private void addSelectionButtons(final Composite p_Composite) {
		Composite buttonComposite = new Composite(p_Composite, SWT.NONE);

		GridLayout layout = new GridLayout();
		// createButton increments numColumns for each button it adds, so the count starts at zero
		// and ends at one column per button.
		layout.numColumns = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);

		buttonComposite.setLayout(layout);
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));

		Button selectButton = createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID, SELECT_ALL_LABEL,
				false);

		SelectionListener listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent p_Event) {
				// Selects at the SWT list level; the viewer's selection is read back when OK is
				// pressed.
				m_ListViewer.getList().selectAll();
			}
		};
		selectButton.addSelectionListener(listener);

		Button deselectButton = createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID,
				DESELECT_ALL_LABEL, false);

		listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent p_Event) {
				m_ListViewer.getList().deselectAll();
			}
		};
		deselectButton.addSelectionListener(listener);
	}

	/**
	 * Adds the buttons to select or deselect all elements, and the list viewer with all available elements.
	 * Selects the elements that were initially selected.
	 *
	 * @param p_Parent
	 *          The parent composite.
	 */
	@Override
	protected Control createDialogArea(final Composite p_Parent) {
		Composite composite = (Composite) super.createDialogArea(p_Parent);
		initializeDialogUnits(composite);

		createMessageArea(composite);

		// MULTI lets the user select several elements, which the select-all and deselect-all
		// buttons depend on.
		m_ListViewer = new ListViewer (composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = SIZING_SELECTION_WIDGET_HEIGHT;
		data.widthHint = SIZING_SELECTION_WIDGET_WIDTH;
		m_ListViewer.getList().setLayoutData(data);

		m_ListViewer.setLabelProvider(m_LabelProvider);
		// Both providers must be set before setInput, which is called below.
		m_ListViewer.setContentProvider(m_ContentProvider);

		addSelectionButtons(composite);

		// Input is set after the buttons are created, but before the initial selection, which
		// needs the elements to be loaded.
		m_ListViewer.setInput(m_InputElement);

		if (!getInitialElementSelections().isEmpty()) {
			// The second argument reveals the selected elements by scrolling them into view.
			m_ListViewer.setSelection(new StructuredSelection(getInitialElementSelections()), true);
		}

		Dialog.applyDialogFont(composite);

		return composite;
	}

	/**
	 * Calculates and returns the initial location for the dialog, centered over the parent's bounds.
	 *
	 * @param p_InitialSize The initial size of the dialog.
	 * @return the initial location of the dialog.
	 */
	@Override
	protected Point getInitialLocation(final Point p_InitialSize) {
		Shell parent = getParentShell();
		Rectangle bounds = parent.getBounds();
		// Centers the dialog on its parent; for example, a parent at x 100 with width 800 and a
		// dialog 300 wide gives x = 100 + 250 = 350.
		int x = bounds.x + (bounds.width - getInitialSize().x) / 2;
		int y = bounds.y + (bounds.height - getInitialSize().y) / 2;
		return new Point(x, y);
	}

	/**
	 * This method is called when the OK button is pressed.
	 */
	@Override
	protected void okPressed() {
		// The elements are fetched only to check that the content provider returns some; if it
		// returns null, no result is set.
		Object[] children = m_ContentProvider.getElements(m_InputElement);

		if (children != null) {
			ISelection selection = m_ListViewer.getSelection();
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection sselection = (IStructuredSelection) selection;
				// The result is set only for a structured selection; otherwise the earlier result
				// stays.
				setSelectionResult(sselection.toArray());
			}
		}

		// Called last so the result is in place before the dialog closes with the OK code.
		super.okPressed();
	}
}
