package com.lanretro.gfs;

import java.io.File;

import com.lanretro.ini.IniParser;
import com.lanretro.ini.IniSection;
import com.lanretro.ini.IniSectionFilter;
import com.lanretro.ini.IniSectionList;

/**
 * <code>IniFile</code> reads string values from a guard file in INI format.
 */
class IniFile extends GuardedFile {

    /**
     * Construct a guarded file and set its absolute pathname to the argument filename.
     */
    IniFile(String fileName) {
        // Sets path directly; no file is read until getIniString.
        super.path = fileName;
    }

    /**
     * This method search the guard file to find the string value matching the provided section and key.
     * @param sectionHeader specifies the name of the section to be searched.
     * @param itemKey is the key to search the section.
     * @return the entry's value as String if found; otherwise returns null.
     * @throws IllegalStateException thrown if the path is empty or the section occurs more than once.
     */
    String getIniString(String sectionHeader, String itemKey) {
        // A null path fails here with NullPointerException, an empty one with
        // IllegalStateException.
        if (0 == this.path.length()) {
            throw new IllegalStateException("IniFile::getIniString(String,String): m_strName must be set");
        }

        File f = new File(this.path);
        // The file is parsed again on every call. ISO-8859-1 maps every byte to a character, so no
        // byte sequence fails to decode.
        final IniParser iniObject = new IniParser(f, "ISO-8859-1");

        // Only sections passing the filter are kept, so size counts occurrences of this header.
        iniObject.setFilter(new IniKeyFilter(sectionHeader));
        iniObject.parse();

        final IniSectionList keyList = iniObject.getSections();

        if (0 == keyList.size()) {
            return null;
        }

        // Headers differing only in case count as the same section, so such pairs also throw.
        if (keyList.size() > 1) {
            throw new IllegalStateException("IniFile::getIniString(String,String): more than one instance of " + sectionHeader + "found");
        }

        return keyList.get(0).getValue(itemKey);
    }

    /**
     * The IniKeyFilter class selects the sections whose name matches a given section header.
     */
    private class IniKeyFilter implements IniSectionFilter {

        private String section;

        IniKeyFilter(String key) {
            this.section = key;
        }

        /**
         * Tests whether the provided section has the wanted name, ignoring case.
         *
         * @param entry is the section found in the file.
         * @return true if the section name matches; otherwise, returns false.
         */
        @Override
        public boolean accept(IniSection entry) {
            boolean ret = false;

            // Case-insensitive: [file-a.txt] and [File-A.TXT] both match.
            if (this.section.equalsIgnoreCase(entry.name)) {
                ret = true;
            }

            return ret;
        }

        /**
         * Adds an accepted section to the result list.
         *
         * @param result receives the accepted section.
         * @param entry is the accepted section.
         */
        @Override
        public void collect(IniSectionList result, IniSection entry) {
            result.add(entry);
        }
    }
}
