/*
 * Stand-in for a shaded file and text utility class of the SDK (deleting storage entries,
 * normalising engine names, dumping payloads); hands on to commons-io and commons-codec.
 */
package com.lanretro.starmobile.stapler.jarjar.b.c;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class a_2 {
    private a_2() {
    }

    /** Deletes a file or a whole directory; nothing to do when it does not exist. */
    public static void a(File file) throws IOException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    /** Deletes a file or a whole directory, ignoring failures. */
    public static void b(File file) {
        FileUtils.deleteQuietly(file);
    }

    /** Name for matching ignoring case. */
    public static String a(String name) {
        return name == null ? null : name.toLowerCase(Locale.ENGLISH);
    }

    /** Behavior name as the engine reports it, without surrounding blanks. */
    public static String b(String name) {
        return name == null ? null : name.trim();
    }

    /** Hex dump of a payload for the debug log. */
    public static String a(byte[] data) {
        return data == null ? "null" : Hex.encodeHexString(data);
    }
}
