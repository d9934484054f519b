/*
 * Encrypts and decrypts byte arrays and streams under per-entity protection settings recorded in
 * the protect_info table. Subclasses first call setDefaultProtection or loadEntityProtection. Both
 * fill settings and then call applySettings, which picks the key, IV and cipher name. encrypt,
 * decrypt and the two stream wrappers then build a fresh Cipher from that state on every call.
 * Errors are logged and become null results or an unwrapped stream rather than exceptions.
 * cipherName is static, so the value applied last is shared by every instance of every subclass.
 */
package com.wellelix.android.athena.agent;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.wellelix.android.athena.host.HostDatabase;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class DataProtector {

    /**
     * Holds the JCE transformation name. It starts as the PBE name and only applySettings changes
     * it.
     */
    private static String cipherName = "PBEWithMD5AndDES";
    private static DataProtector instance = null;

    protected Context context = null;
    /**
     * Current key and IV, both replaced by applySettings. iv stays null on the PBE path.
     */
    SecretKey key = null;
    IvParameterSpec iv = null;

    private HostDatabase database = null;

    private KeyProvider.ProtectionSettings settings = null;
    private AesKeyStore aesKeyStore = null;
    private KeyProvider keyProvider = null;

    /**
     * Stores the application context rather than the one passed in. It begins with the PBE key
     * derived from device values and with createDefaultSettings. If any step throws, that step and
     * the fields after it stay null.
     */
    protected DataProtector(final Context context) {

        if (context == null) {
            throw new NullPointerException();
        }

        Context looperContext = context.getApplicationContext();

        try {
            this.context = looperContext;
            keyProvider = new KeyProvider();
            aesKeyStore = new AesKeyStore();
            database = HostDatabase.getInstance(looperContext);
            key = keyProvider.deriveSecretKey(looperContext); //start with default levels
            settings = keyProvider.createDefaultSettings();
        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","Error loading constructor - " + e.getMessage());
        }
    }

    /**
     * Decrypts the whole buffer in one doFinal call. A null buffer is returned unchanged. Any
     * failure, including a null cipher from getDecryptor, is caught and gives null.
     */
    protected byte[] decrypt(byte[] buffer) {
        try {
            if(buffer!=null)
                buffer = getDecryptor().doFinal(buffer);
        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","decryptBuffer Error - " + e.getMessage());
            buffer = null;
        }
        return buffer;
    }

    /**
     * Encrypting counterpart of decrypt, with the same null handling: null in gives null out, and
     * any failure gives null.
     */
    protected byte[] encrypt(byte[] buffer) {
        try {
            if(buffer!=null)
                buffer = getEncryptor().doFinal(buffer);
        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","encryptBuffer Error - " + e.getMessage());
            buffer = null;
        }
        return buffer;
    }

    /**
     * Makes reads from the stream decrypt as they go. If building the wrapper throws, the error is
     * logged and the caller gets the original, undecrypted stream back.
     */
    protected InputStream wrapInputStream(final InputStream input) {

        InputStream inputStream = input;

        try {
            if(inputStream!=null)
                inputStream = new CipherInputStream(inputStream,getDecryptor());
        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","wrapInputStream Error - " + e.getMessage());
        }

        return inputStream;
    }

    /**
     * The caller must close the returned CipherOutputStream, because only close flushes the final
     * padded block. If wrapping throws, the original stream is returned unchanged.
     */
    protected OutputStream wrapOutputStream(final OutputStream output) {

        OutputStream outputStream = output;

        try {
            if(outputStream!=null)
                outputStream = new CipherOutputStream(outputStream,getEncryptor());

        }catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","wrapOutputStream Error - " + e.getMessage());
        }

        return outputStream;
    }

    /**
     * Builds a new Cipher from the current cipherName, key and iv. The PBE name is initialised
     * with the key alone, and any other name also gets iv. Returns null on any failure.
     */
    private Cipher getDecryptor() {

        Cipher decryptor = null;

        try {

            decryptor = Cipher.getInstance(cipherName);

            if (cipherName.equals(EncryptionLevel.PBEWithMD5AndDES.name())) {
                decryptor.init(Cipher.DECRYPT_MODE,key);
            } else {
                decryptor.init(Cipher.DECRYPT_MODE,key,iv);
            }


        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","Error with getDecryptor - " + e.getMessage());
            decryptor = null;
        }

        return decryptor;
    }

    /**
     * Encrypting mirror of getDecryptor. Returns null on any failure.
     */
    private Cipher getEncryptor() {

        Cipher encryptor = null;

        try {

            encryptor = Cipher.getInstance(cipherName);

            if (cipherName.equals(EncryptionLevel.PBEWithMD5AndDES.name())) {
                encryptor.init(Cipher.ENCRYPT_MODE,key);
            } else {
                encryptor.init(Cipher.ENCRYPT_MODE,key,iv);
            }


        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","Error with getEncryptor - " + e.getMessage());
            encryptor = null;
        }

        return encryptor;
    }



    /**
     * Writes the current settings' level and key_type codes under the entity name. For example,
     * after setDefaultProtection the row holds level 1 and key_type 1. Errors, including null
     * settings, are only logged.
     */
    protected void storeEntityEncryptionLevel(final String entity) {
        try {
            //Storing the settings
            Integer level = settings.level.code;
            Integer keyType = settings.keyType.code;

            String sql = "INSERT OR REPLACE INTO protect_info (entity, level, key_type) VALUES (?, ?, ?)";

            database.executeWithArgs(sql,entity,level,keyType);
        } catch (Exception e) {

            Log.d("DEVICE AGENT: DataProtector","Error with storeEntityEncryptionLevel - " + e.getMessage());
        }
    }

    /**
     * Only settings.level is used here; keyType is never consulted. For example,
     * AES_CBC_PKCS5Padding takes the file-stored key and IV from AesKeyStore and sets cipherName
     * to "AES/CBC/PKCS5Padding". PBEWithMD5AndDES re-derives the device key and clears iv.
     */
    private void applySettings() {

        // Select the AES or Generic PBE iv/key.
        if (settings.level == EncryptionLevel.PBEWithMD5AndDES) {
            key = keyProvider.deriveSecretKey(context);
            iv = null;
        }
        else {
            // AES Encryption
            key = aesKeyStore.getAesKey(context);
            iv = aesKeyStore.getAesIv(context);
        }

        switch (settings.level)
        {
            case PBEWithMD5AndDES:
                cipherName = EncryptionLevel.PBEWithMD5AndDES.name();
                break;
            case AES_CBC_PKCS5Padding:
                cipherName = "AES/CBC/PKCS5Padding";
                break;
            default:
                // Fall back on PBE.
                cipherName = EncryptionLevel.PBEWithMD5AndDES.name();
                break;
        }
    }

    /**
     * Used before encrypting. It takes KeyProvider's defaults, AES with InternalFileKey, rather
     * than createDefaultSettings, which gives PBE with StaticKey. New data is therefore written
     * with AES, while an entity that has no stored row is read back as PBE.
     */
    protected void setDefaultProtection(final String entity) {

        // entity is only validated here. An empty name throws, and a null name also throws
        // NullPointerException, from isEmpty.
        if (entity.isEmpty()) {
            throw new NullPointerException();
        }

        settings.level = keyProvider.getDefaultLevel();
        settings.keyType = keyProvider.getDefaultKeyType();

        applySettings();
    }

    /**
     * Reads the stored codes for the entity and maps them to enums. Level 1 becomes AES and any
     * other level becomes PBE. key_type 1 or 2 becomes the file or TrustZone key, and anything
     * else becomes StaticKey. For example, row (x, 1, 1) gives AES with InternalFileKey. If the
     * query throws, the previous settings remain and are still applied.
     */
    protected void loadEntityProtection(final String entity) {

        if (entity.isEmpty()) {
            throw new NullPointerException();
        }

        Cursor cursor = null;

        //Loading settings from database
        try {
            String sql = "SELECT entity, level, key_type FROM protect_info WHERE entity = ?";

            cursor = database.queryWithArgs(sql,new String[]{entity});

            // Only the first matching row is used.
            if (cursor.moveToNext()) {

                switch (cursor.getInt(1))
                {
                    case 0:
                        settings.level = EncryptionLevel.PBEWithMD5AndDES;
                        break;
                    case 1:
                        settings.level = EncryptionLevel.AES_CBC_PKCS5Padding;
                        break;
                    default:
                        settings.level = EncryptionLevel.PBEWithMD5AndDES;
                        break;
                }

                switch (cursor.getInt(2))
                {
                    case 1:
                        settings.keyType = KeyType.InternalFileKey;
                        break;
                    case 2:
                        settings.keyType = KeyType.TrustZoneKey;
                        break;
                    default:
                        settings.keyType = KeyType.StaticKey;
                        break;
                }

            }
            else { // No stored settings: use default.
                // With no stored row the entity is read as PBE, and settings is replaced by a new
                // object.
                settings = keyProvider.createDefaultSettings();
            }
        } catch (Exception e) {
            Log.d("DEVICE AGENT: DataProtector","Error with loadEntityDecryptionCipher - " + e.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        applySettings();
    }
}
