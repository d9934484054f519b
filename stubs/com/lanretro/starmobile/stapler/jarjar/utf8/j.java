/*
 * Stand-in for the shaded protobuf-lite runtime that the generated messages in stapler.messages
 * were built against (protoc 2.5.0 lite); it hands on to com.google.protobuf:protobuf-java 2.5.0.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

import com.google.protobuf.InvalidProtocolBufferException;

/** InvalidProtocolBufferException; a(Object) is setUnfinishedMessage. */
public class j extends InvalidProtocolBufferException {
    private Object unfinishedMessage;

    public j(String description) {
        super(description);
    }

    /**
     * Stored here, not in super: getUnfinishedMessage returns null.
     */
    public j a(Object message) {
        unfinishedMessage = message;
        return this;
    }
}
