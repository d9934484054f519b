package com.wellelix.android.athena.host;

import com.wellelix.android.athena.agent.Base64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ResponseParser
{
	private SuccessResponse success = null;
	private FailureResponse failure = null;
	
	/**
	 * Parsing happens only here; XmlPullParserException is rethrown as an IOException that keeps
	 * only the message.
	 */
	public ResponseParser(InputStream inputStream) throws IOException
	{
		if (inputStream == null) { throw new NullPointerException(); }
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(inputStream, null);
			
			// nextTag skips whitespace; if the first tag is an end tag, responseTag is null and
			// the else branch below rejects the document.
			String responseTag = (xpp.nextTag() == XmlPullParser.START_TAG) ? xpp.getName() : null;
			if ("success".equals(responseTag))
			{
				success = parseSuccess(xpp);
			}
			else if ("failure".equals(responseTag))
			{
				failure = parseFailure(xpp);
			}
			else
			{
				throw new XmlPullParserException("Expected <success> or <failure>", xpp, null);
			}
		}
		catch (XmlPullParserException e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	public SuccessResponse getSuccess()
	{
		return success;
	}
	
	public FailureResponse getFailure()
	{
		return failure;
	}
	
	private static SuccessResponse parseSuccess(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		SuccessResponse response = new SuccessResponse();
		
		while (xpp.nextTag() != XmlPullParser.END_TAG)
		{
			if (!"file".equals(xpp.getName()))
			{
				throw new XmlPullParserException("Expected < file>", xpp, null);
			}
			
			SuccessResponse.FileEntry fileEntry = new SuccessResponse.FileEntry();
			
			fileEntry.setName(xpp.getAttributeValue(null, "name"));
			fileEntry.setSource(xpp.getAttributeValue(null, "source"));
			fileEntry.setProtection(xpp.getAttributeValue(null, "protection"));
			
			String preserveStr = xpp.getAttributeValue(null, "preserve");
			boolean preserve = false;
			try
			{
				// Only "1" after trimming, or text that Boolean.parseBoolean reads as "true"
				// ignoring case, gives true; a missing, empty or other value such as "yes" gives
				// false.
				preserve = (preserveStr == null || preserveStr.trim().length() <= 0) ? 
						false :
						((preserveStr.trim().equalsIgnoreCase("1")) ? 
						true : Boolean.parseBoolean(preserveStr));
			}
			catch (Exception ex)
			{
				preserve = false;
			}
			fileEntry.setPreserve(preserve);
			
			// The key is stored as given, with no trim and no null-to-"" mapping, so null here
			// means the attribute is absent.
			fileEntry.setKey(xpp.getAttributeValue(null, "key"));
			String str = xpp.nextText().trim();
			if (str.length() > 0)  fileEntry.setData(Base64Codec.decode(str));
			
			if (fileEntry.getName().length() == 0)
			{
				throw new XmlPullParserException("Expected 'name'", xpp, null);
			}
			
			// An entry uses either a key or a source, never both: without a key it needs a
			// non-empty source, and with a key its source must be empty.
			if (fileEntry.getKey() == null)
			{
				if (fileEntry.getSource().length() == 0)
				{
					throw new XmlPullParserException("Expected 'source'", xpp, null);
				}
			}
			else
			{
				if (fileEntry.getSource().length() != 0)
				{
					throw new XmlPullParserException("Unexpected 'source'", xpp, null);
				}
			}
			
			response.getFiles().add(fileEntry);
			
			xpp.require(XmlPullParser.END_TAG, null, null);
		}
		
		return response;
	}
	
	private static FailureResponse parseFailure(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		FailureResponse response = new FailureResponse();
		
		// The error and target attributes come from the <failure> element itself, before any child
		// is read.
		response.setError(xpp.getAttributeValue(null, "error"));
		response.setTarget(xpp.getAttributeValue(null, "target"));
		
		while (xpp.nextTag() != XmlPullParser.END_TAG)
		{
			String tag = xpp.getName();
			
			if ("prompt".equals(tag))
			{
				FailureResponse.Prompt prompt = new FailureResponse.Prompt();
				
				prompt.setName(xpp.getAttributeValue(null, "name"));
				prompt.setType(xpp.getAttributeValue(null, "type"));
				prompt.setHint(xpp.getAttributeValue(null, "hint"));
				prompt.setLabel(xpp.getAttributeValue(null, "label"));
				prompt.setValue(xpp.getAttributeValue(null, "value"));
				
				if (prompt.getName().length() == 0)
				{
					throw new XmlPullParserException("Expected 'name'", xpp, null);
				}
				
				if (prompt.getLabel().length() == 0)
				{
					throw new XmlPullParserException("Expected 'label'", xpp, null);
				}
				
				response.getPrompts().add(prompt);
				
				// <prompt> must be empty: nextTag has to land on its own end tag, or require
				// throws.
				xpp.nextTag();
				xpp.require(XmlPullParser.END_TAG, null, null);
			}
			else if ("hidden".equals(tag))
			{
				// Hidden entries only carry a name and a value through; unlike <prompt>, no
				// attribute is checked.
				FailureResponse.Prompt prompt = new FailureResponse.Prompt();
				
				prompt.setType("hidden");
				prompt.setName(xpp.getAttributeValue(null, "name"));
				prompt.setValue(xpp.getAttributeValue(null, "value"));
				
				response.getPrompts().add(prompt);
				
				xpp.nextTag();
				xpp.require(XmlPullParser.END_TAG, null, null);
			}
			else if ("static".equals(tag))
			{
				FailureResponse.Prompt prompt = new FailureResponse.Prompt();
				
				prompt.setType("static");
				// For <static>, the element's text becomes the label; nextText already leaves the
				// parser on the end tag.
				prompt.setLabel(xpp.nextText());
				
				response.getPrompts().add(prompt);
			}
			else
			{
				throw new XmlPullParserException("Expected <prompt>, <hidden>, or <static>", xpp, null);
			}
		}
		
		return response;
	}
	
	public static class SuccessResponse
	{
		private List<FileEntry> files = new ArrayList<FileEntry>();
		
		public List<FileEntry> getFiles() { return this.files; }
		
		public static class FileEntry
		{
			private String name = "";
			private String source = "";
			private String protection = "";
			private byte[] data = null;
			private boolean preserve = false;
			/**
			 * Defaults to null rather than "", so parseSuccess can tell a missing key attribute
			 * from an empty one.
			 */
			private String key = null;
			
			public String getName() { return this.name; }
			public String getSource() { return this.source; }
			public String getProtection() { return this.protection; }
			public byte[] getData() { return this.data; }
			public boolean isPreserve() { return this.preserve; }
			
			public void setName(String name) { this.name = (name != null) ? name.trim() : ""; }
			public void setSource(String source) { this.source = (source != null) ? source.trim() : ""; }
			public void setProtection(String protection) { this.protection = (protection != null) ? protection.trim() : ""; }
			public void setData(byte[] data) { this.data = data; }
			public void setPreserve(boolean preserve) { this.preserve = preserve; }

			public String getKey() {
				return key;
			}

			public void setKey(String key) {
				this.key = key;
			}
		}
	}
	
	public static class FailureResponse
	{
		private String error = "";
		private String target = "";
		private List<Prompt> prompts = new ArrayList<Prompt>();
		
		public String getError() { return this.error; }
		public String getTarget() { return this.target; }
		public List<Prompt> getPrompts() { return this.prompts; } 
		
		public void setError(String error) { this.error = (error != null) ? error.trim() : ""; }
		public void setTarget(String target) { this.target = (target != null) ? target.trim() : ""; }
		
		/**
		 * Type holds the prompt's type attribute, or "hidden" or "static" for those elements;
		 * string setters trim and turn null into "".
		 */
		public static class Prompt
		{
			private String name = "";
			private String type = "";
			private String hint = "";
			private String label = "";
			private String value = "";
			
			public String getName() { return this.name; }
			public String getType() { return this.type; }
			public String getHint() { return this.hint; }
			public String getLabel() { return this.label; }
			public String getValue() { return this.value; }
			
			public void setName(String name) { this.name = (name != null) ? name.trim() : ""; }
			public void setType(String type) { this.type = (type != null) ? type.trim() : ""; }
			public void setHint(String hint) { this.hint = (hint != null) ? hint.trim() : ""; }
			public void setLabel(String label) { this.label = (label != null) ? label.trim() : ""; }
			public void setValue(String value) { this.value = (value != null) ? value.trim() : ""; }
		}
	}
}
