package com.lanretro.liveupdate.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Deletes folders with their contents and closes streams without throwing.
 */
public final class DirectoryCleaner {

    public static void deleteRecursively(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child.getPath());
            }
        }
        file.delete();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
