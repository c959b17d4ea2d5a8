/*
 * Holds the fields of an email: subject, body, contact name and info, and an ordered map from
 * attachment filename to a compress flag. The string setters ignore null or empty input, so the
 * defaults ("No subject" and empty strings) stay until real text arrives. validateModel accepts
 * any state.
 */
package gov.pelvovio.jem.mail.models;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.util.Map;

public class EmailModel extends AbstractModel implements IEmailModel {
	
	/**
	 * A LinkedHashMap keeps attachments in insertion order. The field is final, so setAttachments
	 * replaces the contents in place.
	 */
	private final Map<String, Boolean> m_Attachments;
	private String m_Body = "";
	private String m_ContactInfo;
	private String m_ContactName;
	private String m_Subject = "No subject";

	/**
	 * Public constructor
	 */
	public EmailModel() {
		// Body and subject get their defaults from the field initializers, and the constructor
		// gives name and info empty strings.
		m_ContactName = "";
		m_ContactInfo = "";
		m_Attachments = Maps.newLinkedHashMap();
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#getAttachments()
	 */
	@Override
	public Map<String, Boolean> getAttachments() {
		// Returns the live map, so a caller's changes alter the model directly.
		return m_Attachments;
	}
	
	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#getBody()
	 */
	@Override
	public String getBody() {
		return m_Body;
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#getContactInfo()
	 */
	@Override
	public String getContactInfo() {
		return m_ContactInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#getContactName()
	 */
	@Override
	public String getContactName() {
		return m_ContactName;
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#getSubject()
	 */
	@Override
	public String getSubject() {
		return m_Subject;
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#setAttachments(java.util.Map)
	 */
	@Override
	public void setAttachments(Map<String, Boolean> p_Filepaths) {
		// Clearing first means passing this model's own map empties it. A null argument makes
		// putAll throw after the map has already been cleared.
		m_Attachments.clear();
		m_Attachments.putAll(p_Filepaths);
	}
	
	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#setBody(java.lang.String)
	 */
	@Override
	public void setBody(String p_Body) {
		// For example, setBody("") keeps the previous body, so no string field can be set back to
		// empty through its setter.
		if (!Strings.isNullOrEmpty(p_Body)) {
			m_Body = p_Body;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#setContactInfo(java.lang.String)
	 */
	@Override
	public void setContactInfo(String p_ContactInfo) {
		if (!Strings.isNullOrEmpty(p_ContactInfo)) {
			m_ContactInfo = p_ContactInfo;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#setContactName(java.lang.String)
	 */
	@Override
	public void setContactName(String p_ContactName) {
		if (!Strings.isNullOrEmpty(p_ContactName)) {
			m_ContactName = p_ContactName;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.mail.models.IEmailModel#setSubject(java.lang.String)
	 */
	@Override
	public void setSubject(String p_Subject) {
		if (!Strings.isNullOrEmpty(p_Subject)) {
			m_Subject = p_Subject;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see gov.pelvovio.jem.internal.model.classes.AbstractModel#validateModel()
	 */
	@Override
	public void validateModel() throws Exception {
		// Do nothing
	}

}
