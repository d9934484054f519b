/*
 * Runs one HangWorkaround attempt on a background thread. It re-enables publishing, creates a
 * loader with the factory and the owner's settings, loads and initializes the engine class in it,
 * and then publishes the loader.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import com.lanretro.starmobile.stapler.jarjar.core.util.Logger;

final class LoaderTask implements Runnable {
    final HangWorkaround owner;
    private LoaderFactory factory;
    private LoaderHandoff handoff;

    public LoaderTask(HangWorkaround owner, LoaderFactory factory, LoaderHandoff handoff) {
        this.owner = owner;
        this.factory = factory;
        this.handoff = handoff;
    }

    @Override
    public final void run() {
        try {
            // Must come before publish; otherwise a kill flag left over from an earlier attempt
            // would drop this loader.
            this.handoff.clearKilling();
            ClassLoader loader = null;

            try {
                loader = this.factory.createLoader(this.owner.classpath, this.owner.optimizedDir, this.owner.librarySearchPath, this.owner.parentLoader);
                // Preloading the engine class moves that work onto this thread, so a hang there
                // trips the caller's timeout. A missing class is only logged, and the loader is
                // still published.
                Class.forName(this.owner.className, true, loader);
            } catch (ClassNotFoundException ex) {
                Logger.getInstance().debug("Exception preloading class " + this.owner.className + ": " + ex.toString());
            } finally {
                // cleanup runs before the loader is handed over.
                if(loader instanceof LocalDexClassLoader) {
                    Logger.getInstance().debug("Clean any resource used in loading");
                    ((LocalDexClassLoader)loader).cleanup();
                }
                // Inside finally, so if createLoader throws a RuntimeException, null is still
                // published before the outer catch logs the exception. An Error from forName also
                // publishes the loader, but then escapes run.
                this.handoff.publish(loader);
            }

        } catch (RuntimeException ex) {
            Logger.getInstance().error("Background thread terminating with unexpected exception", ex);
        }
    }
}
