// Stand-in for the mail client's AIDL parcelable com.mdm.agent.aidl.AgentResult (outside code):
// a command's status (0 = done) and value.
package com.mdm.agent.aidl;

public class AgentResult {
	private final int status;
	private final String value;

	public AgentResult(int status, String value) {
		this.status = status;
		this.value = value;
	}

	public int getStatus() { return status; }

	public String getValue() { return value; }
}
