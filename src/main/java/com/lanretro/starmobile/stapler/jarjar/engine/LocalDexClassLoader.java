/*
 * A parent-first class loader over jar files: the constructor opens every class path jar, read
 * looks a name up first in the in-memory map and then in the open jars in class path order, and
 * findClass and getResourceAsStream are both built on read. cleanup moves every entry not yet in
 * the map into memory and closes the jars, after which lookups are served from the map alone. read
 * and cleanup share the jar list and the map under the instance lock.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;
import com.lanretro.starmobile.stapler.jarjar.core.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads classes and resources from the jar files of its class path, after its parent. The jars
 * stay open while loading; cleanup reads what is left of them into memory and closes them, so
 * the loader keeps working when the engine directory is moved or replaced.
 */
public class LocalDexClassLoader extends ClassLoader {
    /**
     * Kept in class path order, which decides precedence; emptied by cleanup.
     */
    private final List<ZipFile> jars = new ArrayList<ZipFile>();
    /**
     * Filled only by cleanup; read never adds to it, so before cleanup every lookup reads the jar
     * again.
     */
    private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

    public LocalDexClassLoader(String classpath, String optimizedDir, String librarySearchPath, ClassLoader parent) {
        super(parent);
        try {
            // Split on File.pathSeparator, so "/a.jar:/b.jar" on Android opens two jars, and a
            // path that cannot be opened makes ZipFile throw.
            for (String path : classpath.split(File.pathSeparator)) {
                jars.add(new ZipFile(path));
            }
        } catch (IOException e) {
            // Closes the jars opened before the failing one so their file handles are released
            // before the exception leaves.
            cleanup();
            throw new IllegalArgumentException("Cannot open class path " + classpath, e);
        }
    }

    private synchronized byte[] read(String name) {
        byte[] data = entries.get(name);
        try {
            // The loop stops at the first hit, so when /a.jar and /b.jar both hold x/Y.class, the
            // copy in /a.jar wins.
            for (int i = 0; data == null && i < jars.size(); i++) {
                ZipEntry entry = jars.get(i).getEntry(name);
                if (entry != null) {
                    data = readEntry(jars.get(i), entry);
                }
            }
        } catch (IOException e) {
            // A read failure is logged and reported as not found by returning null instead of
            // throwing.
            Logger.getInstance().warn("Failed to read " + name + ": " + e.getMessage());
        }
        return data;
    }

    private static byte[] readEntry(ZipFile jar, ZipEntry entry) throws IOException {
        InputStream in = jar.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Only reached once the parent has failed to load the class; the name "a.b.C" is looked up
        // as "a/b/C.class".
        byte[] data = read(name.replace('.', '/') + ".class");
        if (data == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, data, 0, data.length);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Parent first: the own jars are read only when there is no parent or the parent returns
        // null.
        InputStream in = getParent() != null ? getParent().getResourceAsStream(name) : null;
        byte[] data = in == null ? read(name) : null;
        // The bytes come back as an in-memory stream, so the caller never holds a handle on a jar.
        return data != null ? new ByteArrayInputStream(data) : in;
    }

    /** Keeps the jars' remaining entries in memory and closes the jars. */
    public synchronized void cleanup() {
        for (ZipFile jar : jars) {
            try {
                for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    // Skipping names already in the map keeps the first jar's copy, the same
                    // precedence read uses.
                    if (!entry.isDirectory() && !entries.containsKey(entry.getName())) {
                        entries.put(entry.getName(), readEntry(jar, entry));
                    }
                }
                jar.close();
            } catch (IOException e) {
                Logger.getInstance().warn("Failed to release " + jar.getName() + ": " + e.getMessage());
            }
        }
        // Cleared even when a jar failed, so from now on read consults only the map.
        jars.clear();
    }
}
