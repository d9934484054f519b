/*
 * Manages the engine's files on disk and the factory object loaded from them through two fields:
 * factory is the engine in use, and newFactory is one staged but not yet accepted. The order is
 * install at start, then for each live update loadEngine followed by commit with its outcome, with
 * getNewFactory exposing the staged engine in between. fallBackToBuiltIn throws away the committed
 * update. The loading itself is done by the same-named EngineLoader in the engine package.
 */
package com.lanretro.starmobile.stapler.jarjar.common.loader;

import android.content.Context;

import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;
import com.lanretro.starmobile.stapler.jarjar.core.util.Logger;
import com.lanretro.starmobile.stapler.jarjar.engine.EngineException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps one engine under storage/dataDirName: the built-in copy in "builtin", the committed live
 * update in "update" and an update on trial in "staging", and holds the factory loaded from them.
 * The MSE proxies call it install / loadEngine / commit / getCurrentFactory / fallBackToBuiltIn,
 * the Beryllium proxies load / loadUpdate / finishUpdate / getFactory / install.
 */
public final class EngineLoader {
    private final Context context;
    private final String entryClass;
    private final String factoryMethod;
    private final Installer installer;
    private final File builtInDir;
    private final File updateDir;
    private final File stagingDir;
    /**
     * Engine in use; null until install succeeds. None of these fields is synchronized.
     */
    private Object factory;
    /**
     * Staged engine waiting for commit; cleared at the start of loadEngine and at the end of every
     * commit.
     */
    private Object newFactory;

    public EngineLoader(Context context, String entryClass, String factoryMethod, Installer installer,
            String dataDirName, File storage) {
        this.context = context;
        this.entryClass = entryClass;
        this.factoryMethod = factoryMethod;
        this.installer = installer;
        // All three folders sit under storage/dataDirName; none is created here.
        File root = new File(storage, dataDirName);
        builtInDir = new File(root, "builtin");
        updateDir = new File(root, "update");
        stagingDir = new File(root, "staging");
    }

    /**
     * Loads the committed update, else the built-in engine. Overwrite drops the update and copies
     * the built-in engine again; it is copied as well when none is installed.
     */
    public void install(boolean overwrite) throws EngineException, IOException {
        if (overwrite) {
            IoUtils.deleteDirectory(updateDir);
            IoUtils.deleteDirectory(builtInDir);
        }
        // A missing or removed built-in folder is recreated and refilled by the installer; an
        // existing one is reused without checking its contents.
        if (!builtInDir.isDirectory()) {
            makeDirectory(builtInDir);
            installer.install(builtInDir);
        }
        // An existing update folder wins over the built-in one; if loading throws, factory keeps
        // its previous value.
        factory = loadFrom(updateDir.isDirectory() ? updateDir : builtInDir);
    }

    public void load(boolean overwrite) throws EngineException, IOException {
        install(overwrite);
    }

    /** Drops the live update and loads the built-in engine. */
    public void fallBackToBuiltIn(boolean overwrite) throws EngineException, IOException {
        // With the update folder gone, install can only load the built-in engine.
        IoUtils.deleteDirectory(updateDir);
        install(overwrite);
    }

    /** Stages the jar and loads it; the result stays pending until commit. */
    public boolean loadEngine(File jar) throws EngineException, IOException {
        newFactory = null;
        // Each staging starts from an empty folder, so files left by an earlier uncommitted
        // attempt are gone.
        IoUtils.deleteDirectory(stagingDir);
        makeDirectory(stagingDir);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(jar);
            // Only the jar is copied, under its own file name; the file passed in stays where it
            // was.
            out = new FileOutputStream(new File(stagingDir, jar.getName()));
            IoUtils.copy(in, out);
        } finally {
            // Both streams are closed even when opening or copying fails.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
        // If loading throws, newFactory stays null and the staged files remain until the next
        // loadEngine or commit.
        newFactory = loadFrom(stagingDir);
        return newFactory != null;
    }

    public boolean loadUpdate(File jar) throws EngineException, IOException {
        return loadEngine(jar);
    }

    public Object getNewFactory() {
        return newFactory;
    }

    /**
     * On success the staged engine becomes the current one and the update loaded on later starts;
     * otherwise it is dropped and the current engine stays.
     */
    public void commit(boolean success) {
        try {
            // A true outcome with nothing staged falls through to the discard branch.
            if (success && newFactory != null) {
                // factory switches before the folders move, so this process uses the staged engine
                // from here on.
                factory = newFactory;
                IoUtils.deleteDirectory(updateDir);
                // The rename turns staging into the update folder that install loads on later
                // starts.
                if (!stagingDir.renameTo(updateDir)) {
                    Logger.getInstance().warn("Failed to keep the engine update " + stagingDir);
                }
            } else {
                IoUtils.deleteDirectory(stagingDir);
            }
        } catch (IOException e) {
            // Folder clean-up errors are only logged; commit never passes an IOException to its
            // callers.
            Logger.getInstance().warn("Failed to clean engine directory: " + e.getMessage());
        }
        // Cleared in every case, so a second commit with no new loadEngine only deletes the
        // staging folder again.
        newFactory = null;
    }

    public void finishUpdate(boolean success) {
        commit(success);
    }

    public Object getFactory() {
        return factory;
    }

    public Object getCurrentFactory() {
        return factory;
    }

    private Object loadFrom(File dir) throws EngineException {
        // Hands over this loader's entry class and factory method; getEngine of the returned
        // object is the factory.
        return com.lanretro.starmobile.stapler.jarjar.engine.EngineLoader
                .loadEngine(dir, context, entryClass, factoryMethod).getEngine();
    }

    private static void makeDirectory(File dir) throws IOException {
        // An existing folder is accepted; only a failed mkdirs on a missing one raises
        // IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to create directory " + dir.getAbsolutePath());
        }
    }
}
