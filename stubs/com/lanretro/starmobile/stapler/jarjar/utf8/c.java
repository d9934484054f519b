/*
 * Stand-in for the shaded protobuf-lite runtime that the generated messages in stapler.messages
 * were built against (protoc 2.5.0 lite); it hands on to com.google.protobuf:protobuf-java 2.5.0.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

/** AbstractParser: parses a whole buffer and requires every required field. */
public abstract class c implements p {
    @Override
    public Object a(byte[] data) throws j {
        f input = new f(CodedInputStream.newInstance(data));
        Object message = a(input, g.a);
        try {
            input.in.checkLastTagWas(0);
        } catch (InvalidProtocolBufferException e) {
            throw new j(e.getMessage()).a(message);
        }
        if (!((o) message).d()) {
            throw new j("Message missing required fields").a(message);
        }
        return message;
    }
}
