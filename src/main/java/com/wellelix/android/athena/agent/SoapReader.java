/*
 * Parses a SOAP envelope from a stream into a SoapRequest or SoapResponse with a namespace-aware
 * SAX parser. The callbacks track progress in parseState bits and build the method element's
 * children on a stack of ParseNode, each becoming a String, null or nested CommandResults entry of
 * its parent. When the method element closes, its CommandResults become the request params, the
 * response result, or a SoapFault if the response method is the envelope's Fault. A missing
 * Envelope, Body or method, or any parse error, clears the target and throws.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class SoapReader {
	private SoapRequest request = null;
	private SoapResponse response = null;
	/**
	 * Bit flags: 1, 2 and 4 record that Envelope, Body and the method element have opened; 0x10
	 * and 0x20 mark being inside Envelope and Body. E.g. after Envelope, Body and the method start
	 * it is 0x37.
	 */
	private int parseState = 0;
	private Stack<ParseNode> elementStack = null;
	/**
	 * Holds text received since the last start or end tag, which for a leaf element is its full
	 * content.
	 */
	private StringBuilder textBuffer = null;

	// internal constructors
	private SoapReader(SoapRequest request) {
		if (request == null)
			throw new NullPointerException();

		this.request = request;
	}

	private SoapReader(SoapResponse response) {
		if (response == null)
			throw new NullPointerException();

		this.response = response;
	}

	private void parse(InputStream is) throws SoapException, IOException {
		// Clears the target first, so even a null stream leaves it emptied.
		reset();
		if (is == null)
			throw new NullPointerException();
		try {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				// The SaxHandler callbacks run inside this call, so parseState is final when it
				// returns; the checks below run in order Envelope, Body, method, and the first one
				// missing names the error.
				sp.parse(is, new SaxHandler());

				// check post conditions
				if ((parseState & 1) == 0)
					throw new SoapException("Missing Envelope");
				if ((parseState & 2) == 0)
					throw new SoapException("Missing Body");
				if ((parseState & 4) == 0)
					throw new SoapException("Missing Method");
			} catch (SAXException e) {
				// Wrapped so callers see only SoapException or IOException from parsing.
				throw new SoapException(e);
			} catch (ParserConfigurationException e) {
				throw new SoapException(e);
			}
		} catch (Throwable t) {
			// discard partially parsed data on failure
			reset();
			// Rethrown unchanged; the compiler accepts this because the try body can only throw
			// SoapException, IOException or unchecked types.
			throw t;
		}
	}

	/**
	 * Reset the state of this instance.
	 */
	private void reset() {
		// The constructor sets only one of request and response, so only that target is cleared.
		if (request != null)
			request.clear();
		else if (response != null)
			response.clear();

		parseState = 0;
		elementStack = new Stack<ParseNode>();
		textBuffer = new StringBuilder();
	}

	private void onStartElement(String namespaceUri, String localName, Attributes attributes) {
		textBuffer.setLength(0);

		// Only an Envelope in the SOAP 1.1 namespace starts processing; elements before it fall
		// through every branch and are ignored.
		if ((parseState & 1) == 0 && namespaceUri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Envelope")) {
			// Element is "http://schemas.xmlsoap.org/soap/envelope/:Envelope"

			parseState |= 1; // has opened Envelope
			parseState |= 0x10; // in Envelope
		}

		else if ((parseState & 0x10) != 0) {
			// is in an Envelope

			if ((parseState & 2) == 0 && namespaceUri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Body")) {
				// Element is "http://schemas.xmlsoap.org/soap/envelope/:Body"

				parseState |= 2; // has opened Body
				parseState |= 0x20; // in Body
			}

			else if ((parseState & 0x20) != 0) {
				// is in a Body

				if ((parseState & 4) == 0) {
					// The first child of Body becomes the method element whatever its name or
					// namespace. Elements inside Envelope but outside Body, such as a Header,
					// match no branch and are ignored.
					parseState |= 4; // has opened Method

					if (request != null) {
						request.setMethodName(localName);
						request.setNamespace(namespaceUri);
					} else if (response != null) {
						String methodName;

						// A trailing Response is dropped, e.g. GetInfoResponse becomes GetInfo; 8
						// is the length of Response.
						if (localName.endsWith("Response"))
							methodName = localName.substring(0, localName.length() - 8);
						else
							methodName = localName;

						response.setMethodName(methodName);
						response.setNamespace(namespaceUri);
					}

					// Root node of the stack; its struct collects the method's parameters.
					elementStack.push(new ParseNode(ParseNode.KIND_STRUCT));
				}

				else {
					// is in a Method (is in a value)

					if (!elementStack.empty()) {
						// A child starts as KIND_VALUE and becomes text at its end tag, or a
						// struct if it gets a child element. Elements after the method has closed
						// find the stack empty and are skipped.
						ParseNode pn = new ParseNode(localName);

						// An xsi:nil of 1 or true makes the node null, so its text is ignored,
						// though a child element still turns it into a struct.
						String nil = attributes.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
						if (nil != null && (nil.equals("1") || nil.equals("true")))
							pn.setKind(ParseNode.KIND_NULL);

						elementStack.push(pn);
					}
				}
			}
		}
	}

	private void onEndElement(String namespaceUri, String localName) {
		String text = "";
		if (textBuffer.length() > 0) {
			text = textBuffer.toString();
			textBuffer.setLength(0);
		}

		// Body and Envelope end tags only clear their flags; every other end tag pops the stack.
		if ((parseState & 0x20) != 0 && namespaceUri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Body")) {
			// Element is "/http://schemas.xmlsoap.org/soap/envelope/:Body"

			parseState &= ~0x20; // clear in Body
		}

		else if ((parseState & 0x10) != 0 && namespaceUri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Envelope")) {
			// Element is "/http://schemas.xmlsoap.org/soap/envelope/:Envelope"

			parseState &= ~0x10; // clear in Envelope
		}

		else {
			// inside body, inside envelope

			if (!elementStack.empty()) {
				// The popped node gets its text; setValue ignores it for null and struct nodes.
				ParseNode pn = elementStack.pop();
				pn.setValue(text);

				if (!elementStack.empty()) {
					ParseNode parent = elementStack.peek();
					// Adding to the parent turns a KIND_VALUE parent into a struct, so an element
					// with children becomes a nested CommandResults.
					parent.addChild(pn);
				} else {
					// An empty stack means the method element itself closed; its root node is
					// built as a struct and setValue never changes that, so the cast holds.
					CommandResults params = (CommandResults) pn.getValue();
					if (request != null)
						request.setParams(params);
					else if (response != null) {
						String namespace = response.getNamespace();
						String methodName = response.getMethodName();
						if (namespace.equals("http://schemas.xmlsoap.org/soap/envelope/") && methodName.equals("Fault")) {
							SoapFault fault = new SoapFault();

							try {
								// Each field is looked up in its own try, so a lookup that throws
								// IllegalArgumentException skips only that field; non-String
								// values for code, string and actor are dropped.
								Object value = params.getValue("faultcode");
								if (value instanceof String)
									fault.setFaultCode((String) value);
							} catch (IllegalArgumentException e) {
							}
							try {
								Object value = params.getValue("faultstring");
								if (value instanceof String)
									fault.setFaultString((String) value);
							} catch (IllegalArgumentException e) {
							}
							try {
								Object value = params.getValue("faultactor");
								if (value instanceof String)
									fault.setFaultActor((String) value);
							} catch (IllegalArgumentException e) {
							}
							try {
								fault.setDetail(params.getValue("detail"));
							} catch (IllegalArgumentException e) {
							}

							response.setFault(fault);
							// Method name and namespace are cleared so a fault response carries
							// only the fault, which SoapWriter then writes as an env:Fault.
							response.setMethodName((String) null);
							response.setNamespace(null);
						} else
							response.setResult(params);
					}
				}
			}
		}
	}

	private void onCharacters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so they are appended.
		textBuffer.append(ch, start, length);
	}

	public static void readRequest(SoapRequest request, InputStream is) throws SoapException, IOException {
		new SoapReader(request).parse(is);
	}

	public static void readResponse(SoapResponse response, InputStream is) throws SoapException, IOException {
		new SoapReader(response).parse(is);
	}

	private final class SaxHandler extends DefaultHandler {
		public SaxHandler() {
		}

		public void startElement(String namespaceUri, String localName, String qName, Attributes attreibutes) {
			onStartElement(namespaceUri, localName, attreibutes);
		}

		public void endElement(String namespaceUri, String localName, String qName) {
			onEndElement(namespaceUri, localName);
		}

		public void characters(char[] ch, int start, int length) {
			onCharacters(ch, start, length);
		}

		// never resolve external entities
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	}

	/**
	 * Stack entry for one element: its local name plus a value whose type follows kind.
	 */
	private static final class ParseNode {
		public final static int KIND_VALUE = 0; // no value yet
		public final static int KIND_NULL = 1; // value is null
		public final static int KIND_TEXT = 2; // value is String
		public final static int KIND_STRUCT = 3; // value is CommandResults

		private int kind = KIND_VALUE;
		private String name = null;
		private Object value = null;

		public ParseNode(int kind) {
			setKind(kind);
		}

		public ParseNode(String name) {
			setName(name);
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public void setKind(int kind) {
			this.kind = kind;
			// Changing kind discards the old value; a struct starts with an empty CommandResults.
			value = null;
			switch (kind) {
			case KIND_STRUCT:
				value = new CommandResults();
				break;
			default:
				break;
			}
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			// Only KIND_VALUE and KIND_TEXT nodes take text, so an empty leaf ends as the empty
			// string rather than null.
			if (kind != KIND_NULL && kind != KIND_STRUCT) {
				kind = KIND_TEXT;
				this.value = value;
			}
		}

		public void addChild(ParseNode child) {
			// A node gaining its first child becomes a struct, which is how a nil-marked element
			// with children ends up as a struct.
			if (kind != KIND_STRUCT)
				setKind(KIND_STRUCT);

			CommandResults parentStruct = (CommandResults) value;
			// Children are added in document order under their element local names.
			parentStruct.add(child.getValue(), child.getName());
		}
	}
}
