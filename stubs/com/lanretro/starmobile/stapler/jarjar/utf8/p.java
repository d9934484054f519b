/*
 * Stand-in for the shaded protobuf-lite runtime that the generated messages in stapler.messages
 * were built against (protoc 2.5.0 lite); it hands on to com.google.protobuf:protobuf-java 2.5.0.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

/** Parser: a(byte[]) is parseFrom, a(f, g) is parsePartialFrom. */
public interface p {
    Object a(byte[] data) throws j;

    Object a(f input, g extensionRegistry) throws j;
}
