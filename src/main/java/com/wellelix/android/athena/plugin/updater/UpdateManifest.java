package com.wellelix.android.athena.plugin.updater;

import com.wellelix.android.athena.agent.Base64Codec;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements an update manifest contains files to be downloaded.
 */
/* package */ class UpdateManifest {

    /** The file list. */
    private List<FileEntry> files = null;

    /** The push list. */
    private List<PushEntry> pushes = null;

    /** The update flags. */
    private int flags = 0;

    /**
     * Creates a new instance by parsing the XML data.
     *
     * @param input the XML data stream
     * @throws IOException if an I/O error occurs
     */
    public UpdateManifest(InputStream input) throws IOException {
        if (input == null) {
            throw new NullPointerException();
        }

        // Create the file list.
        files = new ArrayList<FileEntry>();

        // Create the push list.
        pushes = new ArrayList<PushEntry>();

        // Create an XML pull-parser.
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect the encoding itself.
            parser.setInput(input, null);

            // nextTag skips whitespace and comments and throws on other text, so the first element
            // must be <update>.
            int type = parser.nextTag();
            String name = type == XmlPullParser.START_TAG ? parser.getName() : null;

            if (!"update".equals(name)) {
                throw new XmlPullParserException("Expected <update>", parser, null);
            }

            parseBody(parser);
        } catch (XmlPullParserException ex) {
            // Parse errors reach callers as IOException carrying only the message.
            throw new IOException(ex.getMessage());
        }

        // Set the content lists to be read-only.
        files = Collections.unmodifiableList(files);
        pushes = Collections.unmodifiableList(pushes);
    }

    /**
     * Returns the update flags.
     *
     * @return the update flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the update flags.
     *
     * @param flags the update flags
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the list of files to download.
     *
     * @return the list of files to download
     */
    public List<FileEntry> getFiles() {
        return files;
    }

    /**
     * Returns the list of strings to push to other plugins.
     *
     * @return the list of strings to push to other plugins
     */
    public List<PushEntry> getPushes() {
        return pushes;
    }

    /**
     * Parses the body of the update entry.
     *
     * @param parser the pull parser at the start of the update element
     * @throws IOException if an I/O error occurs
     * @throws XmlPullParserException if the data is invalid
     */
    private void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Parse the flags.
        flags = Utilities.parseIntOrDefault(parser.getAttributeValue(null, "flags"), 0);

        // Parse the file list.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            String name = parser.getName();
            if ("file".equals(name)) {
                final FileEntry file = new FileEntry();
                file.setName(parser.getAttributeValue(null, "name"));
                file.setSource(parser.getAttributeValue(null, "source"));
                file.setProtection(parser.getAttributeValue(null, "protection"));
                final String preserve = parser.getAttributeValue(null, "preserve");
                try {
                    // "1" or a case-insensitive "true" gives true, and anything else gives false.
                    // Only the "1" check is trimmed, so " true " is false.
                    final boolean flag = preserve != null && preserve.trim().length() > 0 ? (preserve.trim().equalsIgnoreCase("1") ? true : Boolean.parseBoolean(preserve)) : false;
                    file.setPreserve(flag);
                } catch (Exception ex) {
                }

                // Unlike the other attributes, the key is not trimmed and stays null when absent.
                file.setKey(parser.getAttributeValue(null, "key"));

                final String data = parser.nextText().trim();
                if (data.length() > 0) {
                    // Inline content is Base64; whitespace-only text means the file has no inline
                    // content.
                    final byte buf[] = Base64Codec.decode(data);
                    file.setContent(buf);
                }

                // A file needs a name and exactly one of inline content or a source URL.
                if (file.getName().length() == 0) {
                    throw new XmlPullParserException("Expected 'name'", parser, null);
                } else if (file.getContent() == null) {
                    if (file.getSource().length() == 0) {
                        throw new XmlPullParserException("Expected 'source'", parser, null);
                    }
                } else if (file.getSource().length() != 0) {
                    throw new XmlPullParserException("Unexpected 'source'", parser, null);
                }

                files.add(file);
                parser.require(XmlPullParser.END_TAG, null, null);
            } else if ("push".equals(name)) {
                final PushEntry push = new PushEntry();
                // The text is trimmed by setText; a nested element throws.
                push.setText(parser.nextText());
                pushes.add(push);
            } else {
                throw new XmlPullParserException("Expected < file> or <push>", parser, null);
            }
        }
    }

    /**
     * Represents a string to be forwarded.
     */
    public static class PushEntry {

        /** The string value. */
        private String text = "";

        /**
         * Creates a new instance.
         */
        public PushEntry() {
        }

        /**
         * Returns the text to push.
         *
         * @return the text to push
         */
        public String getText() {
            return text;
        }

        /**
         * Sets the text to push.
         *
         * @param text the text to push
         */
        public void setText(String text) {
            // Null becomes "" so getText never returns null.
            this.text = text != null ? text.trim() : "";
        }

    }

    /**
     * Represents a file to be downloaded.
     */
    public static class FileEntry {

        /** The file name. */
        private String name = "";

        /** The download URL. */
        private String source = "";

        /** The destination protection. */
        private String protection = "";

        /** The file body. */
        private byte content[] = null;

        /** Whether the file should be preserved. */
        private boolean preserve = false;

        /** The installation key. */
        private String key = null;

        /**
         * Creates a new instance.
         */
        public FileEntry() {
        }

        /**
         * Returns the name of the file.
         *
         * @return the name of the file
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the source url of the file.
         *
         * @return the source url of the file
         */
        public String getSource() {
            return source;
        }

        /**
         * Returns the destination protection for the file.
         *
         * @return the destination protection for the file
         */
        public String getProtection() {
            return protection;
        }

        /**
         * Returns the file content.
         *
         * @return the file content
         */
        public byte[] getContent() {
            return content;
        }

        /**
         * Returns whether the file should be preserved.
         *
         * @return {@code true} if the file should be preserved
         */
        public boolean isPreserve() {
            return preserve;
        }

        /**
         * Sets the file name.
         *
         * @param name the file name
         */
        public void setName(String name) {
            // The name, source and protection setters trim and map null to "", so their getters
            // never return null and the length checks in parseBody are safe.
            this.name = name != null ? name.trim() : "";
        }

        /**
         * Sets the file source URL.
         *
         * @param source the file source URL
         */
        public void setSource(String source) {
            this.source = source != null ? source.trim() : "";
        }

        /**
         * Sets the destination protection.
         *
         * @param protection the destination protection
         */
        public void setProtection(String protection) {
            this.protection = protection != null ? protection.trim() : "";
        }

        /**
         * Sets the file content.
         *
         * @param content the file content
         */
        public void setContent(byte[] content) {
            // Null content means the file must be fetched from its source URL.
            this.content = content;
        }

        /**
         * Sets whether the file should be preserved.
         *
         * @param preserve {@code true} if the file should be preserved
         */
        public void setPreserve(boolean preserve) {
            this.preserve = preserve;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

    }

}
