package com.lanretro.starmobile.stapler.jarjar.mse.proxy;

import java.io.File;
import java.io.IOException;

import com.lanretro.starmobile.stapler.jarjar.common.loader.Installer;

/**
 * Installer that copies the built-in engine jar into the given directory
 */
final class EngineCopier implements Installer {
    /**
     * The factory proxy
     */
    final MseFactoryProxy factory;

    /**
     * Create a builtin engine copier to install jar under factory
     * @param thefactory the factory to install the builtin jar
     */
    EngineCopier(final MseFactoryProxy thefactory) {
        this.factory = thefactory;
    }

    @Override
    public final void install(final File builtInEngineDir) throws IOException {
        // Copies the bundled jar from the classpath to MobileSecurityEngine.jar in the given
        // directory; the factory field is not used.
        MseFactoryProxy.copyResource("/com/lanretro/starmobile/stapler/jarjar/mse/proxy/data/engine/MobileSecurityEngine.jar",
                new File(builtInEngineDir, "MobileSecurityEngine.jar"));
    }
}
