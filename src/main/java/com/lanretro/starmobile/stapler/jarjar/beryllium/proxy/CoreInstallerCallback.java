/*
 * Installs the engine core by copying a jar bundled as a classpath resource into the directory the
 * loader supplies, replacing any earlier copy. BerylliumFactoryProxy creates it and passes it to
 * its EngineLoader as the Installer.
 */
package com.lanretro.starmobile.stapler.jarjar.beryllium.proxy;

import com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.logging.BerylliumLogger;
import com.lanretro.starmobile.stapler.jarjar.beryllium.proxy.logging.Placeholder;
import com.lanretro.starmobile.stapler.jarjar.common.loader.Installer;
import com.lanretro.starmobile.stapler.jarjar.common.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class CoreInstallerCallback
        implements
        Installer {

    /**
     * The factory proxy that created this callback.
     */
    final BerylliumFactoryProxy owner;

    CoreInstallerCallback(BerylliumFactoryProxy owner) {
        this.owner = owner;
    }

    @Override
    public void install(File destinationDirectory)
            throws IOException {

        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            File coreJar = new File(destinationDirectory, "BerylliumCore.jar");
            // Any earlier jar is removed before a fresh copy is written in its place.
            IoUtils.deleteIfExists(coreJar);
            // The resource is looked up by an absolute path through Placeholder's class.
            InputStream inputStream = Placeholder.class.getResourceAsStream(
                    "/com/lanretro/starmobile/stapler/jarjar/beryllium/proxy/data/BerylliumCore.jar");
            input = new BufferedInputStream(inputStream);
            output =
                    new BufferedOutputStream(
                            new FileOutputStream(
                                    coreJar));
            IoUtils.copy(input, output);
            BerylliumLogger.getInstance().info(
                    "Copied from /com/lanretro/starmobile/proxy/data/BerylliumCore.jar to "
                            + coreJar.getAbsolutePath() + ", size = " + coreJar.length());
        } finally {
            // The output is closed before the input, and both closes run even when the copy
            // throws.
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
    }
}
