/*
 * Carries an action, a CPA id and a conversation id as three mutable strings; the accessors
 * neither check nor default, so an unset field reads back as null.
 */
package pcc.etax.soap.etaxsoap.dto;

public class CreateSOAPMessageDTO {

	private String action;

	private String cpaId;

	private String conversationId;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCpaId() {
		return cpaId;
	}

	public void setCpaId(String cpaId) {
		this.cpaId = cpaId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

}
