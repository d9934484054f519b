/*
 * Holds one SOAP call: method name, namespace and CommandResults parameters. readFrom replaces all
 * three from a stream through SoapReader, and writeTo serializes them through SoapWriter, which
 * rejects a blank method name and unnamed parameters.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SoapRequest {
	private String methodName = null;
	private String namespace = null;
	private CommandResults params = null;

	public void readFrom(InputStream is) throws SoapException, IOException {
		SoapReader.readRequest(this, is);
	}

	public void writeTo(OutputStream os) throws SoapException, IOException {
		SoapWriter.write(this, os);
	}

	public String getMethodName() {
		return methodName;
	}

	public String getNamespace() {
		return namespace;
	}

	public CommandResults getParams() {
		return params;
	}

	/**
	 * SoapReader runs this before parsing and again after a failed parse, leaving every field
	 * null.
	 */
	public void clear() {
		methodName = null;
		namespace = null;
		params = null;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setParams(CommandResults params) {
		this.params = params;
	}
}
