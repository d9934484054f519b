/*
 * Builds a class loader from DexClassLoader-style arguments; LoaderTask calls it on a background
 * thread.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

public interface LoaderFactory {
    ClassLoader createLoader(String classpath, String optimizedDir, String librarySearchPath, ClassLoader parentLoader);
}
