/*
 * Wraps a MobileSecurityScanner behind the owner's read/write locks and an initialized flag, and
 * records each setting written through it so it can be replayed onto a new scanner. A live update
 * for the engine product replaces the whole engine. It loads the new jar through the owner's
 * engine loader, creates and initializes a new scanner (and a detector when the owner has a
 * detector wrapper), commits, then swaps the delegate and the owner's factory. If any of that
 * fails, it rolls back to the loader's current engine; if that also fails, it falls back to the
 * built-in engine with bundled definitions and tree data. In every failure case it then rethrows
 * the original error. Read-only calls share the read lock, while calls that change the delegate or
 * its data take the write lock.
 */
package com.lanretro.starmobile.stapler.jarjar.mse.proxy;

import android.content.Context;

import com.lanretro.starmobile.engine.LiveUpdatePackage;
import com.lanretro.starmobile.engine.MobileSecurityEngineException;
import com.lanretro.starmobile.engine.MobileSecurityEngineFactory;
import com.lanretro.starmobile.engine.MobileSecurityScanner;
import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudException;
import com.lanretro.starmobile.stapler.jarjar.mse.proxy.control.MseProxy;
import com.lanretro.starmobile.stapler.jarjar.engine.EngineException;
import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ScannerProxy implements MobileSecurityScanner {
    final MseFactoryProxy owner;
    private      boolean                          initialized;
    /**
     * Keyed by setting id with the last written value kept; initializeScanner replays these onto
     * every new scanner so settings survive an engine swap.
     */
    private final Map<Integer, Object>            persistedSettings;
    /**
     * Null only during an engine swap in onLiveUpdate, which holds the write lock throughout.
     */
    private       MobileSecurityScanner delegate;

    public ScannerProxy(MseFactoryProxy owner, MobileSecurityScanner delegate) {
        this.owner = owner;
        this.initialized = false;
        this.persistedSettings = new ConcurrentHashMap<Integer, Object>();
        this.delegate = delegate;
    }

    /**
     * Property 2 must be an Integer; it is unboxed and widened to long, and any other type fails
     * the cast with ClassCastException.
     */
    private static long readSequenceNumber(MobileSecurityScanner scanner) {
        return (Integer) scanner.getProperty(2);
    }

    /**
     * Copies the bundled definitions resource into a private app directory, builds a package for
     * the definitions product through the owner, and hands both to this.delegate. The temporary
     * directory is removed afterwards, and a delete failure is only logged. An IOException becomes
     * error code 2.
     */
    private void loadBuiltInDefinitions() throws MobileSecurityEngineException {
        MseProxy.getInstance().info("Load the build-in definition");
        File pkgTmpDir = null;
        try {
            pkgTmpDir = owner.context.getDir("mse-build-in-def", Context.MODE_PRIVATE);

            // extract the zip file
            MseFactoryProxy.copyResource(pkgTmpDir, "/com/lanretro/starmobile/stapler/jarjar/mse/proxy/data/defs/", "malwaredefs.bin");

            LiveUpdatePackage lup = MseFactoryProxy.loadLiveUpdatePackage(owner, "Norton Mobile Security Virus Definitions");

            delegate.onLiveUpdate(lup, pkgTmpDir);

        } catch (IOException ex) {
            throw new MobileSecurityEngineException("Exception to extract build in defintion file" + ex.getMessage(), ex, 2);
        } finally {
            try {
                IoUtils.deleteDirectory(pkgTmpDir);
            } catch (IOException e) {
                MseProxy.getInstance().warn("Failed to delete temp dir of buildin definition but swallow it", e);
            }
            MseProxy.getInstance().info("Load build-in definition completed");
        }

    }

    /**
     * With fallback enabled, only error code 4 is recovered, by loading built-in definitions.
     * Because loadBuiltInDefinitions feeds this.delegate rather than the scanner argument, the
     * fallback caller assigns the delegate first. Settings are replayed only after initialization,
     * successful or recovered.
     */
    private void initializeScanner(MobileSecurityScanner scanner, boolean fallBackToBuiltIn) throws MobileSecurityEngineException {
        try {
            scanner.initialize(owner.storageDir);
        } catch (MobileSecurityEngineException e) {
            if (!fallBackToBuiltIn) {
                throw e;
            }
            if (e.getErrorCode() == 4) {
                // the definitions could not be read, load the built-in ones instead
                loadBuiltInDefinitions();
            } else {
                throw e;
            }
        }

        try {
            for (Integer id : persistedSettings.keySet()) {
                scanner.setSetting(id, persistedSettings.get(id));
            }
        } catch (IllegalArgumentException e) {
            // rethrow as an implementation exception
            throw new MobileSecurityEngineException("Exception to reset the persist setting: " + e.getMessage(), 3);
        }

    }

    /**
     * The new detector is used only when the wrapper's first package has a sequence number above
     * 0; otherwise the wrapper keeps its current delegate. Any MudException becomes an engine
     * exception with the same error code.
     */
    private void initializeDetector(MudDetector detector, boolean fallBackToBuiltInTree) throws MobileSecurityEngineException {
        try {
            List<LiveUpdatePackage> lups = (List<LiveUpdatePackage>) owner.engineWrapper.getProperty(1);
            if (lups != null && lups.size() > 0) {
                LiveUpdatePackage pkg = lups.get(0);
                if (pkg.getSequenceNumber() > 0) {
                    detector.initialize(owner.storageDir);

                    // Without fallback, a detector that found no tree data fails with code 103,
                    // which sends onLiveUpdate into its rollback.
                    if (!DetectorProxy.hasValidTreeData(detector)) {
                        if (!fallBackToBuiltInTree) {
                            throw new MudException("failed to load the tree data from ping/pong", 103);
                        }
                        //load the in-built tree data
                        owner.engineWrapper.loadBuiltInTree();
                    }
                    
                    // Swapped in last, so the wrapper never holds a detector that failed the
                    // tree-data check.
                    owner.engineWrapper.setDelegate(detector); //Update the delegate
                }
            }
        } catch (MudException e) {
            throw new MobileSecurityEngineException("fail to reinitialzie mud after live update mse", e.getErrorCode());
        }
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("MSE has not been initialized");
        }
    }

    /**
     * Read-only calls like this share the read lock, so they may run together but never during an
     * engine swap or definition load.
     */
    @Override
    public final long getDefinitionSequenceNumber(int detectorId) {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.getDefinitionSequenceNumber(detectorId);
        } finally {
            owner.readLock.unlock();
        }
    }

    @Override
    public final Map getGreywareDetails(String detector, String threatName) {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.getGreywareDetails(detector, threatName);
        } finally {
            owner.readLock.unlock();
        }
    }

    @Override
    public final Object getProperty(int id) {
        try {
            owner.readLock.lock();
            checkInitialized();
            // Id 5 returns an unmodifiable list whose first entry describes the engine itself: its
            // sequence number comes from property 2, with fixed version, language and product. The
            // delegate's own id-5 packages follow it.
            if (id == 5) {
                LiveUpdatePackage lup = owner.factory.createLiveUpdatePackage();
                lup.setSequenceNumber(readSequenceNumber(delegate));
                lup.setVersion("2.5");
                lup.setLanguage("SymAllLanguages");
                lup.setProduct("Norton Mobile Security Engine");


                List<LiveUpdatePackage> lups = new ArrayList<LiveUpdatePackage>();

                lups.add(lup);
                lups.addAll((List<LiveUpdatePackage>) delegate.getProperty(5));

                return Collections.unmodifiableList(lups);
            }
            return delegate.getProperty(id);
        } finally {
            owner.readLock.unlock();
        }
    }

    @Override
    public final Object getSetting(int id) {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.getSetting(id);
        } finally {
            owner.readLock.unlock();
        }
    }

    /**
     * Any MobileSecurityEngineException from preparing storage or from the delegate's initialize
     * leads to the built-in definitions being loaded. If that load throws as well, the exception
     * escapes and initialized stays false.
     */
    @Override
    public final void initialize(File liveUpdateDirectory) throws MobileSecurityEngineException {
        try {
            owner.writeLock.lock();
            MseFactoryProxy.prepareStorage(owner, liveUpdateDirectory);
            delegate.initialize(liveUpdateDirectory);
            initialized = true;
        } catch (MobileSecurityEngineException e) {
            loadBuiltInDefinitions();
            initialized = true;
        } finally {
            owner.writeLock.unlock();
        }
    }

    /**
     * Takes the write lock because it changes the delegate's definitions while scans would hold
     * the read lock.
     */
    @Override
    public final void loadDefinitions(File definitions) {
        try {
            owner.writeLock.lock();
            checkInitialized();
            delegate.loadDefinitions(definitions);
        } finally {
            owner.writeLock.unlock();
        }
    }

    @Override
    public final void loadDefinitions(List definitions) {
        try {
            owner.writeLock.lock();
            checkInitialized();
            delegate.loadDefinitions(definitions);
        } finally {
            owner.writeLock.unlock();
        }
    }

    /**
     * Scans hold only the read lock, so several can run at once but none overlap a live update.
     */
    @Override
    public final List malwareScanFile(Map context) throws MobileSecurityEngineException {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.malwareScanFile(context);
        } finally {
            owner.readLock.unlock();
        }
    }

    /**
     * Wrong input (no jar in the directory, or a sequence number that is not newer) is rejected
     * before the current engine is touched. Any later failure triggers a rollback before the error
     * is rethrown.
     */
    @Override
    public final void onLiveUpdate(LiveUpdatePackage livePack, File filePath) {
        try {
            try {
                owner.writeLock.lock();
                checkInitialized();

                MseFactoryProxy.prepareLiveUpdate(livePack, filePath);

                // Packages for other products go to the current scanner unchanged; the return
                // still passes through the finally block that unlocks.
                if (!"Norton Mobile Security Engine".equalsIgnoreCase(livePack.getProduct())) {
                    //not an engine package, hand it to the current scanner
                    delegate.onLiveUpdate(livePack, filePath);
                    return;
                }

                // Read before the delegate is cleared, because the comparisons below need the
                // running engine's number.
                long oldSeq = readSequenceNumber(delegate);

                File file = new File(filePath, "MobileSecurityEngine.jar");


                if (!file.exists()) {
                    throw new MobileSecurityEngineException("There is no MobileSecurityEngine.jar in directory " + filePath.getAbsolutePath(), 1);
                }

                long newSeq = livePack.getSequenceNumber();
                // The package must be strictly newer: with an old sequence of 10, a package
                // numbered 10 is rejected with code 3, while 11 proceeds.
                if (newSeq <= oldSeq) {
                    String msg = "The LiveUpdate package is not newer than the old one, old sequence is " + oldSeq + ", new sequence is " + newSeq;
                    throw new MobileSecurityEngineException(msg, 3);
                }

                MobileSecurityEngineException mse = null;
                try {
                    MseProxy.getInstance().info("Null the original engine to free the memory");
                    // Dropping the reference lets the old scanner be collected before the new
                    // engine loads; the write lock keeps other calls from seeing the null.
                    this.delegate = null;

                    if (!owner.engineLoader.loadEngine(file)) {
                        throw new MobileSecurityEngineException("Failed to load new MobileScurityEngine.", 5);
                    }

                    final MobileSecurityEngineFactory newFactory = (MobileSecurityEngineFactory) owner.engineLoader.getNewFactory();
                    final MobileSecurityScanner newScanner = newFactory.createScanner();

                    /*
                     * We'd like to check if the new engine is still newer than the active one. If the flag disabled for checking the 
                     * version, it will not check the latest one.
                     */
                    if (!owner.enabled) {
                        MseProxy.getInstance().debug("checkActualEngineSeqAfterLu == false");
                    } else {
                        // Checks the number the loaded engine reports about itself, separately
                        // from the package's number. For example, with an old sequence of 10, a
                        // package labelled 12 whose engine reports 10 is still rejected.
                        long newEngineSeq = readSequenceNumber(newScanner);
                        if (newEngineSeq <= oldSeq) {
                            String msg = "The to be live updated engine is not newer than the old one, old sequence is " + oldSeq + ", new sequence is " + newEngineSeq;
                            throw new MobileSecurityEngineException(msg, 3);
                        }
                    }


                    // Fallback is off here, so any initialization failure sends the update into
                    // the rollback below instead of loading bundled data.
                    initializeScanner(newScanner, false);
                    if (owner.engineWrapper != null) {
                        MudDetector newDetector = newFactory.createMud();
                        initializeDetector(newDetector, false);
                    }

                    // Committed only after both the scanner and the detector initialized; the
                    // factory and delegate are replaced after the commit.
                    owner.engineLoader.commit(true);


                    owner.factory = newFactory;
                    this.delegate = newScanner;

                    MseProxy.getInstance().info("New MobileSecurityScanner is loaded.");

                } catch (MobileSecurityEngineException e) {
                    // Engine exceptions keep their own code; loader and runtime failures map to
                    // code 3, and I/O failures to code 2.
                    mse = e;
                } catch (EngineException ee) {
                    mse = new MobileSecurityEngineException("Failed to load MobileScurityEngine.",
                                                            ee,
                                                            3);
                } catch (IOException e) {
                    mse = new MobileSecurityEngineException(e, 2);
                } catch (RuntimeException re) {
                    mse = new MobileSecurityEngineException("Failed to load MobileScurityEngine.",
                                                            re,
                                                            3);
                }

                if (mse != null) {
                    // failed to load the new engine, restore the original engine
                    owner.engineLoader.commit(false);
                    MseProxy.getInstance().debug("Try to retore the original engine for failed to load the new one: " + mse.getMessage());
                    try {
                        final MobileSecurityEngineFactory f = (MobileSecurityEngineFactory) owner.engineLoader.getCurrentFactory();
                        owner.factory = f;
                        this.delegate = f.createScanner();
                        initializeScanner(this.delegate, false);
                        if (owner.engineWrapper != null) {
                            initializeDetector(owner.factory.createMud(), false);
                        }
                        MseProxy.getInstance().debug("Restore the original engine ok");                    
                    } catch (MobileSecurityEngineException ee) {
                        //fail to restore to the original engine, try to load the built-in defs for last chance
                        MseProxy.getInstance().debug("Failed to re-initialize the original engine after failover from LU, builtin engine and def will be used");
                        try {
                            // Last resort: switches to the built-in engine and enables both
                            // fallbacks, so missing definitions (code 4) or missing tree data load
                            // the bundled copies. Failures here are only logged.
                            owner.engineLoader.fallBackToBuiltIn(true);
                            final MobileSecurityEngineFactory f = (MobileSecurityEngineFactory) owner.engineLoader.getCurrentFactory();
                            owner.factory = f;
                            this.delegate = f.createScanner();
                            initializeScanner(this.delegate, true);
                            if (owner.engineWrapper != null) {
                                initializeDetector(owner.factory.createMud(), true);
                            }
                        } catch (Exception eee) {
                            //Unfortunately, the worst is happen that total failed, just log error here
                            MseProxy.getInstance().error("sorry, but i tried my best to recovery, please restart or reinstall: ", eee);
                        }
                    }
                    // Rethrown even when the restore worked, so the caller always learns that the
                    // update itself failed.
                    throw mse;
                }
            } finally {
                owner.writeLock.unlock();
            }
        } catch (Throwable t) {
            // this method declares no checked exceptions, so pass them on unchecked
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public final List refineBehaviors(List refinedFiles) {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.refineBehaviors(refinedFiles);
        } finally {
            owner.readLock.unlock();
        }
    }

    /**
     * The value is recorded only after the delegate accepts it, so a rejected setting is never
     * replayed onto a later scanner.
     */
    @Override
    public final void setSetting(int id, Object newValue) {
        try {
            owner.writeLock.lock();
            checkInitialized();
            delegate.setSetting(id, newValue);
            persistedSettings.put(id, newValue);
        } finally {
            owner.writeLock.unlock();
        }
    }

    /**
     * Lets checked exceptions such as MobileSecurityEngineException leave onLiveUpdate even though
     * this method declares none. The exception is thrown as is, not wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The RuntimeException return type lets the caller write throw rethrowUnchecked(t),
        // although the method always throws and never returns.
        throw (T) thrown;
    }
}
