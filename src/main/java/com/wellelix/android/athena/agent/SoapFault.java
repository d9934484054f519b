/*
 * Mutable holder for a SOAP fault's code, string, actor and detail. SoapReader fills it from a
 * Fault body element, and SoapWriter requires non-blank code and string and writes the actor only
 * when non-blank.
 */
package com.wellelix.android.athena.agent;

// the parts of a SOAP fault
public final class SoapFault {
	private Object detail = null;
	private String faultActor = null;
	private String faultCode = null;
	private String faultString = null;

	public Object getDetail() {
		return detail;
	}

	public String getFaultActor() {
		return faultActor;
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}

	public void setDetail(Object detail) {
		this.detail = detail;
	}

	public void setFaultActor(String faultActor) {
		this.faultActor = faultActor;
	}

	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}
}
