/*
 * Gathers the constants for the mail commands: command IDs, the parameter keys that the handler
 * reads, a contact address, field names for a post request, and secure preferences with their
 * defaults. The class is final and its constructor is private, so it is never subclassed or
 * instantiated, even though its name reads like an interface.
 */
package gov.pelvovio.jem.mail.constants;

import gov.pelvovio.jem.internal.preferences.ISecurePreference;
import gov.pelvovio.jem.internal.preferences.SecurePreference;

/**
 * !!!! Do not extend this !!!!
 * 
 */
public final class IEmailConstants {

	public static final String COMMAND_BOTH_ID = "gov.pelvovio.jem.mail.reportbugorenhancementcommand";
	public static final String COMMAND_BUG_ID = "gov.pelvovio.jem.mail.reportbugcommand";
	public static final String COMMAND_DESCRIPTION_PARAMETER = "description";
	public static final String COMMAND_ENHANCEMENT_ID = "gov.pelvovio.jem.mail.reportenhancementcommand";
	/**
	 * The value of this parameter is matched case-insensitively against "bug" or "enhancement" by
	 * EmailDialogType.getType.
	 */
	public static final String COMMAND_TYPE_PARAMETER = "type";
	public static final String COMMAND_USER_PARAMETER = "user";
	/**
	 * This address is shown in the handler's error dialog when the email dialog cannot be started.
	 */
	public static final String CONTACT_EMAIL = "feedback@reports.example";
	public static final String POST_FIELD_APPLICATION = "Application";
	public static final String POST_FIELD_DESCRIPTION = "Description";
	public static final String POST_FIELD_FILE = "File";
	public static final String POST_FIELD_FILENAME = "FileName";
	/**
	 * Each SecurePreference here gets a key, a display label and a default value.
	 */
	public static final ISecurePreference POST_URL = new SecurePreference("POST_URL", "Post URL", "https://script.google.com/macros/s/SCRIPT_DEPLOYMENT_ID/exec");

	@Deprecated
	public static final ISecurePreference SMTP_AUTH_PWD = new SecurePreference("SMTP_AUTH_PWD", "Email user's password", "");
	@Deprecated
	public static final ISecurePreference SMTP_AUTH_USER = new SecurePreference("SMTP_AUTH_USER", "Email user", "");
	@Deprecated
	public static final ISecurePreference SMTP_HOST_AUTH = new SecurePreference("SMTP_HOST_AUTH", "Use authentication", "true");
	@Deprecated
	public static final ISecurePreference SMTP_HOST_NAME = new SecurePreference("SMTP_HOST_NAME", "SMTP Host", "smtp.gmail.com");
	/**
	 * The port default is passed as an int, unlike the string defaults around it.
	 */
	@Deprecated
	public static final ISecurePreference SMTP_HOST_PORT = new SecurePreference("SMTP_HOST_PORT", "SMTP Port", 465);
	@Deprecated
	public static final ISecurePreference SMTP_TRANSPORT_PROTOCOL = new SecurePreference("SMTP_TRANSPORT_PROTOCOL", "SMTP Transport Protocol", "smtps");

	/**
	 * Private constructor
	 */
	private IEmailConstants() {
		// Do nothing
	}

}
