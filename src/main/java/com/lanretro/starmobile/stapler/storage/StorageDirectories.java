package com.lanretro.starmobile.stapler.storage;

import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.jarjar.b.c.a_2;

import java.io.File;
import java.io.IOException;

/**
 * Contains the Stapler storage subdirectories under app-based storage directory.
 */
public final class StorageDirectories {
    private File mseDir;
    private File berylliumDir;
    private File rootDir;

    /**
     * Constructs and sets up the subdirectories under application based storage.
     *
     * @param rootDir the storage path of Stapler.
     * @throws StaplerException if the failure happens during the operation in storage directory.
     */
    public StorageDirectories(File rootDir) throws StaplerException {
        // Must be assigned first, because createSubDirectory resolves names against it.
        this.rootDir = rootDir;
        // If this throws, the beryllium directory is never attempted.
        mseDir = createSubDirectory("mse");
        berylliumDir = createSubDirectory("beryllium");
    }

    /**
     * Create directory in the storage. If there is already a directory of that name, then just use that.
     * Otherwise, create a new directory (wipe out first, if needed).
     *
     * @param name the directory name.
     * @return the {@link File} object of the directory created.
     * @throws StaplerException if an invalid entry can't be deleted or the directory can't be created.
     */
    private File createSubDirectory(final String name) throws StaplerException {
        // mkdir creates only the last path element, so rootDir must already exist.
        File subDir = new File(rootDir, name);
        // Any entry at this path that is not a writable directory is handed to a_2.a before
        // checkDirectory returns false.
        if (checkDirectory(subDir)) {
            return subDir;
        }
        // After mkdir the entry must be a writable directory. Anything else counts as failure with
        // code 2.
        if (subDir.mkdir() && subDir.isDirectory() && subDir.canWrite()) {
            return subDir;
        }
        String message = "Failed to create sub directory in the storage: " + name;
        a_2.b(subDir);
        throw new StaplerException(message, 2);
    }

    /**
     * Checks if a directory is already there in the storage and writable.
     *
     * @param dir the directory to check.
     * @return true if the directory is already present and writable.
     * @throws StaplerException if the invalid directory can't be deleted.
     */
    private static boolean checkDirectory(File dir) throws StaplerException {
        if (dir.isDirectory() && dir.canWrite()) {
            return true;
        } else {
            try {
                // An IOException here becomes a StaplerException with code 2 and the cause
                // attached.
                a_2.a(dir);
            } catch (IOException e) {
                throw new StaplerException("Cannot clean up the invalid dir", e, 2);
            }
            return false;
        }
    }

    /**
     * @return the Beryllium dedicated subdirectory under the root Storage.
     */
    public File getBerylliumDir() {
        return berylliumDir;
    }

    /**
     * @return the MSE dedicated subdirectory under the root Stapler Storage.
     */
    public File getMseDir() {
        return mseDir;
    }
}
