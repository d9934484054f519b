/*
 * Keeps one AES key and one 16-byte IV per install as files in the app's private files directory,
 * creating each on first request and reading it back afterwards. getAesKey and getAesIv first try
 * the saved file and fall back to generating and writing a new value. An IOException while reading
 * is logged and treated like a missing file, so the next step writes a fresh value over the
 * unreadable one. Key and IV are loaded and created independently of each other. DataProtector
 * asks for both whenever its settings select AES.
 */
package com.wellelix.android.athena.agent;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyStore {

    KeyProvider keyProvider = new KeyProvider();

    /**
     * Draws a fresh 256-bit AES key from the JCE KeyGenerator, using a SecureRandom that seeds
     * itself. A NoSuchAlgorithmException is passed up to createNewKey, which turns it into a null
     * key.
     */
    private static SecretKey generateAesKey() throws NoSuchAlgorithmException {

        // Generate a 256-bit key
        final int outputKeyLength = 256;
        SecureRandom secureRandom = new SecureRandom();
        String keyAlgorithm = "AES";

        // Do *not* seed secureRandom! Automatically seeded from system entropy
        final javax.crypto.KeyGenerator keyGenerator =
                javax.crypto.KeyGenerator.getInstance(keyAlgorithm);
        keyGenerator.init(outputKeyLength, secureRandom);
        return keyGenerator.generateKey();
    }

    /**
     * Returns the persisted key, or a newly generated and saved one when none can be read. The
     * result is null only when generating or writing the new key failed.
     */
    protected SecretKey getAesKey(final Context context)  {
        SecretKey secretKey = getSavedKey(context);

        if (secretKey != null) {
            return secretKey;
        }

        return createNewKey(context);
    }

    /**
     * Same load-or-create order as getAesKey, but for the IV. The result is null only if
     * createNewIv failed before building the IV.
     */
    protected IvParameterSpec getAesIv(final Context context) {
        IvParameterSpec ivParameterSpec = getSavedIv(context);
        if (ivParameterSpec == null) {
            ivParameterSpec = createNewIv(context);
        }

        return ivParameterSpec;
    }

    /**
     * Converts read errors into null after logging them, so getAesKey treats an unreadable file
     * the same as a missing one.
     */
    private SecretKey getSavedKey(final Context context) {
        SecretKey secretKey = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        try {
            secretKey = readSavedKey(context);
        } catch (IOException e) {
            Log.d("DEVICE AGENT: DataProtectorSecretKey", String.format("getSavedSecretKey Error - %s", e.getMessage()));
        }
        return secretKey;
    }

    /**
     * Loads the whole "aes.key" file and wraps its raw bytes as an AES key without checking their
     * length. Returns null when the file does not exist.
     */
    private SecretKey readSavedKey(final Context context) throws IOException {
        SecretKey secretKey = null;

        File filesDirectory = context.getFilesDir();

        // The existence check comes first, so a missing file yields null instead of a
        // FileNotFoundException from openFileInput.
        if (new File(filesDirectory, "aes.key").exists()) {

            FileInputStream fileStream = context.openFileInput("aes.key");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int readBuffer;
            byte[] keyBuffer = new byte[1024];
            // read returns -1 only at end of file, so the loop gathers every 1024-byte chunk and a
            // file of any size is read whole.
            while((readBuffer = fileStream.read(keyBuffer)) >= 0) {
                outputStream.write(keyBuffer, 0, readBuffer);
            }

            fileStream.close();

            byte[] keyArray = outputStream.toByteArray();

            secretKey = new SecretKeySpec(keyArray, 0, keyArray.length, "AES");
        }
        return secretKey;
    }

    private IvParameterSpec getSavedIv(final Context context) {
        IvParameterSpec ivParameterSpec = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        try {
            ivParameterSpec = readSavedIv(context);
        } catch (IOException e) {
            Log.d("DEVICE AGENT: DataProtectorSecretKey",String.format("getSavedIv Error - %s",e.getMessage()));
        }

        return ivParameterSpec;
    }

    /**
     * Mirrors readSavedKey for "aes.iv". The bytes become the IV unchanged, and their length is
     * not checked here.
     */
    private IvParameterSpec readSavedIv(final Context context) throws IOException {
        IvParameterSpec iv = null;

        File filesDirectory = context.getFilesDir();

        if (new File(filesDirectory, "aes.iv").exists()) {

            FileInputStream fileStream = context.openFileInput("aes.iv");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            int readBuffer;
            byte[] keyBuffer = new byte[1024];
            while((readBuffer = fileStream.read(keyBuffer)) >= 0) {
                outputStream.write(keyBuffer, 0, readBuffer);
            }

            fileStream.close();

            byte[] ivArray = outputStream.toByteArray();

            iv = new IvParameterSpec(ivArray);
        }
        return iv;
    }

    /**
     * Generates a key and writes its encoded bytes to "aes.key" in private mode, replacing any
     * earlier file. Any exception, including a failed write after generation, is logged and gives
     * null, so a key that could not be saved is never returned.
     */
    private SecretKey createNewKey(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        String msg = "createNewSecretKey Starting";
        log(msg, null, null);

        SecretKey secretKey = null;
        try {
            secretKey = generateAesKey();

            FileOutputStream fileStream;
            byte[] keyArray = secretKey.getEncoded();
            fileStream = context.openFileOutput("aes.key", Context.MODE_PRIVATE);
            fileStream.write(keyArray, 0, keyArray.length);

            fileStream.close();
        } catch (Exception e){
            Log.d("DEVICE AGENT: DataProtectorSecretKey",String.format("createNewSecretKey Error - %s",e.getMessage()));
            secretKey = null;
        }
        return secretKey;
    }

    /**
     * Fills 16 random bytes, one AES block, and saves them as "aes.iv". The IV object is built
     * before the write, so if only the write fails this call still returns it. It is not on disk,
     * though, so the next call creates a different one.
     */
    private IvParameterSpec createNewIv(final Context context) {
        IvParameterSpec iv = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        try {
            SecureRandom secureRandom = new SecureRandom();
            byte[] ivArray = new byte[16];
            secureRandom.nextBytes(ivArray);
            iv = new IvParameterSpec(ivArray);

            FileOutputStream fileStream = context.openFileOutput("aes.iv", Context.MODE_PRIVATE);
            fileStream.write(ivArray, 0, ivArray.length);

            fileStream.close();
        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtectorSecretKey","createAesIv Error - " + e.getMessage());
        }
        return iv;
    }

    public void log(String msg, String method, String logLine) {
    }
}
