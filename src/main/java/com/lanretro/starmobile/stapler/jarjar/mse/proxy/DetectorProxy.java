/*
 * Wraps a MudDetector so that its interface calls run under the owning MseFactoryProxy's
 * read/write locks, and all but initialize first require an initialized flag. initialize prepares
 * storage, initializes the delegate, and checks whether the delegate reports a tree-data package
 * with a positive sequence number. If it does not, the tree data bundled as a class-path resource
 * is fed to the delegate as if it were a live update. detect and getProperty share the read lock.
 * initialize, onLiveUpdate and setDelegate take the write lock, so the delegate can be replaced
 * only while no read call is running.
 */
package com.lanretro.starmobile.stapler.jarjar.mse.proxy;

import android.content.Context;

import com.lanretro.starmobile.engine.LiveUpdatePackage;
import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudException;
import com.lanretro.starmobile.mud.MudParameter;
import com.lanretro.starmobile.stapler.jarjar.mse.proxy.control.MseProxy;
import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class DetectorProxy implements MudDetector {
    final MseFactoryProxy owner;
    /**
     * Set only after initialize completes without an exception, so a failed initialize leaves
     * detect, getProperty and onLiveUpdate throwing IllegalStateException.
     */
    private boolean initialized;
    private MudDetector delegate;

    public DetectorProxy(MseFactoryProxy owner, MudDetector delegate) {
        this.owner = owner;
        this.initialized = false;
        this.delegate = delegate;
    }

    /**
     * Takes no lock of its own; it is called from initialize under the write lock and by
     * ScannerProxy while it holds the write lock, and it always feeds the current delegate.
     */
    final void loadBuiltInTree() throws MudException {
        MseProxy.getInstance().debug("Load the in-built tree data");
        File pkgTmpDir = null;
        try {
            pkgTmpDir = owner.context.getDir("mud-build-in-tree-data", Context.MODE_PRIVATE);

            // extract the zip file
            MseFactoryProxy.copyResource(pkgTmpDir, "/com/lanretro/starmobile/stapler/jarjar/mse/proxy/data/trees/", "mudtreedata.bin");

            LiveUpdatePackage lup = MseFactoryProxy.loadLiveUpdatePackage(owner, "Malicious Unknown Detector Tree Data");
            delegate.onLiveUpdate(lup, pkgTmpDir);

        } catch (IOException ex) {
            // Only IOException is wrapped, with code 102; a MudException from the delegate's
            // onLiveUpdate passes through unchanged.
            throw new MudException("Exception to extract build in tree data file" + ex.getMessage(), ex, 102);
        } finally {
            try {
                // Runs whether or not the load succeeded; a delete failure is only logged, so it
                // cannot hide the load's own result.
                IoUtils.deleteDirectory(pkgTmpDir);
            } catch (IOException e) {
                MseProxy.getInstance().warn("Failed to delete temp dir of buildin tree data but swallow it", e);
            }
            MseProxy.getInstance().info("Load build-in tree data completed");
        }

    }

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("MUD has not been initialized");
        }
    }

    /**
     * Property 1 is cast to a list of packages; only the first entry with a case-insensitive
     * product match decides, and a sequence number of 0 or less, or no match, counts as no tree
     * data.
     */
    public static boolean hasValidTreeData(MudDetector detector) {
        List<LiveUpdatePackage> lups = (List<LiveUpdatePackage>) detector.getProperty(1);
        for (LiveUpdatePackage lup : lups) {
            if (lup.getProduct().equalsIgnoreCase("Malicious Unknown Detector Tree Data")) {
                return lup.getSequenceNumber() > 0;
            }
        }
        return false;
    }

    
    /**
     * Leaves initialized untouched, so a swapped-in delegate must already be initialized by the
     * caller.
     */
    public final void setDelegate(MudDetector delegate) {
        try {
            owner.writeLock.lock();            
            this.delegate = delegate;
        } finally {
            owner.writeLock.unlock();
        }
    }
    
    @Override
    public final int detect(MudParameter lmdp) {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.detect(lmdp);
        } finally {
            owner.readLock.unlock();
        }
    }

    @Override
    public final Object getProperty(int id) {
        try {
            owner.readLock.lock();
            checkInitialized();
            return delegate.getProperty(id);
        } finally {
            owner.readLock.unlock();
        }
    }

    @Override
    public final void initialize(File liveUpdateDirectory) throws MudException {
        try {
            owner.writeLock.lock();
            MseFactoryProxy.prepareStorage(owner, liveUpdateDirectory);
            delegate.initialize(liveUpdateDirectory);
            //After it init, still no valid tree data, we will load the inbuilt
            if (!hasValidTreeData(delegate)) {
                loadBuiltInTree();
            }
            initialized = true;
        } finally {
            owner.writeLock.unlock();
        }
    }

    @Override
    public final void onLiveUpdate(LiveUpdatePackage livePack, File filePath) throws MudException {
        try {
            owner.writeLock.lock();
            checkInitialized();
            MseFactoryProxy.prepareLiveUpdate(livePack, filePath);
            delegate.onLiveUpdate(livePack, filePath);
        } finally {
            owner.writeLock.unlock();
        }
    }
}
