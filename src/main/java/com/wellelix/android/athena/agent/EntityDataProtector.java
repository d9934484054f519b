/*
 * Process-wide singleton that encrypts and decrypts byte arrays tagged with an entity name. Before
 * decrypting it loads that entity's stored settings; around encrypting it applies the defaults and
 * then records them.
 */
package com.wellelix.android.athena.agent;

import android.content.Context;

public class EntityDataProtector extends DataProtector {

    private static EntityDataProtector instance2 = null;

    private EntityDataProtector(final Context context) {
        super(context);
    }

    /**
     * Synchronized on the singleton, so the key and settings loaded for this entity are not
     * replaced by another call before its cipher is built.
     */
    public synchronized byte[] decryptForEntity(final byte[] buffer,
                              final String entity) {
        loadEntityProtection(entity);

        return decrypt(buffer);
    }

    /**
     * Defaults are applied first and the settings row is stored afterwards. The row is stored even
     * when encrypt returned null.
     */
    public synchronized byte[] encryptForEntity(final byte[] buffer,
                              final String entity) {
        setDefaultProtection(entity);

        byte[] output = encrypt(buffer);

        storeEntityEncryptionLevel(entity);

        return output;
    }

    public static synchronized EntityDataProtector getInstance(final Context context) {
        if (instance2 == null) {
            instance2 = new EntityDataProtector(context);
        }
        return instance2;
    }
}
