/*
 * Loads the Beryllium engine core through an EngineLoader and then forwards every factory call to
 * the factory the core supplies. Construction checks its arguments and compares the proxy version
 * recorded in SharedPreferences with Version. On a mismatch it asks the loader to overwrite the
 * installed core, then records the new version. The create methods all share one read lock while
 * they call the delegate, and only createBeryllium wraps its result in a BerylliumProxy.
 */
package com.lanretro.starmobile.stapler.jarjar.beryllium.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretro.starmobile.beryllium.Beryllium;
import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.BerylliumFactory;
import com.lanretro.starmobile.beryllium.BerylliumScanState;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileReputation;
import com.lanretro.starmobile.beryllium.FileReputationInput;
import com.lanretro.starmobile.beryllium.FileReputationResult;
import com.lanretro.starmobile.beryllium.FileReputationTask;
import com.lanretro.starmobile.beryllium.LiveUpdatePackage;
import com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.logging.BerylliumLogger;
import com.lanretro.starmobile.stapler.jarjar.engine.EngineException;
import com.lanretro.starmobile.stapler.jarjar.common.loader.EngineLoader;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class BerylliumFactoryProxy
        implements
        BerylliumFactory {

    /**
     * Each create method holds the read lock, so many can run at once; only a holder of writeLock
     * would block them.
     */
    private ReadWriteLock lockFactory = new ReentrantReadWriteLock();

    Lock readLock = lockFactory.readLock();

    Lock writeLock = lockFactory.writeLock();

    boolean ready = true;

    File storageDirectory;

    EngineLoader loader;

    /**
     * Set only as the last step of a constructor that did not throw, so every create call on a
     * built proxy has a delegate.
     */
    BerylliumFactory delegate;

    public BerylliumFactoryProxy(
            Context application,
            File storageDirectory)
            throws
            BerylliumException {

        BerylliumLogger.getInstance().debug(
                "BerylliumProxy sequence: " + Version.SEQUENCE + ", version: " + Version.NAME);

        // The directory is checked before the context, so when both are invalid the exception
        // names the directory.
        if (storageDirectory == null || !storageDirectory.isDirectory()) {

            throw
                    new IllegalArgumentException(
                            "Storage directory is not a directory.");
        }
        if (application == null) {

            throw
                    new IllegalArgumentException(
                            "Please provide a valid context.");
        }

        this.storageDirectory = storageDirectory;

        // The callback gets this proxy and is handed to the loader as its Installer, the step that
        // places the core jar.
        CoreInstallerCallback installer = new CoreInstallerCallback(this);

        this.loader =
                new EngineLoader(
                        application,
                        "com.lanretro.starmobile.beryllium.BerylliumEntryPoint",
                        "getEngineFactory",
                        installer,
                        "BerylliumEngineData",
                        storageDirectory);
        try {
            // The default of -1 for a missing sequence can never equal Version.SEQUENCE, so a
            // first run on a device always forces an overwrite.
            SharedPreferences prefs = application.getSharedPreferences(
                    "beryllium_proxy_pref_name", Context.MODE_PRIVATE);
            long proxySquence = prefs
                    .getLong("recordedProxySequenceLong", -1);
            String currentProxyVersion = prefs
                    .getString("recordedProxyVersionName", "");

            boolean shouldOverwriteInstallation = false;

            if (Version.SEQUENCE != proxySquence
                    || !Version.NAME.equalsIgnoreCase(currentProxyVersion)) {
                shouldOverwriteInstallation = true;
                BerylliumLogger.getInstance().debug(
                        "Overwrite installation beryllium, old version ["
                                + currentProxyVersion + ", "
                                + proxySquence + "], new version ["
                                + Version.NAME + ", "
                                + Version.SEQUENCE + "]");
            } else {
                shouldOverwriteInstallation = false;
            }

            // The version is recorded only after load returns, so a failed load keeps the old
            // record and the next construction tries the overwrite again.
            this.loader.load(shouldOverwriteInstallation);
            if (shouldOverwriteInstallation) {

                SharedPreferences.Editor editor = application.getSharedPreferences(
                        "beryllium_proxy_pref_name", Context.MODE_PRIVATE).edit();
                editor.putLong(
                        "recordedProxySequenceLong",
                        Version.SEQUENCE);
                editor.putString(
                        "recordedProxyVersionName",
                        Version.NAME);
                // commit writes synchronously, so the record is on disk before the factory is
                // fetched.
                editor.commit();
            }
        } catch (EngineException e) {
            // Engine failures map to code 3 and I/O failures to code 2. In both cases the
            // constructor throws, so no half-built proxy reaches the caller.
            throw
                    new BerylliumException(
                            "Failed to load Beryllium core.",
                            e,
                            3);
        } catch (IOException e) {
            throw
                    new BerylliumException(
                            e,
                            2);
        }

        // The loader's factory is cast without a check; a core that returns some other type fails
        // here with ClassCastException.
        delegate = (BerylliumFactory) loader.getFactory();
        BerylliumLogger.getInstance().info("Beryllium factory proxy initialized successfully");
    }

    @Override
    public Beryllium createBeryllium() {

        try {

            readLock.lock();

            // This is the only method that wraps its product: it pairs the engine's Beryllium with
            // this proxy. The other methods return the delegate's objects directly.
            BerylliumProxy beryllium = new BerylliumProxy(this, delegate.createBeryllium());

            return beryllium;

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public FileInfo createFileInfo() {

        try {

            readLock.lock();

            return delegate.createFileInfo();

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public FileReputation createFileReputation() {

        try {

            readLock.lock();

            return delegate.createFileReputation();

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public FileReputationInput createFileReputationInput() {

        try {

            readLock.lock();

            return delegate.createFileReputationInput();

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public FileReputationResult createFileReputationResult() {

        try {

            readLock.lock();

            return delegate.createFileReputationResult();

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public FileReputationTask createFileReputationTask() {

        try {

            readLock.lock();

            return delegate.createFileReputationTask();

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public LiveUpdatePackage createLiveUpdatePackage() {

        try {

            readLock.lock();

            return delegate.createLiveUpdatePackage();

        } finally {

            readLock.unlock();
        }
    }

    @Override
    public BerylliumScanState createScanState(BerylliumScanState state) {

        try {

            readLock.lock();

            // The given state is passed through to the delegate unchanged.
            return delegate.createScanState(state);

        } finally {

            readLock.unlock();
        }
    }

}
