/*
 * Stand-in for the shaded protobuf-lite runtime that the generated messages in stapler.messages
 * were built against (protoc 2.5.0 lite); it hands on to com.google.protobuf:protobuf-java 2.5.0.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

/** GeneratedMessageLite. */
public abstract class h implements o {
    protected h() {
    }

    protected h(byte unused) {
    }
}
