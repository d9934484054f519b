/*
 * A single-method contract: an implementation fills the given directory and reports any file
 * failure as an IOException.
 */
package com.lanretro.starmobile.stapler.jarjar.common.loader;

import java.io.File;
import java.io.IOException;

/**
 * Puts the built-in engine files into the directory EngineLoader gives it.
 */
public interface Installer {
    void install(File directory) throws IOException;
}
