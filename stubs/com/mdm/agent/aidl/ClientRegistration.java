// Stand-in for the mail client's AIDL parcelable com.mdm.agent.aidl.ClientRegistration (outside code):
// the fields AgentServiceClient fills. Local binding only, so it is not parcelled.
package com.mdm.agent.aidl;

public class ClientRegistration {
	public String servicePackage;
	public String serviceClass;
	public String action;
	public String clientPackage;
	public String clientClass;
}
