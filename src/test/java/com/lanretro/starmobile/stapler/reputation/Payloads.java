package com.lanretro.starmobile.stapler.reputation;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reputation payloads as the reputation service sends them, written field by field. */
public final class Payloads {
    public interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    public static ByteString msg(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        out.flush();
        return ByteString.copyFrom(bytes.toByteArray());
    }

    /** Writes text to file and serves, under the text's SHA-256, a security score and its rating time. */
    public static File serve(File file, String text, File served, int score, long millis) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ByteString time = msg(t -> t.writeInt64(1, millis));
        ByteString header = msg(h -> { h.writeInt32(2, score); h.writeUInt32(3, 0); h.writeBytes(6, time); });
        Files.write(new File(served, DigestUtils.sha256Hex(text)).toPath(), msg(e -> e.writeBytes(2, header)).toByteArray());
        return file;
    }
}
