package gov.pelvovio.jem.internal.view.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.view.interfaces.IDialogView;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * The AbstractJFaceDialog class is the abstract class for windows based on the
 * JFace Dialog object.
 */
public abstract class AbstractJFaceDialog extends AbstractView implements IDialogView {

	/*
	 * FIELDS
	 */

	/** The dialog itself. */
	protected Dialog m_Dialog;

	/** The initial size of the dialog. */
	protected Point m_InitialSize;

	/** The parent of the dialog. */
	protected final Shell m_Parent;

	/** All dialogs should block by default. */
	private boolean m_ShouldBlock;

	/** This specialization for the view's actual type. */
	protected final IDialogView m_This;

	/** The title of the dialog. */
	protected final String m_Title;

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * This constructor creates a new dialog with the passed in title p_Title
	 * and shell parent p_Parent.
	 * 
	 * @param p_Parent
	 *          The dialog's parent.
	 * @param p_Title
	 *          The dialog's title.
	 */
	public AbstractJFaceDialog(final Shell p_Parent, final String p_Title) {
		// Checked before any field is set, so a null parent fails at construction and never leaves
		// a partly built dialog.
		Preconditions.checkArgument(p_Parent != null, "Parent cannot be null.");
		// Kept so subclasses can pass this view as an IDialogView.
		m_This = this;

		m_Parent = p_Parent;
		// A null title turns into an empty string, so m_Title is never null.
		m_Title = MoreObjects.firstNonNull(p_Title, "");
		m_ShouldBlock = true;
		// Default size in pixels, width 600 and height 400, unless a subclass replaces it.
		m_InitialSize = new Point(600, 400);
	}

	/*
	 * METHODS
	 */

	/**
	 * This method creates the SWT widget dialog object used to display to the
	 * user.
	 * 
	 * @return The SWT widget dialog.
	 */
	protected abstract Dialog createDialog();

	/**
	 * This method creates the view.
	 * 
	 * @return The implementing view.
	 */
	@Override
	public IView createView() {
		// createDialog() must not return null; a null stops with an exception here before
		// blockOnOpen is set.
		m_Dialog = Preconditions.checkNotNull(createDialog(), "Dialog is null.");
		// Blocking is read here, so setBlockOnOpen only has an effect if it is called before
		// createView or open.
		m_Dialog.setBlockOnOpen(m_ShouldBlock);
		return this;
	}

	/**
	 * This method gets the initial dimensions of the shell.
	 * 
	 * @return the initial size of the shell.
	 */
	@Override
	public Point getInitialSize() {
		return m_InitialSize;
	}

	/**
	 * This method gets the parent of this dialog.
	 * 
	 * @return The parent of this dialog.
	 */
	protected Shell getParent() {
		return m_Parent;
	}

	/**
	 * This method gets the shell associated with the dialog.
	 * 
	 * @return THe shell associated with the dialog.
	 */
	@Override
	public Shell getShell() {
		// Returns null until createView has built the dialog.
		if (m_Dialog != null) {
			return m_Dialog.getShell();
		}
		return null;
	}

	/**
	 * This method creates the view and opens the dialog. By default, the dialog
	 * blocks on open.
	 *
	 * @return the return code of the dialog.
	 */
	@Override
	public int open() {
		// Each open builds a new dialog through createView, so settings made after the last open
		// are picked up.
		createView();
		return m_Dialog.open();
	}

	/**
	 * This method sets the blocking of the dialog window. The default is
	 * {@code true}.
	 *
	 * @param p_ShouldBlock
	 *          Whether or not to block the dialog window.
	 */
	@Override
	public void setBlockOnOpen(final boolean p_ShouldBlock) {
		m_ShouldBlock = p_ShouldBlock;
	}

	/**
	 * This method sets the visibility of the dialog's shell. Will log an error
	 * if the shell is null.
	 * 
	 * @param p_IsVisible
	 *          True if the view should make itself visible.
	 */
	@Override
	public void setVisible(final Boolean p_IsVisible) {
		Preconditions.checkNotNull(p_IsVisible);
		try {
			// The null check turns a missing shell into the NullPointerException that is logged
			// below, instead of being rethrown.
			Preconditions.checkNotNull(getShell()).setVisible(p_IsVisible);
		} catch (NullPointerException e) {
			log.error("The view's shell is null.",e);
		}
	}
}
