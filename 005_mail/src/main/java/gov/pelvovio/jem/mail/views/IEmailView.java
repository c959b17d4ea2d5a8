/*
 * Declares the email view that EmailDialog implements: setters supply the initial body, contact
 * details and file include flags, getters read back what the user entered, and open with
 * setBlockOnOpen shows it.
 */
package gov.pelvovio.jem.mail.views;

import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.mail.constants.EmailDialogType;

import java.util.Map;

public interface IEmailView extends IView {
    String getBody();

    String getContactInfo();

    String getContactName();

    Map<String, Boolean> getFiles();

    String getSubject();

    EmailDialogType getType();

    int open();

    void setBlockOnOpen(boolean p_Block);

    void setBody(String p_Body);

    void setContactInfo(String p_Info);

    void setContactName(String p_Name);

    void setFiles(Map<String, Boolean> p_Files);
}
