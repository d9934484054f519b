/*
 * Checks that SOAP messages survive a write and a read: nested CommandResults parameters in a
 * request, a result in a response, and a fault in place of a result.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SoapTest {

	private static byte[] write(SoapResponse response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void requestAndResponseRoundTrip() throws Exception {
		CommandResults inner = new CommandResults();
		// The < must be escaped on write and restored on read.
		inner.add("a < b", "Text");
		// A null value is written and reads back as null.
		inner.add(null, "Missing");
		CommandResults params = new CommandResults();
		params.add(Integer.valueOf(7), "Count");
		params.add(inner, "Info");

		SoapRequest request = new SoapRequest();
		request.setMethodName("GetInfo");
		request.setNamespace("urn:agent");
		request.setParams(params);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writeTo(out);

		SoapRequest read = new SoapRequest();
		read.readFrom(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("GetInfo", read.getMethodName());
		assertEquals("urn:agent", read.getNamespace());
		// Values come back as strings, so the Integer 7 reads back as the text 7.
		assertEquals("7", read.getParams().get("Count"));
		CommandResults info = (CommandResults) read.getParams().get("Info");
		assertEquals("a < b", info.get("Text"));
		assertNull(info.get("Missing"));

		SoapResponse response = new SoapResponse();
		response.setMethodName("GetInfo");
		response.setNamespace("urn:agent");
		CommandResults result = new CommandResults();
		result.addItem("done");
		response.setResult(result);
		SoapResponse back = new SoapResponse();
		back.readFrom(new ByteArrayInputStream(write(response)));
		assertEquals("GetInfo", back.getMethodName());
		// An item added without a name reads back under the method name followed by Result.
		assertEquals("done", back.getResult().get("GetInfoResult"));
	}

	@Test
	public void faultRoundTrip() throws Exception {
		SoapFault fault = new SoapFault();
		fault.setFaultCode("env:Server");
		fault.setFaultString("No such method");
		SoapResponse response = new SoapResponse();
		response.setFault(fault);

		SoapResponse back = new SoapResponse();
		back.readFrom(new ByteArrayInputStream(write(response)));
		assertEquals("env:Server", back.getFault().getFaultCode());
		assertEquals("No such method", back.getFault().getFaultString());
		// A response that carries a fault has no method name after reading.
		assertNull(back.getMethodName());
	}
}
