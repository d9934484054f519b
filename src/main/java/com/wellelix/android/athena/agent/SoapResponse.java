/*
 * Holds a SOAP reply: either a result CommandResults under a method name and namespace, or a
 * SoapFault. SoapReader fills it, dropping a trailing Response from the element name, and
 * SoapWriter appends it again; when a fault is set, the writer ignores method, namespace and
 * result.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SoapResponse {
	private SoapFault fault = null;
	private String methodName = null;
	private String namespace = null;
	private CommandResults result = null;

	public void readFrom(InputStream is) throws SoapException, IOException {
		SoapReader.readResponse(this, is);
	}

	public void writeTo(OutputStream os) throws SoapException, IOException {
		SoapWriter.write(this, os);
	}

	public SoapFault getFault() {
		return fault;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getNamespace() {
		return namespace;
	}

	public CommandResults getResult() {
		return result;
	}

	/**
	 * SoapReader runs this before parsing and again after a failed parse.
	 */
	public void clear() {
		fault = null;
		methodName = null;
		namespace = null;
		result = null;
	}

	public void setFault(SoapFault fault) {
		this.fault = fault;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setResult(CommandResults result) {
		this.result = result;
	}
}
