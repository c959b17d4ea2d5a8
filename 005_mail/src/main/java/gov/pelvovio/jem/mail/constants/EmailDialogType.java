package gov.pelvovio.jem.mail.constants;

import com.google.common.base.MoreObjects;

import java.util.Optional;

import org.eclipse.core.runtime.Platform;

public enum EmailDialogType {

	/**
	 * The subject prefix is read from the running product, so these constants need an active
	 * product when the enum first loads.
	 */
	BUG(Platform.getProduct().getName()+" Bug Report", 2, "&Bug Fix"),
	/**
	 * CANCEL's subject is never used for a request; its ID and label serve only the chooser
	 * button.
	 */
	CANCEL("Invalid", 1, "&Cancel"),
	ENHANCEMENT(Platform.getProduct().getName()+" Enhancement Request", 3, "&Enhancement");

	/**
	 * Matches case-insensitively, so "Bug" and "BUG" both map to BUG; null or any other text
	 * returns empty.
	 */
	public static Optional<EmailDialogType> getType(String p_CommandParameterName) {
		if ("bug".equalsIgnoreCase(p_CommandParameterName)) {
			return Optional.of(BUG);
		}
		else if ("enhancement".equalsIgnoreCase(p_CommandParameterName)) {
			return Optional.of(ENHANCEMENT);
		}
		return Optional.empty();
	}

	private final int m_ButtonID;
	private final String m_ButtonLabel;
	private final String m_SubjectText;

	/**
	 * Private constructor
	 * 
	 * @param p_SubjectText		{@link String}
	 * @param p_ButtonID		int
	 * @param p_ButtonLabel		{@link String}
	 */
	private EmailDialogType(String p_SubjectText, int p_ButtonID, String p_ButtonLabel) {
		// Null subject or label becomes "" so the getters never return null.
		m_SubjectText = MoreObjects.firstNonNull(p_SubjectText, "");
		m_ButtonID = p_ButtonID;
		m_ButtonLabel = MoreObjects.firstNonNull(p_ButtonLabel, "");
	}
	
	/**
	 * Returns the ID for this dialog type (check this against the return value of {@link Dialog#open()}
	 * 
	 * @return int
	 */
	public int getButtonID() {
		return m_ButtonID;
	}
	
	/**
	 * Returns the button label
	 * 
	 * @return {@link String}
	 */
	public String getButtonLabel() {
		return m_ButtonLabel;
	}
	
	/**
	 * Returns the default subject text
	 * 
	 * @return {@link String}
	 */
	public String getSubjectText() {
		return m_SubjectText;
	}
}
