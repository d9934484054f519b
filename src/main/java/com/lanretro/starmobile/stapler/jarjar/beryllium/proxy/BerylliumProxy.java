package com.lanretro.starmobile.stapler.jarjar.beryllium.proxy;

import com.lanretro.starmobile.beryllium.Beryllium;
import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.BerylliumFactory;
import com.lanretro.starmobile.beryllium.FileReputationCallback;
import com.lanretro.starmobile.beryllium.FileReputationInput;
import com.lanretro.starmobile.beryllium.FileReputationResult;
import com.lanretro.starmobile.beryllium.FileReputationTask;
import com.lanretro.starmobile.beryllium.LiveUpdatePackage;
import com.lanretro.starmobile.beryllium.StreamingFileReputationCallback;
import com.lanretro.starmobile.beryllium.StreamingFileReputationTask;
import com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.logging.BerylliumLogger;
import com.lanretro.starmobile.stapler.jarjar.engine.EngineException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements a proxy for Beryllium SDK to support live update
 */
final class BerylliumProxy implements Beryllium {

    /**
     * Set only after the engine's initialize succeeds and cleared by shutdown. Queries, setSetting
     * and onLiveUpdate throw IllegalStateException while it is false; the cancel calls do not
     * check it.
     */
    private boolean initialized;
    private File storageDirectory;

    private Beryllium engine;

    /**
     * Maps setting types to the values last given to setSetting. They are replayed onto every
     * engine created by a live update or a restore, so settings outlive the engine instance.
     */
    private Map persistedSettings;
    final BerylliumFactoryProxy factoryProxy;

    /**
     * Create a proxy for Beryllium SDK
     * @param berylliumFactoryProxy the factory proxy that owns this engine
     * @param engine the actual engine
     */
    public BerylliumProxy(final BerylliumFactoryProxy berylliumFactoryProxy, final Beryllium engine) {
        this.factoryProxy = berylliumFactoryProxy;
        this.initialized = false;
        if (engine == null) {
            throw new IllegalArgumentException("Invalid beryllium.");
        } else {
            this.persistedSettings = new ConcurrentHashMap();
            this.engine = engine;
        }
    }

    /**
     * Retrieve the sequence from an engine.
     * @param engine the engine
     * @return the sequence
     */
    private static long getEngineSequence(Beryllium engine) {
        // property 2 holds the engine sequence
        return ((Integer) engine.getProperty(2)).intValue();
    }

    /**
     * Restore the factory engine to the original one, built-in engine or the engine from a
     * previous succeeded update, since the testing to the new engine got some unexpected error
     */
    private void restoreOriginalEngine() {
        // The engine field may be null here when called from onLiveUpdate, so a fresh engine is
        // always created from the loader's factory before the write lock is released.
        factoryProxy.delegate = (BerylliumFactory)factoryProxy.loader.getFactory();
        engine = factoryProxy.delegate.createBeryllium();
        try {
            restorePersistedSettings(engine);
            BerylliumLogger.getInstance().debug("Restore the original engine ok");
        } catch (BerylliumException e1) {
            // If the original engine cannot be re-initialized, the built-in engine is reinstalled
            // with overwrite; the engine field keeps the instance that failed.
            BerylliumLogger.getInstance().error("Failed to re-initialize the original engine after failover from LU, builtin engine and def will be used");
            try {
                factoryProxy.loader.install(true);
            } catch (Exception e) {
                // try my best
                BerylliumLogger.getInstance().fatal("sorry, but i tried my best to recovery, please restart or reinstall: ", e);
            }
        }
    }

