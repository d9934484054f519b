/*
 * Installs the built-in engine jar through an EngineLoader, then wraps the loaded factory so that
 * scanners and detectors reach callers as ScannerProxy and DetectorProxy objects holding a
 * reference back to this factory. The constructor checks storage and context, compares the proxy
 * version saved in shared preferences with Version to decide whether to overwrite, and records the
 * new version once installation succeeds. The static helpers check live update arguments and
 * storage directories and copy jar resources to disk.
 */
package com.lanretro.starmobile.stapler.jarjar.mse.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretro.starmobile.engine.LiveUpdatePackage;
import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityEngineFactory;
import com.lanretro.starmobile.engine.MobileSecurityScanner;
import com.lanretro.starmobile.engine.MseScanState;
import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudParameter;
import com.lanretro.starmobile.stapler.jarjar.engine.EngineException;
import com.lanretro.starmobile.stapler.jarjar.common.loader.EngineLoader;
import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;
import com.lanretro.starmobile.stapler.jarjar.mse.proxy.control.MseProxy;
import com.lanretro.starmobile.stapler.jarjar.mse.proxy.control.MseProxyBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The proxy of the MSE factory.
 */
public final class MseFactoryProxy implements MobileSecurityEngineFactory {
    /**
     * A single ReentrantReadWriteLock whose two views are readLock and writeLock: any number of
     * threads may hold readLock together, while writeLock shuts them all out.
     */
    private final ReadWriteLock lock;
    final Lock readLock;
    final Lock writeLock;

    /**
     * The internal MSE engine factory
     */
    MobileSecurityEngineFactory factory;

    boolean enabled;

    /**
     * The detector given to user
     */
    DetectorProxy engineWrapper;

    /**
     * The storage directory
     */
    final File storageDir;

    /**
     * Used to open the "mse_proxy_preference" shared preferences and passed to the EngineLoader.
     */
    final Context context;

    /**
     * The engine loader
     */
    final EngineLoader engineLoader;

    /**
     * A null or non-directory storage, or a null context, throws IllegalArgumentException. An
     * EngineException during install becomes a MobileSecurityEngineException with code 3, and an
     * IOException becomes one with code 2.
     */
    public MseFactoryProxy(final Context aContext,
            final File storage) throws MobileSecurityEngineException {
        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();

        enabled = true;

        // Logged before the arguments are checked, so this line appears even when construction
        // then fails.
        MseProxy.getInstance().info("Mobile Security Engine sequence: "
                + Version.SEQUENCE + ", version: " + Version.NAME);
        if (storage == null || !storage.isDirectory()) {
            throw new IllegalArgumentException("Storage directory is not a directory");
        }

        if (aContext == null) {
            throw new IllegalArgumentException("Please provide a valid context");
        }

        storageDir = storage;
        context = aContext;

        // The copier's install writes the bundled MobileSecurityEngine.jar resource into the
        // directory it is given.
        final EngineCopier engineCopier = new EngineCopier(this);
        // The loader is given the entry-point class and its getEngineFactory method by name, the
        // copier, "MseEngineData" and the storage directory. The factory is fetched from it only
        // after installation.
        engineLoader = new EngineLoader(
            context,
            "com.lanretro.starmobile.engine.MobileSecurityEngineEntryPoint",
            "getEngineFactory",
            engineCopier,
            "MseEngineData",
            storage
          );

        try {
            final SharedPreferences pref = context.getSharedPreferences(
                    "mse_proxy_preference",
                    Context.MODE_PRIVATE);
            // overwrite stays true unless both the saved sequence and the saved name match
            // Version. On a first run no sequence is saved, so getLong returns -1, which cannot
            // equal the positive Version.SEQUENCE, and the install overwrites.
            boolean overwrite = true;
            final Long oldSequence = pref.getLong("proxy_sequence", -1L);
            final String oldVersionName = pref.getString("proxy_version_name", "");
            // oldSequence is unboxed and SEQUENCE widened to long for the comparison. The name
            // match ignores case.
            if (Version.SEQUENCE == oldSequence
                    && Version.NAME.equalsIgnoreCase(oldVersionName)) {
                overwrite = false;
            } else {
                MseProxy.getInstance().info("Overwrite installation mse, old version ["
                        + oldVersionName + ", " + oldSequence
                        + "], new version [" + Version.NAME + ", " + Version.SEQUENCE + "]");
            }

            engineLoader.install(overwrite);
            // The preferences are written only after install returns. A failed install therefore
            // leaves the old version recorded, and the next construction overwrites again.
            if (overwrite) {
                final SharedPreferences.Editor editor = context
                        .getSharedPreferences("mse_proxy_preference",Context.MODE_PRIVATE)
                        .edit();
                editor.putLong("proxy_sequence", Version.SEQUENCE);
                editor.putString("proxy_version_name", Version.NAME);
                // commit writes synchronously, so the new version is stored before the factory is
                // fetched.
                editor.commit();
            }
        } catch (EngineException e) {
            throw new MobileSecurityEngineException("Failed to load engine: " + e.getMessage(),
                    e, 3);
        } catch (IOException e) {
            throw new MobileSecurityEngineException(e, 2);
        }

        // The cast expects the loaded entry point to return a MobileSecurityEngineFactory; any
        // other type throws ClassCastException.
        factory = (MobileSecurityEngineFactory)engineLoader.getFactory();

        MseProxy.getInstance().debug("MSE factory proxy initialized successfully");
    }

