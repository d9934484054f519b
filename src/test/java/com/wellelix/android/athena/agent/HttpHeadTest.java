/*
 * Checks that HTTP heads round trip. A parsed request exposes its method, resource and headers and
 * writes back only its head. A written 302 response parses back with its status and Location
 * header.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class HttpHeadTest {

	@Test
	public void requestAndResponseHeadsRoundTrip() throws Exception {
		HttpRequest request = new HttpRequest();
		request.parse(new ByteArrayInputStream(
				"GET /index.html HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nAccept: a\r\nAccept: b\r\n\r\nbody".getBytes("US-ASCII")));
		assertEquals("GET", request.getMethod());
		assertEquals("/index.html", request.getResource());
		assertEquals("127.0.0.1:8080", request.getHeader("Host"));
		// Repeated headers merge into one value joined by a comma and a space.
		assertEquals("a, b", request.getHeader("Accept"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.write(out);
		assertEquals("GET /index.html HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nAccept: a, b\r\n\r\n", out.toString("US-ASCII"));

		HttpResponse response = new HttpResponse();
		response.setProtocol("HTTP/1.1");
		response.setStatus(302);
		response.setMessage(HttpResponse.statusText(302));
		response.addHeader("Location", "/home");
		out.reset();
		response.write(out);
		HttpResponse back = new HttpResponse();
		back.parse(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(302, back.getStatus());
		assertEquals("/home", back.getHeader("Location"));
	}
}
