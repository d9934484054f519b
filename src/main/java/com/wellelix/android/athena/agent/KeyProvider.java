/*
 * Supplies protection defaults and derives the password-based key used for PBEWithMD5AndDES. The
 * password comes from the package name and the salt from the device's ANDROID_ID, so one install
 * on one device always derives the same key. That lets DataProtector rebuild the key instead of
 * storing it. There are two sets of defaults. getDefaultLevel and getDefaultKeyType give AES with
 * a file key for new data. createDefaultSettings gives PBE with StaticKey for data that has no
 * stored row.
 */
package com.wellelix.android.athena.agent;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

public class KeyProvider {

    /**
     * The field initialisers give AES with InternalFileKey; createDefaultSettings overwrites both
     * fields.
     */
    public static class ProtectionSettings {
        EncryptionLevel level = EncryptionLevel.AES_CBC_PKCS5Padding;
        KeyType keyType = KeyType.InternalFileKey;
    }

    protected EncryptionLevel getDefaultLevel() {
        return EncryptionLevel.AES_CBC_PKCS5Padding;
    }

    protected KeyType getDefaultKeyType() {
        KeyType keyType = KeyType.InternalFileKey;
        if (supportsKeyStore()) {
        }
        return keyType;
    }

    private boolean supportsKeyStore() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    protected ProtectionSettings createDefaultSettings() {
        ProtectionSettings settings = new ProtectionSettings();
        settings.level = EncryptionLevel.PBEWithMD5AndDES;
        settings.keyType = KeyType.StaticKey;
        return settings;
    }

    /**
     * Runs the PBE key factory with 10 iterations over the password and the salt. Either caught
     * exception leaves the result null.
     */
    protected SecretKey deriveSecretKey(final Context context) {
        SecretKey secretKey = null;

        try {
            javax.crypto.SecretKeyFactory secretKeyFactory =
                    javax.crypto.SecretKeyFactory.getInstance(EncryptionLevel.PBEWithMD5AndDES.name());

            secretKey = secretKeyFactory.generateSecret(
                    new javax.crypto.spec.PBEKeySpec(getPasswordChars(context),
                            getDeviceSalt(context),
                            10));

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return secretKey;
    }

    /**
     * Falls back to a fixed literal when the context is null or the package name is empty.
     */
    private char[] getPasswordChars(final Context context) {
        String packageName = null;

        if (context != null) {
            packageName = context.getPackageName();
        }

        if (packageName == null || packageName.length() == 0) {
            packageName = "SECRET";
        }

        return packageName.toCharArray();
    }

    /**
     * Parses up to 16 characters as 8 hex pairs, one byte per pair. A pair that is missing or
     * holds a non-hex character leaves that byte 0. For example, "0a1b" gives {0x0A, 0x1B, 0, 0,
     * 0, 0, 0, 0}. A fixed literal replaces an unavailable id.
     */
    private byte[] getDeviceSalt(final Context context) {
        String androidId = null;

        if (context != null) {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if (androidId == null || androidId.length() == 0) {
            androidId = "deadbeef4badcafe";
        }

        byte[] salt = new byte[8];
        for (int i = 0; i < 8; i++) {
            int digit1 = -1;
            int digit2 = -1;

            // The second character of pair i sits at index 2i+1, so pair 7 needs at least 16
            // characters.
            if (((i * 2) + 1) < androidId.length()) {
                digit1 = Character.digit(androidId.charAt(i * 2), 16);
                digit2 = Character.digit(androidId.charAt((i * 2) + 1), 16);
                if (digit1 >= 0 && digit2 >= 0) {
                    salt[i] = (byte)((digit1 << 4) | digit2);
                }
            }
        }

        return salt;
    }
}
