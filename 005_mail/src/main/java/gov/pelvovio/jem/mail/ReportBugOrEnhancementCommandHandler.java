/*
 * Handles a command that opens an email dialog for a bug report or an enhancement request. execute
 * reads the optional "type", "description" and "user" parameters and puts the last two into a new
 * EmailModel. If no type resolves, it asks the user with a modal chooser. For BUG or ENHANCEMENT
 * it builds an EmailDialog and passes model and view to an EmailPresenter. On CANCEL nothing
 * opens, and a failure while starting the presenter is logged and shown in an error dialog.
 */
package gov.pelvovio.jem.mail;

import com.google.common.util.concurrent.Callables;

import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.mail.constants.EmailDialogType;
import gov.pelvovio.jem.mail.constants.IEmailConstants;
import gov.pelvovio.jem.mail.models.EmailModel;
import gov.pelvovio.jem.mail.models.IEmailModel;
import gov.pelvovio.jem.mail.presenters.EmailPresenter;
import gov.pelvovio.jem.mail.views.EmailDialog;
import gov.pelvovio.jem.mail.views.IEmailView;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IParameter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ReportBugOrEnhancementCommandHandler extends AbstractHandler implements IHandler {

	private static final Logger log = Logger.getLogger(ReportBugOrEnhancementCommandHandler.class);

	/**
	 * Each of the three buttons sets the dialog's return code to its type's button ID and closes
	 * the dialog. Afterwards the code is mapped back to a type: pressing Enhancement returns 3,
	 * which gives ENHANCEMENT. Any code other than the BUG or ENHANCEMENT IDs gives CANCEL.
	 */
	private static EmailDialogType promptForType() {
		Dialog dialog = new Dialog(ViewUtil.getShell()) {
			@Override
			protected void buttonPressed(int p_ButtonId) {
				// A button ID that matches none of the three types is ignored, and the dialog
				// stays open.
				if (EmailDialogType.CANCEL.getButtonID() == p_ButtonId) {
					setReturnCode(EmailDialogType.CANCEL.getButtonID());
					close();
				}
				else if (EmailDialogType.BUG.getButtonID() == p_ButtonId) { 
					setReturnCode(EmailDialogType.BUG.getButtonID());
					close();
				}
				else if (EmailDialogType.ENHANCEMENT.getButtonID() == p_ButtonId) { 
					setReturnCode(EmailDialogType.ENHANCEMENT.getButtonID());
					close();
				}
			}
			
			@Override
			protected void configureShell(Shell p_NewShell) {
				super.configureShell(p_NewShell);
				p_NewShell.setText("Create Request");
			}
			
			@Override
			protected void createButtonsForButtonBar(Composite p_Parent) {
				// BUG is created as the default button, so Enter selects it.
				createButton(p_Parent, EmailDialogType.BUG.getButtonID(), EmailDialogType.BUG.getButtonLabel(), true);
				createButton(p_Parent, EmailDialogType.ENHANCEMENT.getButtonID(), EmailDialogType.ENHANCEMENT.getButtonLabel(), false);
				createButton(p_Parent, EmailDialogType.CANCEL.getButtonID(), EmailDialogType.CANCEL.getButtonLabel(), false);
			}
			
			@Override
			protected Control createDialogArea(Composite p_Parent) {
				Composite container = (Composite) super.createDialogArea(p_Parent);
				Label label = new Label(container, SWT.NONE);
				label.setText("What type of request?");
				return container;
			}
		};
		// Blocking makes open() return only once the dialog has closed, so the result reflects the
		// button that was pressed.
		dialog.setBlockOnOpen(true);
		int result = dialog.open();
		
		if (result == EmailDialogType.BUG.getButtonID()) {
			return EmailDialogType.BUG; 
		}
		return (result == EmailDialogType.ENHANCEMENT.getButtonID()) ? EmailDialogType.ENHANCEMENT : EmailDialogType.CANCEL;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent p_Event) throws ExecutionException {
		log.debug("Executing " + this);

		Shell parent = ViewUtil.getShell();
		IEmailModel model = new EmailModel();
		IEmailView view = null;
		EmailDialogType type = null;

		String paramID = IEmailConstants.COMMAND_TYPE_PARAMETER;
		try {
			// When the command declares the parameter, its name is matched by getType. Otherwise
			// the event's parameter value is used. An unknown value or an exception leaves type
			// null, which leads to the prompt below.
			IParameter iParam = p_Event.getCommand().getParameter(paramID);
			if (null != iParam) {
				type = EmailDialogType.getType(iParam.getName()).orElse(null);
			}
			else {
				String parameter = p_Event.getParameter(paramID);
				if (null != parameter) {
					type = EmailDialogType.getType(parameter).orElse(null);
				}
			}
		}
		catch (Exception e) {
			log.warn(String.format("Unable to retrieve parameter: %s", paramID), e);
		}

		// setBody ignores null or empty text, so a missing description keeps the model's empty
		// default body.
		paramID = IEmailConstants.COMMAND_DESCRIPTION_PARAMETER;
		try {
			String parameter = p_Event.getParameter(paramID);
			if (null != parameter) {
				model.setBody(parameter);
			}
		}
		catch (Exception e) {
			log.warn(String.format("Unable to retrieve parameter: %s", paramID), e);
		}

		paramID = IEmailConstants.COMMAND_USER_PARAMETER;
		try {
			String parameter = p_Event.getParameter(paramID);
			if (null != parameter) {
				model.setContactName(parameter);
			}
		}
		catch (Exception e) {
			log.warn(String.format("Unable to retrieve parameter: %s", paramID), e);
		}

		if (null == type) {
			type = promptForType();
		}

		// CANCEL, whether prompted or otherwise reached, falls to default and leaves view null, so
		// no dialog is created.
		switch (type) {
			case BUG:
				view = new EmailDialog(parent, type);
				break;
			case ENHANCEMENT:
				view = new EmailDialog(parent, type);
				break;
				
			default:
				break;
		}
		
		if (null != view) {
			try {
				// Callables.returning wraps the model and the view as callables for the
				// presenter's constructor. Any exception from it is caught below.
				new EmailPresenter(Callables.returning(model), Callables.returning(view));
			}
			catch (Exception e) {
				String message = "Unable to start the email dialog.";
				log.error(message, e);
				ViewUtil.showErrorDialog(String.format("%s%nPlease send an email with a copy of the platform error log to %s", message, IEmailConstants.CONTACT_EMAIL));
			}
		}
		// The command always returns null as its execution result.
		return null;
	}
}
