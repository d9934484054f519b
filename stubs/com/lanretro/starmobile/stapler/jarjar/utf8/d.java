/*
 * Stand-in for the shaded protobuf-lite runtime that the generated messages in stapler.messages
 * were built against (protoc 2.5.0 lite); it hands on to com.google.protobuf:protobuf-java 2.5.0.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

import com.google.protobuf.ByteString;

/** ByteString: e() is toStringUtf8, f() is isValidUtf8. */
public final class d {
    public static final d a = new d(ByteString.EMPTY);
    private final ByteString bytes;

    d(ByteString bytes) {
        this.bytes = bytes;
    }

    public String e() {
        return bytes.toStringUtf8();
    }

    public boolean f() {
        byte[] data = bytes.toByteArray();
        return Utf8Validator.isWellFormed(data, 0, data.length) == 0;
    }
}
