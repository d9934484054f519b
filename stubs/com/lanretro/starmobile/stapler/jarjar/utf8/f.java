/*
 * Stand-in for the shaded protobuf-lite runtime that the generated messages in stapler.messages
 * were built against (protoc 2.5.0 lite); it hands on to com.google.protobuf:protobuf-java 2.5.0.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/** CodedInputStream, under the one-letter names the messages call. */
public final class f {
    final CodedInputStream in;

    f(CodedInputStream in) {
        this.in = in;
    }

    /** readTag: 0 at the end of the input or of the current limit. */
    public int a() throws IOException {
        return in.readTag();
    }

    /** skipField: false for an end-group tag. */
    public boolean b(int tag) throws IOException {
        return in.skipField(tag);
    }

    public d c() throws IOException {
        return new d(in.readBytes());
    }

    public int b() throws IOException {
        return in.readInt32();
    }

    public int d() throws IOException {
        return in.readUInt32();
    }

    public int e() throws IOException {
        return in.readEnum();
    }

    public int f() throws IOException {
        return in.readRawVarint32();
    }

    public long g() throws IOException {
        return in.readInt64();
    }

    public int h() throws IOException {
        return in.readFixed32();
    }

    /** readMessage: a length-delimited sub-message parsed inside its own limit. */
    public Object a(p parser, g extensionRegistry) throws IOException {
        // Nesting depth is neither counted nor limited here, unlike protobuf's readMessage, which
        // throws once sub-messages nest past its recursion limit (64 by default).
        int oldLimit = in.pushLimit(in.readRawVarint32());
        Object message = parser.a(this, extensionRegistry);
        in.checkLastTagWas(0);
        in.popLimit(oldLimit);
        return message;
    }
}
