/*
 * Loads an engine from .jar, .apk or .zip archives in a directory and creates it through a static
 * factory method that takes a Context. loadEngine first prepares an empty optimizedDex directory
 * under the app's files dir, then joins the archives into a classpath and hands both to a
 * HangWorkaround, which creates the class loader on background threads. The engine class is then
 * loaded through that loader and its factory method is invoked. If that step fails with the
 * built-in loader, a second loader is built with LocalLoaderFactory and the step is repeated once.
 * Failures detected here surface as EngineException with IO_ERROR or INVALID_ENGINE;
 * HangWorkaround adds HANG_WORKAROUND_ERROR.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import android.content.Context;
import android.os.Build;

import com.lanretro.starmobile.stapler.jarjar.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class EngineLoader {

    /**
     * engineClassName must name a class with a public static factoryMethodName(Context) method.
     * Errors from buildClasspath are thrown before any background thread starts.
     */
    public static EngineHandle loadEngine(File engineDir, Context context, String engineClassName, String factoryMethodName) throws EngineException {
        Logger.getInstance().debug("Dynamic loading engine from directory: " + engineDir);

        File optimizedDir;
        try {
            // Runs before the classpath is built, so an unusable files dir is reported as IO_ERROR
            // even when the engine directory is also invalid.
            optimizedDir = prepareOptimizedDir(context.getFilesDir());
        } catch (IOException ex) {
            throw new EngineException(ex, ErrorCode.IO_ERROR);
        }

        String classpath = buildClasspath(engineDir);
        Logger.getInstance().debug("Creating class loader with classpath: " + classpath);
        // The same HangWorkaround, and so the same classpath and optimized directory, serves both
        // the first loader and the fallback loader.
        HangWorkaround hangWorkaround = new HangWorkaround(context, classpath, optimizedDir.getAbsolutePath(), context.getClassLoader(), engineClassName);

        LoaderFactory loaderFactory;
        // On SDK 11 the local loader is already the first choice, which is why the catch below has
        // nothing left to fall back to on that level.
        if (Build.VERSION.SDK_INT == 11) {
            Logger.getInstance().debug("Using local dex class loader");
            loaderFactory = new LocalLoaderFactory();
        } else {
            Logger.getInstance().debug("Using built-in dex class loader");
            loaderFactory = new DexLoaderFactory();
        }
        // A HANG_WORKAROUND_ERROR from here is not caught below; the fallback only covers failures
        // of instantiateEngine.
        LoadResult loadResult = hangWorkaround.createClassLoader(loaderFactory);

        Object object;
        try {
            object = instantiateEngine(context, loadResult.getLoader(), engineDir, engineClassName, factoryMethodName);
        } catch (EngineException ex) {
            LocalLoaderFactory fallbackFactory;
            if (Build.VERSION.SDK_INT == 11) {
                Logger.getInstance().debug("Already tried local dex class loader, nothing to fall back to");
                fallbackFactory = null;
            } else {
                Logger.getInstance().debug("Falling back to local dex class loader");
                fallbackFactory = new LocalLoaderFactory();
            }

            if (fallbackFactory == null) {
                // Rethrows the first INVALID_ENGINE error unchanged.
                throw ex;
            }

            loadResult = hangWorkaround.createClassLoader(fallbackFactory);
            // An error from this second attempt propagates to the caller; no third attempt is
            // made.
            object = instantiateEngine(context, loadResult.getLoader(), engineDir, engineClassName, factoryMethodName);
        }

        // The stats describe only the loader that was actually used.
        return new EngineHandle(object, loadResult.getStats());
    }

    /**
     * Wraps a reflection or linkage failure as INVALID_ENGINE, with the engine directory's
     * absolute path in the message.
     */
    private static EngineException engineError(Throwable cause, File engineDir) {
        return new EngineException("Error loading or creating engine from directory " + engineDir.getAbsolutePath(), cause, ErrorCode.INVALID_ENGINE);
    }

    private static Object instantiateEngine(Context context, ClassLoader loader, File engineDir, String engineClassName, String factoryMethodName) throws EngineException {
        Object engine;
        try {
            Logger.getInstance().debug("Loading external class: " + engineClassName);
            // initialize=true runs static initializers now, so their failures arrive as
            // LinkageError, such as ExceptionInInitializerError, and are caught below.
            Class engineClass = Class.forName(engineClassName, true, loader);
            Logger.getInstance().debug("Getting method: " + factoryMethodName);
            // Only a public method with exactly one Context parameter matches; getMethod also
            // finds public methods inherited from superclasses.
            Method method = engineClass.getMethod(factoryMethodName, Context.class);
            Logger.getInstance().debug("Calling method");
            // The null receiver works only for a static method. An exception thrown inside the
            // factory arrives wrapped in InvocationTargetException.
            engine = method.invoke(null, context);
        } catch (ClassNotFoundException ex) {
            throw engineError(ex, engineDir);
        } catch (SecurityException ex) {
            throw engineError(ex, engineDir);
        } catch (NoSuchMethodException ex) {
            throw engineError(ex, engineDir);
        } catch (IllegalArgumentException ex) {
            throw engineError(ex, engineDir);
        } catch (IllegalAccessException ex) {
            throw engineError(ex, engineDir);
        } catch (InvocationTargetException ex) {
            throw engineError(ex, engineDir);
        } catch (ClassCastException ex) {
            throw engineError(ex, engineDir);
        } catch (LinkageError ex) {
            throw engineError(ex, engineDir);
        }

        return engine;
    }

    /**
     * Joins the absolute paths of the filter's matches with File.pathSeparatorChar, in listFiles
     * order, which is unspecified. For example, a.jar and b.apk in /d give "/d/a.jar:/d/b.apk" on
     * Android. A missing directory or one without matches yields INVALID_ENGINE.
     */
    private static String buildClasspath(File engineDir) throws EngineException {
        if (engineDir.exists() && engineDir.isDirectory()) {
            File[] jarFiles = engineDir.listFiles(new JarFileFilter());
            // listFiles returns null on an I/O error, so that case gets the same "no valid JAR
            // files" error as an empty directory.
            if (jarFiles != null && jarFiles.length != 0) {
                StringBuffer buf = new StringBuffer();
                File[] entries = jarFiles;
                int count = jarFiles.length;

                for (int i = 0; i < count; ++i) {
                    File jarFile = entries[i];
                    if (buf.length() > 0) {
                        buf.append(File.pathSeparatorChar);
                    }
                    buf.append(jarFile.getAbsolutePath());
                }

                return buf.toString();
            } else {
                throw new EngineException("No valid JAR files found in engine directory: " + engineDir.getAbsolutePath(), ErrorCode.INVALID_ENGINE);
            }
        } else {
            throw new EngineException("Engine directory does not exist or is not a directory: " + engineDir.getAbsolutePath(), ErrorCode.INVALID_ENGINE);
        }
    }

    /**
     * Tries optimizedDex, then optimizedDex1 through optimizedDex9, under filesDir. It returns the
     * first name that was newly created or is an existing directory it managed to empty. After ten
     * unusable names it throws IOException.
     */
    private static File prepareOptimizedDir(File filesDir) throws IOException {
        int attempts = 0;

        do {
            String suffix = "optimizedDex" + (attempts > 0 ? String.valueOf(attempts) : "");
            File optimizedDir = new File(filesDir, suffix);
            if (!optimizedDir.exists()) {
                if (!optimizedDir.mkdir()) {
                    Logger.getInstance().warn("Failed to create directory: " + optimizedDir.getAbsolutePath());
                    // In a do-while, continue jumps to the loop condition, so the attempt counter
                    // still advances to the next suffix.
                    continue;
                }

                return optimizedDir;
            }

            // An existing plain file, or a directory with an entry that cannot be deleted, makes
            // this name unusable and moves on to the next suffix.
            if (optimizedDir.isDirectory() && deleteRecursively(optimizedDir)) {
                return optimizedDir;
            }
        } while (++attempts < 10);

        throw new IOException("Unable to find usable optimizedDex directory in engine directory " + filesDir.getAbsolutePath());
    }

    // Empties the directory; the directory itself is kept.
    private static boolean deleteRecursively(File file) {
        // listFiles returns null for a non-directory or on an I/O error; both count as success.
        File[] files = file.listFiles();
        if (files != null) {
            File[] children = files;
            int count = files.length;

            for(int i = 0; i < count; ++i) {
                File child = children[i];
                // Subdirectories are emptied before their own delete, because File.delete removes
                // only empty directories. The first failure stops the walk, and later entries are
                // left in place.
                if(child.isDirectory() && !deleteRecursively(child)) {
                    return false;
                }
                if(!child.delete()) {
                    Logger.getInstance().warn("Failed to delete file: " + child.getAbsolutePath());
                    return false;
                }
            }
        }

        return true;
    }
}
