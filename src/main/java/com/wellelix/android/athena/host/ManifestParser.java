package com.wellelix.android.athena.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a given manifest XML data file.
 */
class ManifestParser {
    
	private List<ManifestItem> items;
	private String baseUrl;
    
	/**
	 * Constructor.
	 * @param input manifest XML data file
     * @param baseUrl base URL to resolve relative links against
	 * @throws IOException if the data cannot be read or parsed
	 */
	public ManifestParser(InputStream input, String baseUrl) throws IOException {
		this.items = null;
		this.baseUrl = null;
        
		if(input == null)
			throw new NullPointerException();
        // A null baseUrl is turned into "", so resolveUrl never builds a URI from null.
        if(baseUrl == null)
            baseUrl = "";

        // create items list and store the baseUrl
		this.items = new ArrayList<ManifestItem>();
        this.baseUrl = baseUrl;
        
		try {
            // check the XML format
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser pick the encoding from the XML declaration or the
            // data.
            parser.setInput(input, null);
            String format = null;
            // nextTag skips whitespace and the prolog. It throws if the first real event is text,
            // and that error surfaces as an IOException.
            if(parser.nextTag() == XmlPullParser.START_TAG)
                format = parser.getName();
            if("manifest".equals(format))
                this.parseManifest(parser);
            else if("rss".equals(format))
                this.parseRss(parser);
            else
                throw new XmlPullParserException("Expected <manifest> or <rss>",
                        parser, null);
		}
		catch(XmlPullParserException ex) {
            // Only the message is kept. Callers see a single checked exception type for both read
            // and format failures.
            throw new IOException(ex.getMessage());
        }

		// The list is wrapped once parsing succeeds, so callers of getItems cannot change it.
		this.items = Collections.unmodifiableList(this.items);
	}
    
	/**
	 * Returns a list of manifest items.
	 * @return a list of manifest items
	 */
	public List<ManifestItem> getItems() {
		return this.items;
	}
    
    /**
     * Parses a <manifest> XML tag.
     * @param parser XML parser
     * @throws IOException if the data cannot be read
     * @throws XmlPullParserException if the data is not a valid manifest
     */
    private void parseManifest(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // walk the <item> tags until the closing </manifest> tag
        while(parser.nextTag() != XmlPullParser.END_TAG) {
            // check <item> tag fields
            if(!"item".equals(parser.getName())) {
                // Only <item> elements may appear directly inside <manifest>. Any other element
                // fails the whole parse, and no partial list is returned.
                throw new XmlPullParserException("Expected <item>", parser, null);
            }
            
            // create new manifest item
            ManifestItem newItem = new ManifestItem();
            
            // parse contents of new manifest item
            newItem.setName(parser.getAttributeValue(null, "name"));
            newItem.setTitle(parser.getAttributeValue(null, "title"));
            newItem.setAuthor(parser.getAttributeValue(null, "author"));
            newItem.setVersion(parser.getAttributeValue(null, "version"));
            // The link is resolved before the empty check. A missing link stays null, becomes "",
            // and is rejected below.
            newItem.setLink(this.resolveUrl(parser.getAttributeValue(null, "link")));
            newItem.setIcon(this.resolveUrl(parser.getAttributeValue(null, "icon")));
            newItem.setFile(parser.getAttributeValue(null, "file"));
            newItem.setType(parser.getAttributeValue(null, "type"));
            newItem.setBlurb(parser.getAttributeValue(null, "blurb"));
            newItem.setPackageName(parser.getAttributeValue(null, "package"));
            newItem.setCategory(parser.getAttributeValue(null, "category"));
            // Matching ignores case. Any other or absent value leaves the priority at 0.
            String priority = parser.getAttributeValue(null, "priority");
            if("required".equalsIgnoreCase(priority))
                newItem.setPriority(3);
            else if("featured".equalsIgnoreCase(priority))
                newItem.setPriority(1);
            
            // ensure that item contents are valid
            if(newItem.getName().length() == 0)
                throw new XmlPullParserException("Expected 'name'", parser, null);
            if(newItem.getTitle().length() == 0)
                throw new XmlPullParserException("Expected 'title'", parser, null);
            if(newItem.getAuthor().length() == 0)
                throw new XmlPullParserException("Expected 'author'", parser, null);
            if(newItem.getVersion().length() == 0)
                throw new XmlPullParserException("Expected 'version'", parser, null);
            if(newItem.getLink().length() == 0)
                throw new XmlPullParserException("Expected 'link'", parser, null);
            
			// add item to parsed list
			this.items.add(newItem);
            
            // go to next tag and make sure it is the end of item tag
            parser.nextTag();
            // Each <item> must have no child elements. Text or a nested tag before </item> makes
            // this check or nextTag throw.
            parser.require(XmlPullParser.END_TAG, null, null);
        }
    }
    
    /**
     * Parses a <rss> XML tag.
     * @param parser XML parser
     */
    private void parseRss(XmlPullParser parser) throws XmlPullParserException {
        throw new XmlPullParserException("<rss> parsing is not yet implemented", parser, null);
    }
    
    /**
     * Resolves the given URL to the base URL.
     * @param url URL to resolve
     * @return resolved URL
     */
    private String resolveUrl(String url) {
        try {
            if(url != null && url.length() > 0)
                url = new URI(this.baseUrl).resolve(url).toString();
        }
        // leave the URL unresolved on error
        catch(Exception ex) {
        }
        // If the URI is malformed, the original string is returned, and null stays null.
        return url;
    }
    
}
