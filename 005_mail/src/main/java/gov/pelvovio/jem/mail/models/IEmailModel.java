package gov.pelvovio.jem.mail.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Map;

/**
 * Data for one bug or enhancement request built by the email dialog.
 */
public interface IEmailModel extends IModel {

	/**
	 * Returns the map of filenames to attachments, true to compress, false to send as-is
	 * 
	 * @return {@link Map} of {@link String}, {@link Boolean}
	 */
	Map<String, Boolean> getAttachments();
	
	/**
	 * Returns the body of the email
	 * 
	 * @return {@link String}
	 */
	String getBody();

	/**
	 * Returns the contact info of the end user
	 * 
	 * @return {@link String}
	 */
	String getContactInfo();

	/**
	 * Returns the name of the end user sending the email
	 * 
	 * @return {@link String}
	 */
	String getContactName();

	/**
	 * Returns the subject line of the email
	 * 
	 * @return {@link String}
	 */
	String getSubject();

	/**
	 * Sets the map of filenames to attachment, true to compress, false to send as-is
	 * 
	 * @param p_Filepaths	{@link Map} of {@link String}, {@link Boolean}
	 */
	void setAttachments(Map<String, Boolean> p_Filepaths);

	/**
	 * Sets the body of the email
	 * 
	 * @param p_Body	{@link String}
	 */
	void setBody(String p_Body);

	/**
	 * Sets the contact info of the end user
	 * 
	 * @param p_ContactInfo	{@link String}
	 */
	void setContactInfo(String p_ContactInfo);

	/**
	 * Sets the name of the end user sending the email
	 * 
	 * @param p_ContactName	{@link String}
	 */
	void setContactName(String p_ContactName);

	/**
	 * Sets the subject line of the email
	 * 
	 * @param p_Subject	{@link String}
	 */
	void setSubject(String p_Subject);

}
