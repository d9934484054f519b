/*
 * Serializes a SoapRequest or SoapResponse as a UTF-8 SOAP 1.1 envelope onto a stream.
 * writeEnvelope validates the method name first, then writes either the method element with one
 * child per parameter or, for a response carrying a fault, an env:Fault element. writeElement
 * recurses into nested CommandResults and maps null to xsi:nil, and writeEscaped escapes text,
 * while element names and the namespace are written unescaped. The writer is flushed but not
 * closed, so the caller keeps ownership of the stream.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

final class SoapWriter {
	private SoapRequest request = null;
	private SoapResponse response = null;
	/**
	 * Created inside writeEnvelope and wraps the caller's stream without closing it.
	 */
	private OutputStreamWriter writer = null;
	
	//internal constructors
	private SoapWriter(SoapRequest request) {
		if (request == null)
			throw new NullPointerException();
		
		this.request = request;
	}
	
	private SoapWriter(SoapResponse response) {
		if (response == null)
			throw new NullPointerException();
		
		this.response = response;
	}
	
	private void writeEnvelope(OutputStream os) throws SoapException, IOException {
		try {
			SoapFault fault = null;
			String methodName = null;
			String namespace = null;
			CommandResults params = null;
			
			if (os == null)
				throw new NullPointerException();
			
			// A response with a fault skips method validation entirely and takes the fault branch
			// below.
			if (response != null)
				fault = response.getFault();
			
			if (fault == null) {
				if (request != null) {
					methodName = request.getMethodName();
					namespace = request.getNamespace();
					params = request.getParams();
				} else if (response != null) {
					methodName = response.getMethodName();
					namespace = response.getNamespace();
					params = response.getResult();
				}
				// The method name is checked before anything is written, so a blank name throws
				// with the stream untouched.
				if (methodName == null)
					methodName = "";
				else
					methodName = methodName.trim();
				if (methodName.length() == 0)
					throw new SoapException("Missing Method");
				if (namespace == null)
					namespace = "";
				else
					namespace = namespace.trim();
			}
			
			writer = new OutputStreamWriter(os, "UTF-8");
			
			//write XML header
			writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			writeRaw("<env:Envelope");
			writeRaw(" xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"");
			writeRaw(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			writeRaw("<env:Body>");
			
			if (fault == null) {
				writeRaw("<");
				writeRaw(methodName);
				// Responses get the suffix that SoapReader strips, e.g. method GetInfo is written
				// as GetInfoResponse.
				if (response != null)
					writeRaw("Response");
				// The namespace is declared as the default xmlns on the method element, so the
				// unprefixed parameter elements inherit it.
				if (namespace.length() > 0) {
					writeRaw(" xmlns=\"");
					writeRaw(namespace);
					writeRaw("\"");
				}
				writeRaw(">");
				
				int count = 0;
				if (params != null)
					count = params.getCount();
				for (int i = 0; i < count; i++) {
					String name = params.getNameAt(i);
					Object value = params.getValueAt(i);
					
					// Unnamed response values get names derived from the method: for GetInfo,
					// index 0 becomes GetInfoResult and index 2 becomes GetInfoResult3; requests
					// reject them.
					if (name.length() == 0) {
						if (response != null) {
							name = methodName + "Result";
							if (i > 0)
								name = name + Integer.toString(i + 1);
						} else
							throw new SoapException("Unnamed Parameter");
					}
					
					writeElement(name, value);
				}
				
				writeRaw("</");
				writeRaw(methodName);
				if (response != null)
					writeRaw("Response");
				writeRaw(">");
			} else {
				// Unlike the method name, fault fields are checked after the envelope opening has
				// been written; on failure the finally block flushes what was written so far.
				String faultCode = fault.getFaultCode();
				if (faultCode == null)
					faultCode = "";
				else
					faultCode = faultCode.trim();
				if (faultCode.length() == 0)
					throw new SoapException("Missing Fault Code");
				
				String faultString = fault.getFaultString();
				if (faultString == null)
					faultString = "";
				else
					faultString = faultString.trim();
				if (faultString.length() == 0)
					throw new SoapException("Missing Fault String");
				
				String faultActor = fault.getFaultActor();
				if (faultActor == null)
					faultActor = "";
				else
					faultActor = faultActor.trim();
				
				Object detail = fault.getDetail();
				
				writeRaw("<env:Fault>");
				
				writeRaw("<faultcode>");
				writeEscaped(faultCode);
				writeRaw("</faultcode>");
				
				writeRaw("<faultstring>");
				writeEscaped(faultString);
				writeRaw("</faultstring>");
				
				// The actor is optional and omitted when blank.
				if (faultActor.length() > 0) {
					writeRaw("<faultactor>");
					writeEscaped(faultActor);
					writeRaw("</faultactor>");
				}
				
				if (detail != null) {
					// Detail goes through writeElement like a parameter, so it may be a String, a
					// supported scalar or a nested CommandResults.
					writeElement("detail", detail);
				}
				
				writeRaw("</env:Fault>");
			}
			
			writeRaw("</env:Body></env:Envelope>");
			
		} finally {
			// Flushing in finally pushes out buffered output even when an exception is thrown; a
			// flush error is swallowed.
			try {
				if (writer != null)
					writer.flush();
			} catch (IOException e) {
				//ignore, cannot flush
			}
		}
	}
	
	private void writeRaw(String str) throws IOException {
		writer.write(str);
	}
	
	/**
	 * Escapes &, < and > and drops control characters below 0x20 other than tab, LF and CR. pos0
	 * to pos1 is the pending unchanged run, written in one call before each replacement. E.g. for
	 * "a<b", 'a' extends the run to 1, '<' writes "a" then "&lt;" and moves both to 2, and "b" is
	 * written after the loop.
	 */
	private void writeEscaped(String str) throws IOException {
		if (str == null)
			return;
		int len = str.length();
		int pos0 = 0;
		int pos1 = 0;
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			String repl = null;
			switch (ch) {
			case '&':
				repl = "&amp;";
				break;
			case '<':
				repl = "&lt;";
				break;
			case '>':
				repl = "&gt;";
				break;
			case '\t':
			case '\n':
			case '\r':
				break;
			default:
				if (ch < 0x20)
					repl = "";
				break;
			}
			
			if (repl == null) {
				pos1++;
				continue;
			}
			
			if (pos1 - pos0 > 0)
				writer.write(str, pos0, pos1 - pos0);
			
			writer.write(repl);
			pos0 = pos1 = i + 1;
		}
		
		// When nothing was replaced the run covers the whole string, which is written in one call.
		if (pos1 - pos0 == len)
			writer.write(str);
		else if (pos1 - pos0 > 0)
			writer.write(str, pos0, pos1 - pos0);
	}
	
	private void writeElement(String name, Object value) throws SoapException, IOException {
		if (name == null || name.length() == 0)
			throw new SoapException("Unnamed Value");
		
		// Null becomes a self-closing element with xsi:nil, which SoapReader reads back as null.
		if (value == null) {
			writeRaw("<");
			writeRaw(name);
			writeRaw(" xsi:nil=\"1\"/>");
		} else if (value instanceof CommandResults) {
			writeRaw("<");
			writeRaw(name);
			writeRaw(">");
			
			CommandResults params = (CommandResults)value;
			// Nested entries recurse, so an unnamed entry at any depth throws Unnamed Value.
			for (int i = 0, count = params.getCount(); i < count; i++) {
				writeElement(params.getNameAt(i), params.getValueAt(i));
			}
			
			writeRaw("</");
			writeRaw(name);
			writeRaw(">");
		} else {
			// Booleans become 1 or 0, dates go through Utilities.formatDate, and the other
			// supported numbers use toString; any other type, e.g. a byte array, throws
			// Unsupported Type.
			String valueStr = null;
			
			if (value instanceof String)
				valueStr = (String)value;
			else if (value instanceof Integer)
				valueStr = value.toString();
			else if (value instanceof Boolean)
				valueStr = (((Boolean)value).booleanValue() ? "1" : "0");
			else if (value instanceof Date)
				valueStr = Utilities.formatDate(((Date)value));
			else if (value instanceof Long)
				valueStr = value.toString();
			else if (value instanceof Short)
				valueStr = value.toString();
			else if (value instanceof Float)
				valueStr = value.toString();
			else if (value instanceof Double)
				valueStr = value.toString();
			
			if (valueStr == null)
				throw new SoapException("Unsupported Type: " + value.getClass().getName());
			
			writeRaw("<");
			writeRaw(name);
			writeRaw(">");
			
			writeEscaped(valueStr);
			
			writeRaw("</");
			writeRaw(name);
			writeRaw(">");
		}
	}
	
	//static methods
	public static void write(SoapRequest request, OutputStream os) throws SoapException, IOException {
		// A fresh writer per call, so no state carries over between writes.
		new SoapWriter(request).writeEnvelope(os);
	}
	
	public static void write(SoapResponse response, OutputStream os) throws SoapException, IOException {
		new SoapWriter(response).writeEnvelope(os);
	}
}