    /**
     * Make sure beryllum is initialized
     */
    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("engine has not been initialized");
        }
    }

    /**
     * Restore the cached persisted settings in memory to the provided beryllum
     * @param beryllum the beryllum to be reset
     * @throws BerylliumException if setting is bad or engine failure
     */
    private void restorePersistedSettings(Beryllium beryllum) throws BerylliumException {
        // Uses the directory saved by initialize(); initialization runs before any cached setting
        // is replayed.
        beryllum.initialize(storageDirectory);
        try {
            Iterator iter = persistedSettings.keySet().iterator();
            while (iter.hasNext()) {
                int key = (Integer)iter.next();
                beryllum.setSetting(key, persistedSettings.get(key));
            }
        } catch (IllegalArgumentException e) {
            // Turned into a BerylliumException with code 3 so onLiveUpdate handles it like any
            // other load failure and restores the original engine.
            throw new BerylliumException("Exception to reset the persist setting: " + e.getMessage(), 3);
        }
    }

    /**
     * Cancel all requests currently pending.
     */
    @Override
    public final void cancelAllRequests() {
        try {
            // The read lock lets queries run together but excludes initialize, onLiveUpdate,
            // setSetting and shutdown, which change or swap the engine under the write lock.
            factoryProxy.readLock.lock();
            // Cancelling needs no prior initialize; nothing happens while no engine is set.
            if (engine != null) {
                engine.cancelAllRequests();
            }
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

    /**
     * Cancel a specific pending file reputation request.
     */
    @Override
    public final void cancelRequest(final FileReputationTask task) {
        try {
            factoryProxy.readLock.lock();
            if (engine != null) {
                engine.cancelRequest(task);
            }
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

    /**
     * Queries for file reputation synchronously.
     */
    @Override
    public final FileReputationResult getFileReputation(FileReputationInput input) {
        try {
            factoryProxy.readLock.lock();
            ensureInitialized();
            return engine.getFileReputation(input);
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

    /**
     * Queries for file reputation asynchronously.
     */
    @Override
    public final void getFileReputationAsync(FileReputationTask task, FileReputationCallback callback) {
        try {
            factoryProxy.readLock.lock();
            ensureInitialized();
            engine.getFileReputationAsync(task, callback);
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

    /**
     * Returns the value of a specific engine property.
     */
    @Override
    public final Object getProperty(int propertyType) {
        try {
            factoryProxy.readLock.lock();
            ensureInitialized();
            // property 1 lists the live update packages; the engine's own package comes first
            if (propertyType == 1) {
                List packages = new ArrayList();
                LiveUpdatePackage lup = factoryProxy.delegate.createLiveUpdatePackage();
                lup.setLanguage("SymAllLanguages");
                lup.setVersion("1.0");
                lup.setProduct("AppInsight Beryllium");
                lup.setSequenceNumber(getEngineSequence(engine));
                packages.add(lup);
                packages.addAll((List)engine.getProperty(propertyType));
                return Collections.unmodifiableList(packages);
            } else {
                return engine.getProperty(propertyType);
            }
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

    /**
     * Returns the value of a specific engine setting.
     */
    @Override
    public final Object getSetting(int settingType) {
        try {
            factoryProxy.readLock.lock();
            ensureInitialized();
            return engine.getSetting(settingType);
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

    /**
     * Initializes the engine. The storage directory must be the one given to the factory proxy.
     */
    @Override
    public final void initialize(File storageDirectory) throws BerylliumException {
        try {
            factoryProxy.writeLock.lock();
            if (storageDirectory == null || !storageDirectory.isDirectory()) {
                throw new IllegalArgumentException("Storage directory is not a directory.");
            }
            // Paths are compared in absolute form, so a relative and an absolute spelling of the
            // same directory match.
            if (!factoryProxy.storageDirectory.getAbsolutePath().equals(storageDirectory.getAbsolutePath())) {
                throw new IllegalArgumentException("Provided directory is not the same as the one provided to BerylliumFactoryProxy.");
            }
            engine.initialize(storageDirectory);
            // Saved only after the engine accepts it, for reuse when a new engine is initialized.
            this.storageDirectory = storageDirectory;
            initialized = true;
        } finally {
            factoryProxy.writeLock.unlock();
        }

    }

    /**
     * Provides a new Live Update check for the engine to use when processing a file reputation
     * query.  This can only currently be done one at a time.
     */
    @Override
    public final void onLiveUpdate(LiveUpdatePackage liveUpdatePackage, File updateDirectory) throws BerylliumException {
        try {
            factoryProxy.writeLock.lock();
            ensureInitialized();
            if (liveUpdatePackage == null || updateDirectory == null) {
                throw new IllegalArgumentException("Null parameters provided to live update");
            }
            if (!updateDirectory.isDirectory()) {
                String product = liveUpdatePackage.getProduct();
                throw new IllegalArgumentException("The LiveUpdate contents directory for " + product + " is not a valid directory:" + updateDirectory.getAbsolutePath());
            }
            // Only a package whose product matches, ignoring case, replaces the core jar; every
            // other package goes to the current engine unchanged.
            if (!"AppInsight Beryllium".equalsIgnoreCase(liveUpdatePackage.getProduct())) {
                engine.onLiveUpdate(liveUpdatePackage, updateDirectory);
                return;
            } else {
                // beryllium jar was set and call live update
                // if there is an exception:
                // 1. failed to load the new one, recover from the original one
                // 2. the new one was loaded but failed unexpected test, re-load from original one
                // no matter what happened, the exception should be thown out.
                long ecoseq = getEngineSequence(engine);
                File coreJar = new File(updateDirectory, "BerylliumCore.jar");
                if (!coreJar.exists()) {
                    throw new BerylliumException("There is no BerylliumCore.jar in directory " + updateDirectory.getAbsolutePath(), 1);
                }
                long lupseq = liveUpdatePackage.getSequenceNumber();
                // The sequence must strictly increase: a package numbered 7 over an engine at 7 is
                // rejected, while 8 passes. These throws come before the engine is dropped, so no
                // restore runs.
                if (lupseq <= ecoseq) {
                    String errMsg = "The LiveUpdate package is not newer than the old one, old sequence is " + ecoseq + ", new sequence is " + lupseq;
                    throw new BerylliumException(errMsg, 3);
                }
                BerylliumException failure;
                try {
                    BerylliumLogger.getInstance().debug("Null the original beryllium to free the memory");
                    // From here on every checked failure must reach restoreOriginalEngine, since
                    // no engine is held.
                    engine = null;
                    // load the new one
                    coreJar = new File(updateDirectory, "BerylliumCore.jar");
                    if (!factoryProxy.loader.loadUpdate(coreJar)) {
                        throw new BerylliumException("Failed to load new beryllium", 4);
                    } else {
                        BerylliumFactory factory = (BerylliumFactory)factoryProxy.loader.getNewFactory();
                        Beryllium beryllum = factory.createBeryllium();
                        // When ready is false, the loaded engine's own sequence is not compared;
                        // only the package number was checked.
                        if (!factoryProxy.ready) {
                            BerylliumLogger.getInstance().debug("checkActualSeqAfterLu == false");
                        } else {
                            final long actualseq = getEngineSequence(beryllum);
                            if (actualseq <= ecoseq) {
                                String errMsg = "The to be live updated berylium is not newer than the old one, old sequence is " + ecoseq + ", new sequence is " + actualseq;
                                throw new BerylliumException(errMsg, 3);
                            }
                        }
                        // Settings are replayed and the update committed before the delegate and
                        // engine are swapped, so a failure in either leaves the swap undone.
                        restorePersistedSettings(beryllum);
                        factoryProxy.loader.finishUpdate(true);
                        factoryProxy.delegate = factory;
                        engine = beryllum;
                        BerylliumLogger.getInstance().debug("New berylium is loaded");
                        return;
                    }
                } catch (BerylliumException e1) {
                    failure = e1;
                } catch (EngineException e) {
                    failure = new BerylliumException("Failed to load beryllium", e, 3);
                } catch (IOException e) {
                    failure = new BerylliumException(e, 2);
                }
                // The update is closed as failed and the original engine restored, and then the
                // first failure is rethrown.
                factoryProxy.loader.finishUpdate(false);
                BerylliumLogger.getInstance().warn("Try to retore the original engine for failed to load the new one: " + failure.getMessage());
                restoreOriginalEngine();
                throw failure;
            }
        } finally {
            factoryProxy.writeLock.unlock();
        }
    }

    /**
     * Changes the value of a specific engine setting.
     */
    @Override
    public final void setSetting(int settingType, Object value) {
        try {
            factoryProxy.writeLock.lock();
            ensureInitialized();
            engine.setSetting(settingType, value);
            // cache the persist settings and when new engine was loaded, restore them
            if (settingType == 4 && value == null) {
                persistedSettings.remove(settingType);
            } else {
                persistedSettings.put(settingType, value);
            }
        } finally {
            factoryProxy.writeLock.unlock();
        }
    }

    /**
     * Shuts down the engine.
     * */
    @Override
    public final void shutdown() {
        try {
            factoryProxy.writeLock.lock();
            // Runs without checking initialized; later queries throw until initialize is called
            // again.
            engine.shutdown();
            initialized = false;
        } finally {
            factoryProxy.writeLock.unlock();
        }
    }

    /**
     * Obtains a streaming reputation query task.
     */
    @Override
    public final StreamingFileReputationTask startStreamingTask(StreamingFileReputationCallback callback) {
        try {
            factoryProxy.readLock.lock();
            ensureInitialized();
            return engine.startStreamingTask(callback);
        } finally {
            factoryProxy.readLock.unlock();
        }
    }

}
