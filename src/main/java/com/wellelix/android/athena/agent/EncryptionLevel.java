/*
 * Cipher choices; each code is the value stored in protect_info's level column.
 */
package com.wellelix.android.athena.agent;

enum EncryptionLevel {
        PBEWithMD5AndDES(0),
        AES_CBC_PKCS5Padding(1);
        public int code;

        EncryptionLevel(int code) {
            this.code = code;
        }
    }
