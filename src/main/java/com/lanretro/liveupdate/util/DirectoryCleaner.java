/*
 * Null-tolerant helpers: a null path or stream is ignored, and delete failures are swallowed by
 * commons-io.
 */
package com.lanretro.liveupdate.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Deletes folders with their contents and closes streams without throwing.
 */
public final class DirectoryCleaner {

    public static void deleteRecursively(String path) {
        if (path != null) {
            FileUtils.deleteQuietly(new File(path));
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is caught; a runtime exception from close still reaches the
                // caller.
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
