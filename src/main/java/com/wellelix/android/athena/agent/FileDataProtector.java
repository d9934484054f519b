/*
 * Encrypts and decrypts file streams and opens app assets. An asset is looked up as an encrypted
 * copy in the internal files directory, then as a plain copy there, then as a bundled APK asset.
 * Before the lookup, openAssetStream moves any copies from an external-storage folder named after
 * the package into the internal assets folder. Files named with a ".des" suffix are decrypted
 * using the settings stored under their file name, and other files are returned as plain
 * FileInputStreams. It is a singleton with synchronized methods, because each call rewrites the
 * inherited key, IV and settings.
 */
package com.wellelix.android.athena.agent;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDataProtector extends DataProtector {

    private static FileDataProtector instance3 = null;

    private FileDataProtector(final Context context) {
        super(context);
    }

    /**
     * fileName is the key used to look up the row in protect_info.
     */
    public synchronized InputStream openDecryptingStream(final InputStream inputStream,
                               final String fileName) {
        loadEntityProtection(fileName);

        // Open the decrypting stream.
        return super.wrapInputStream(inputStream);
    }

    /**
     * The settings row is stored when the stream is opened, before any bytes have been written
     * through it.
     */
    public synchronized OutputStream openEncryptingStream(final OutputStream outputStream,
                                final String fileName)
    {
        setDefaultProtection(fileName);

        // Open the encrypting stream.
        OutputStream encryptingStream = super.wrapOutputStream(outputStream);

        // Store the settings.
        storeEntityEncryptionLevel(fileName);

        return encryptingStream;
    }

    public synchronized InputStream openAssetStream(final String fileName) {
        if (fileName == null) {
            throw new NullPointerException();
        }
        // A slash is prefixed here, and the later substring(1) removes that first character before
        // the path is given to AssetManager.
        final String normalizedFileName = Utilities.normalizePath("/" + fileName);
        // Migration errors are ignored so the lookup still runs on whatever copies exist.
        try {
            // move asset files from external storage
            migrateAssetFiles(normalizedFileName);
        }
        catch (Exception ex) {
            // ignore
        }

        InputStream inputStream = null;

        // For example, "a.txt" is tried as files/assets/a.txt.des, then files/assets/a.txt, then
        // the APK asset "a.txt".
        inputStream = openDesFile(normalizedFileName);
        if (inputStream == null) {
            inputStream = openPlainFile(normalizedFileName);
            if (inputStream == null) {
                try {
                    AssetManager assetManager = context.getAssets();
                    if (assetManager != null) {
                        inputStream = assetManager.open(normalizedFileName.substring(1));
                    }
                } catch (IOException e) {
                }
            }
        }

        return inputStream;
    }

    private InputStream openDesFile(final String fileName) {
        File file = resolveAssetFile(fileName, false, true);
        return openProtectedFile(file);
    }

    private InputStream openPlainFile(final String fileName) {
        File file = resolveAssetFile(fileName, false, false);
        return openProtectedFile(file);
    }

    /**
     * Moves the external ".des" copy and the external plain copy into the internal assets folder.
     * Each move happens only if that external file exists, and the boolean result of renameTo is
     * not checked.
     */
    private void migrateAssetFiles(final String fileName) {
        File externalDesFile =
                resolveAssetFile(fileName, true, true);
        File internalDesFile =
                resolveAssetFile(fileName, false, true);

        if(externalDesFile.isFile()){
            externalDesFile.renameTo(internalDesFile);
        }

        File externalPlainFile =
                resolveAssetFile(fileName, true, false);

        if(externalPlainFile.isFile()){
            externalPlainFile.renameTo(resolveAssetFile(fileName, false, false));
        }
    }

    /**
     * Builds the path without touching the disk. For example, "/a.txt" with external and destFile
     * both true resolves to <external storage>/<package>/assets/a.txt.des. With both false it
     * resolves to <filesDir>/assets/a.txt.
     */
    private File resolveAssetFile(final String fileName,
                                final boolean external,
                                final boolean destFile) {
        File parentDir = null;
        if (external) {
            File root = Environment.getExternalStorageDirectory();
            parentDir = new File(root, context.getPackageName());
        }
        else {
            parentDir = context.getFilesDir();
        }

        File assetDir = new File(parentDir, "assets");

        File resultFile = null;

        if (destFile) {
            resultFile = new File(assetDir, fileName + ".des");
        }
        else {
            resultFile = new File(assetDir, fileName);
        }

        return resultFile;
    }

    /**
     * Returns null, after logging, when the file is missing or cannot be opened. The settings
     * lookup uses the bare name including its suffix, such as "a.txt.des", so it matches only a
     * row stored under that exact name.
     */
    public synchronized InputStream openProtectedFile(final File protectedFile)
    {
        try {
            if (protectedFile.isFile()) {
                if (isEncryptedFile(protectedFile)) {

                    loadEntityProtection(protectedFile.getName());

                    InputStream fileStream = new FileInputStream(protectedFile);
                    return wrapInputStream(fileStream);
                }
                else {
                    return new FileInputStream(protectedFile);
                }
            }
        }
        catch (IOException ex) {
            // ignore
        }

        Log.d("DEVICE AGENT: DataProtectorFile", "Failed to read protected file.");
        return null;
    }

    /**
     * Matches the ".des" suffix case-insensitively, so "A.DES" also counts as encrypted.
     */
    private boolean isEncryptedFile(final File protectedFile)
    {
        if (protectedFile.getName().toLowerCase().endsWith(".des")) {
            return true;
        }
        else {
            return false;
        }
    }

    public static synchronized FileDataProtector getInstance(final Context context) {
        if (instance3 == null) {
            instance3 = new FileDataProtector(context);
        }
        return instance3;
    }
}
