/*
 * Accepts readable non-directory files whose names end in .jar, .apk or .zip. Names are
 * lower-cased with Locale.US, so the default locale cannot change the comparison.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

final class JarFileFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        if (!file.isDirectory() && file.canRead()) {
            String name = file.getName().toLowerCase(Locale.US);
            return name.endsWith(".jar") || name.endsWith(".apk") || name.endsWith(".zip");
        } else {
            return false;
        }
    }
}
