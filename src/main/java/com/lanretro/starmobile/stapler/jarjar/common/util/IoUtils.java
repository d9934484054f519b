package com.lanretro.starmobile.stapler.jarjar.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zalteno.StreamUtils;

/**
 * File and stream helpers of the engine proxies and loaders.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Removes an existing file and creates the missing parent directories. */
    public static void prepareFile(File file) throws IOException {
        deleteIfExists(file);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory " + parent.getAbsolutePath());
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        StreamUtils.copyLong(in, out);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that fails to close
            }
        }
    }

    public static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Failed to delete " + file.getAbsolutePath());
        }
    }

    /** Deletes the directory and everything in it; a null or missing directory is left alone. */
    public static void deleteDirectory(File dir) throws IOException {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    deleteIfExists(child);
                }
            }
        }
        deleteIfExists(dir);
    }
}
