/*
 * Parses one central directory record from a stream into its fields: the fixed 46-byte header is
 * decoded little-endian, then the name, extra field and comment are read so the stream ends
 * exactly at the next record. ZipFile creates one entry per record in a single pass and links
 * same-name entries through next. A negative extra or comment length does not stop parsing; the
 * first such problem is kept in parseError for ZipFile to collect.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

import android.os.Build;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

/**
 * One central directory record. Entries that share a name are linked through next, oldest first.
 */
public final class ZipEntry implements Cloneable {

    /**
     * Null for the only or latest entry of a name; ZipFile walks this link to the end of the
     * chain.
     */
    private ZipEntry next = null;
    /**
     * The constructor overwrites every one of these -1 defaults with the parsed value.
     */
    long compressedSize = -1;
    long crc = -1;
    long size = -1;
    int generalPurposeFlag = 0;
    int compressionMethod = -1;
    int dosTime = -1;
    int dosDate = -1;
    int nameLength = -1;
    long localHeaderOffset = -1;
    /**
     * Set at most once, for the first negative extra or comment length, and copied by ZipFile into
     * its firstError.
     */
    ZipEntryException parseError = null;
    String name;
    /**
     * Holds exactly as many bytes as the extra length declares, after masking.
     */
    byte[] extra;

    /**
     * hdrBuf must be exactly the fixed header size. Its full length is read, then the
     * variable-length name, extra and comment follow in that order. Every part must be consumed so
     * the stream lands on the next record.
     */
    ZipEntry(byte[] hdrBuf, InputStream in) throws IOException {
        // The caller's hdrBuf is fully overwritten on every call, so one buffer can serve all
        // records.
        readFully(in, hdrBuf, 0, hdrBuf.length);
        ByteReader bb =
                ByteArrayReader.create(hdrBuf, hdrBuf.length, ByteOrder.LITTLE_ENDIAN);
        int sig = bb.readInt();
        // The first four bytes must be the central directory signature. Otherwise the stream is
        // not positioned on a record.
        if (sig != 33639248L) {
            throw new ZipException("Central Directory Entry not found");
        }
        // Skips the signature and the two 2-byte version fields.
        bb.setPosition(8);
        // Masking with 0xFFFF turns the sign-extended short back into 0 to 65535, so a stored
        // 0xFFFF becomes 65535, not -1.
        generalPurposeFlag = bb.readShort() & 0xFFFF;
        compressionMethod = bb.readShort() & 0xFFFF;
        dosTime = bb.readShort() & 0xFFFF;
        dosDate = bb.readShort() & 0xFFFF;
        // 32-bit fields are widened and masked so values above 2^31 stay positive.
        crc = ((long) bb.readInt()) & 0xFFFFFFFFL;
        // A stored size of all one bits reads as int -1 and ends as 4294967295 after the mask.
        compressedSize = ((long) bb.readInt()) & 0xFFFFFFFFL;
        size = ((long) bb.readInt()) & 0xFFFFFFFFL;
        // Masked, so the name array below is between 0 and 65535 bytes long.
        nameLength = bb.readShort() & 0xFFFF;
        // Left signed on purpose. A length above 32767 reads as negative and is reported below.
        int extraLength = bb.readShort();
        int commentByteCount = bb.readShort();
        // Skips disk number start and the internal and external attributes, up to the local header
        // offset.
        bb.setPosition(42);
        localHeaderOffset = ((long) bb.readInt()) & 0xFFFFFFFFL;
        byte[] nameBytes = new byte[nameLength];
        readFully(in, nameBytes, 0, nameBytes.length);
        // Below SDK 9 the name is decoded through the charset name instead of the Charset
        // constant. Both decode UTF-8.
        if(Build.VERSION.SDK_INT<9) {
            this.name = new String(nameBytes, 0, nameBytes.length, "UTF-8");
        }else{
        this.name = new String(nameBytes, 0, nameBytes.length, ZipFile.UTF8);
        }
        // Only the first problem per entry is kept. The length is still masked to its unsigned
        // value so the bytes are consumed and parsing can continue.
        if (extraLength < 0) {
            if (parseError == null) {
                parseError = new ZipEntryException("In entry "+name+", negative extra length: " + extraLength);
            }

            // Example: a stored 0x8000 reads as -32768, is recorded in parseError, then masked so
            // 32768 extra bytes are read.
            extraLength = extraLength & 0xFFFF;
        }

        this.extra = new byte[extraLength];
        // Read even when the length is zero; readFully returns at once in that case.
        readFully(in,extra, 0, extra.length);


        if (commentByteCount < 0) {
            if (parseError == null) {
                parseError = new ZipEntryException("In entry "+name+", negative comment length: " + commentByteCount);
            }
            commentByteCount = commentByteCount & 0xFFFF;
        }

        // Read and discard the comment bytes.
        readFully(in,new byte[commentByteCount], 0,commentByteCount);
    }
    
    /**
     * Blocks until byteCount bytes arrive, because a single read may return fewer. End of stream
     * before that throws EOFException.
     */
    private static void readFully(InputStream in, byte[] dst, int offset, int byteCount) throws IOException {
        // Zero-length requests return before the null checks, so an empty name, extra or comment
        // never touches the stream.
        if (byteCount == 0) {
            return;
        }
        if (in == null) {
            throw new NullPointerException("in == null");
        }
        if (dst == null) {
            throw new NullPointerException("dst == null");
        }
        ZipFile.checkBounds(dst.length, 0, byteCount);
        while (byteCount > 0) {
            // Example: asking for 46 bytes and getting 10 moves offset to 10 and loops for the
            // remaining 36.
            int bytesRead = in.read(dst, offset, byteCount);
            if (bytesRead < 0) {
                throw new EOFException();
            }
            offset += bytesRead;
            byteCount -= bytesRead;
        }
    }

    public final String getName() {
        return name;
    }

    public final void setNext(ZipEntry e) {
        next = e;
    }

    public final ZipEntry getNext() {
        return next;
    }

    @Override
    public final Object clone() {
        try {
            ZipEntry result = (ZipEntry) super.clone();
            // The extra array is copied so the clone cannot alter this entry's data. The next link
            // is shared.
            result.extra = (extra != null) ? extra.clone() : null;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final int hashCode() {
        // Uses the name alone, so every entry of a same-name chain has the same hash.
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return name;
    }
}
