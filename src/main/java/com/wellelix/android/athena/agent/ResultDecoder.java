/*
 * Contract for turning a parsed SOAP request into a result object.
 */
package com.wellelix.android.athena.agent;

public interface ResultDecoder {

	public Object decode(SoapRequest request) throws SoapException;
}
