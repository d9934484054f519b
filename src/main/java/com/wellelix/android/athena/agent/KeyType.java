/*
 * Key sources; each code is the value stored in protect_info's key_type column.
 */
package com.wellelix.android.athena.agent;

enum KeyType {
        StaticKey(0),
        InternalFileKey(1),
        TrustZoneKey(2);
        public int code;

        KeyType(int code) {
            this.code = code;
        }
    }
