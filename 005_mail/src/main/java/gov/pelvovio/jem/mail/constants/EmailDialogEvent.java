/*
 * Names the two user actions the email dialog can report.
 */
package gov.pelvovio.jem.mail.constants;

public enum EmailDialogEvent {
	SEND_SELECTED,
	SYSTEM_PROPERTIES_SELECTED
}
