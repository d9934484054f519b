/*
 * Creates LocalDexClassLoader instances from the same arguments as DexLoaderFactory; EngineLoader
 * uses it on SDK 11 and as the fallback on other levels.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

public final class LocalLoaderFactory implements LoaderFactory {
    @Override
    public final ClassLoader createLoader(String classpath, String optimizedDir, String librarySearchPath, ClassLoader parentLoader) {
        return new LocalDexClassLoader(classpath, optimizedDir, librarySearchPath, parentLoader);
    }
}
