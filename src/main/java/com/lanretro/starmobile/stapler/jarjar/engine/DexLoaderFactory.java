/*
 * Creates loaders with the platform DexClassLoader, passing all four arguments straight through;
 * EngineLoader tries it first except on SDK level 11.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import dalvik.system.DexClassLoader;

public final class DexLoaderFactory implements LoaderFactory {
    @Override
    public final ClassLoader createLoader(String classpath, String optimizedDir, String librarySearchPath, ClassLoader parentLoader) {
        return new DexClassLoader(classpath, optimizedDir, librarySearchPath, parentLoader);
    }
}