    /**
     * Create a live update package for the given product with the highest possible sequence
     */
    static LiveUpdatePackage loadLiveUpdatePackage(MseFactoryProxy proxy, String product) {
        LiveUpdatePackage lup = proxy.factory.createLiveUpdatePackage();
        // With Long.MAX_VALUE as its sequence, this package compares greater than or equal to any
        // other sequence number.
        lup.setSequenceNumber(Long.MAX_VALUE);
        lup.setProduct(product);
        return lup;
    }

    /**
     * Validate the parameters of a live update
     */
    static void prepareLiveUpdate(LiveUpdatePackage lup, File contentDir) {
        if (lup == null || contentDir == null) {
            throw new IllegalArgumentException("Null parameters provided to live update");
        }
        if (!contentDir.isDirectory()) {
            String product = lup.getProduct();
            throw new IllegalArgumentException("The LiveUpdate contents directory for " + product
                    + " is not a valid directory:" + contentDir.getAbsolutePath());
        }
    }

    /**
     * Make sure the directory is the storage directory of the given proxy
     */
    static void prepareStorage(MseFactoryProxy proxy, File directory) {
        // Paths are compared as absolute path strings without canonicalising. The same directory
        // reached through ".." or a symlink therefore fails the equality check.
        if (directory == null || !directory.isDirectory()) {
            throw new IllegalArgumentException("Storage directory is not a directory.");
        }
        if (!proxy.storageDir.getAbsolutePath().equals(directory.getAbsolutePath())) {
            throw new IllegalArgumentException("Storage directory is not equal to the one used to create MseFactoryProxy");
        }
    }

    /**
     * Copy a resource file from the resource directory into the target directory
     */
    static void copyResource(File directory, String resourceDir, String fileName) throws IOException {
        File target = new File(directory, fileName);
        // If an existing target cannot be deleted, this is only logged; the copy still goes ahead,
        // and FileOutputStream truncates the old contents.
        if (target.exists() && !target.delete()) {
            MseProxy.getInstance().debug("Failed to deleted the exists file from temp dir, " + target.getAbsolutePath());
        }
        // A separator is added only when resourceDir lacks a trailing one. For example, "/data"
        // and "a.jar" give "/data/a.jar".
        copyResource((!resourceDir.endsWith(File.separator) ? resourceDir + File.separator : resourceDir) + fileName, target);
    }

    /**
     * Copy resource from jar to file
     */
    static void copyResource(String resource, File out) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            IoUtils.prepareFile(out);

            // A leading "/" resolves the resource from the class loader root rather than relative
            // to MseProxyBase's package.
            bis = new BufferedInputStream(
                    MseProxyBase.class.getResourceAsStream(resource)
                );
            bos = new BufferedOutputStream(new FileOutputStream(out));
            IoUtils.copy(bis, bos);
            MseProxy.getInstance().debug("Copied from " + resource
                    + " to " + out.getAbsolutePath()
                    + ", size = " + out.length());
        } finally {
            // The output stream is closed first, then the input. Either may still be null here if
            // an earlier step threw.
            IoUtils.closeQuietly(bos);
            IoUtils.closeQuietly(bis);
        }
    }

    @Override
    public final LiveUpdatePackage createLiveUpdatePackage() {
        try {
            // The read lock lets factory calls run side by side while keeping out any holder of
            // writeLock.
            readLock.lock();
            return factory.createLiveUpdatePackage();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final MudDetector createMud() {
        // Runs without the read lock, unlike the other factory calls. Each call replaces
        // engineWrapper, so only the latest detector is kept.
        final MudDetector realDetector = factory.createMud();
        engineWrapper = new DetectorProxy(this, realDetector);

        return (MudDetector)engineWrapper;
    }

    @Override
    public final MudParameter createMudParameter() {
        // Runs without the read lock, as createMud does.
        return factory.createMudParameter();
    }

    @Override
    public final MseScanState createScanState(MseScanState aScanState, int aScanLevel) {
        try {
            readLock.lock();
            return factory.createScanState(aScanState, aScanLevel);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final MobileSecurityScanner createScanner() {
        try {
            readLock.lock();

            final MobileSecurityScanner realScanner = factory.createScanner();

            // Callers receive only the ScannerProxy, which is given this factory along with the
            // real scanner.
            return new ScannerProxy(this, realScanner);
        } finally {
            readLock.unlock();
        }
    }
}
