/*
 * Parses an INI file line by line into IniSection objects held in one IniSectionList that the
 * parser owns and refills on every parse call. A header opens a new current section, and later key
 * lines go into whichever section is current. An optional IniSectionFilter decides whether, and
 * how, each new section lands in the list.
 */
package com.lanretro.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads <code>[name]</code> headers and <code>key=value</code> lines; lines starting with ';' or
 * '#' are comments. A section is kept when the filter (if any) accepts it.
 */
public class IniParser {
    private final File file;
    private final String charset;
    private IniSectionFilter filter;
    private final IniSectionList sections = new IniSectionList();

    public IniParser(File file, String charset) {
        this.file = file;
        this.charset = charset;
    }

    public void setFilter(IniSectionFilter filter) {
        this.filter = filter;
    }

    public void parse() {
        sections.clear();
        IniSection current = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new IniSection();
                    current.name = line.substring(1, line.length() - 1).trim();
                    if (filter == null) {
                        sections.add(current);
                    } else if (filter.accept(current)) {
                        // The filter sees only the name, since keys are added to the section after
                        // it has been collected.
                        filter.collect(sections, current);
                    }
                } else if (current != null && eq > 0 && !line.startsWith(";") && !line.startsWith("#")) {
                    // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Lines
                    // before any header or starting with '=' are ignored, and a repeated key
                    // overwrites the earlier value.
                    current.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    public IniSectionList getSections() {
        return sections;
    }
}
