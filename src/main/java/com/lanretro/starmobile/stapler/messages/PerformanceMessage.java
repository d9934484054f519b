/*
 * Holds one parsed performance record: seven optional ints (score, level, count, duration,
 * memoryUsage, batteryUsage, dataUsage) and a list of SequenceInfo attributes. Each int has a
 * presence bit in bitFlags. The parsing constructor, reached through PARSER's factory, resets the
 * defaults and then reads tags until it gets a zero tag or a stop; nested attributes are read with
 * SequenceInfo.defaultInstance and the extension registry. d requires level, count, duration and
 * memoryUsage, plus every attribute passing its own d, and caches the answer.
 * PerformanceMessageBuilder writes these package-private fields directly when it builds a message.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PerformanceMessage extends h implements PerformanceMessageOrBuilder {

    public static p PARSER = new PerformanceMessageParserFactory();
    /**
     * Gets its defaults from the static block. Without initFields, attributes would stay null and
     * getAttributesCount on the default instance would throw a NullPointerException.
     */
    private static final PerformanceMessage DEFAULT_INSTANCE = new PerformanceMessage('\0');

    static {
        DEFAULT_INSTANCE.initFields();
    }

    /**
     * Bit meanings: 1 score, 2 level, 4 count, 8 duration, 16 memoryUsage, 32 batteryUsage, 64
     * dataUsage. Attributes has no bit; it is judged only by its size.
     */
    int bitFlags;
    int level;
    int count;
    int duration;
    int memoryUsage;
    List<SequenceInfo> attributes;
    int batteryUsage;
    int dataUsage;
    int score;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    PerformanceMessage() {
        this((byte) 0);
    }

    private PerformanceMessage(byte unused) {
    }

    private PerformanceMessage(char unused) {
        super((byte) 0);
    }

    PerformanceMessage(f input, g extensionRegistry) {
        this(input, extensionRegistry, (byte) 0);
    }

    private PerformanceMessage(f input, g extensionRegistry, byte unused) {
        super((byte) 0);
        try {
            boolean done = false;
            initFields();
            // Records only whether attributes has been replaced by a fresh ArrayList during this
            // parse. It is kept separate from bitFlags, because bit 32 there means batteryUsage.
            int mutableBits = 0;
            try {
                while (!done) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            bitFlags |= 1;
                            score = input.d();
                            break;
                        case 16:
                            bitFlags |= 2;
                            level = input.b();
                            break;
                        case 24:
                            bitFlags |= 4;
                            count = input.b();
                            break;
                        case 32:
                            bitFlags |= 8;
                            duration = input.b();
                            break;
                        case 40:
                            bitFlags |= 16;
                            memoryUsage = input.b();
                            break;
                        case 50:
                            // The list is created on the first attribute tag, because the empty
                            // list from initFields is Collections.emptyList and throws on add.
                            if ((mutableBits & 32) != 32) {
                                attributes = new ArrayList<SequenceInfo>();
                                mutableBits |= 32;
                            }
                            attributes.add((SequenceInfo) input.a(SequenceInfo.defaultInstance, extensionRegistry));
                            break;
                        case 56:
                            bitFlags |= 32;
                            batteryUsage = input.b();
                            break;
                        case 64:
                            bitFlags |= 64;
                            dataUsage = input.b();
                            break;
                        default:
                            if (!input.b(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (j e) {
                throw e.a(this);
            } catch (IOException e) {
                throw new j(e.getMessage()).a(this);
            } finally {
                // Runs even when parsing fails, so a partly read list is already unmodifiable
                // before the exception leaves the constructor.
                if ((mutableBits & 32) == 32) {
                    attributes = Collections.unmodifiableList(attributes);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static PerformanceMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static PerformanceMessageBuilder newBuilderFrom(PerformanceMessage recordRequest) {
        return newBuilder().mergeFrom(recordRequest);
    }

    public static PerformanceMessageBuilder newBuilder() {
        return new PerformanceMessageBuilder();
    }

    private void initFields() {
        score = 0;
        level = 0;
        count = 0;
        duration = 0;
        memoryUsage = 0;
        attributes = Collections.emptyList();
        batteryUsage = 0;
        dataUsage = 0;
    }

    public final boolean hasScore() {
        return (bitFlags & 1) == 1;
    }

    public final int getScore() {
        return score;
    }

    @Override
    public final boolean d() {
        // Answers from the cache after the first call. Score, batteryUsage and dataUsage are not
        // required. For example, a message with level, count and duration but no memoryUsage
        // returns false and stores 0.
        byte b = memoizedIsInitialized;
        if (b != (byte) -1) {
            return b == (byte) 1;
        } else if (!hasLevel()) {
            memoizedIsInitialized = (byte) 0;
            return false;
        } else if (!hasCount()) {
            memoizedIsInitialized = (byte) 0;
            return false;
        } else if (!hasDuration()) {
            memoizedIsInitialized = (byte) 0;
            return false;
        } else if (!hasMemoryUsage()) {
            memoizedIsInitialized = (byte) 0;
            return false;
        } else {
            // A single attribute that fails its own d makes the whole message fail. An empty list
            // passes.
            for (int i = 0; i < getAttributesCount(); i++) {
                if (!((SequenceInfo) attributes.get(i)).d()) {
                    memoizedIsInitialized = (byte) 0;
                    return false;
                }
            }
            memoizedIsInitialized = (byte) 1;
            return true;
        }
    }

    public final boolean hasLevel() {
        return (bitFlags & 2) == 2;
    }

    public final int getLevel() {
        return level;
    }

    public final boolean hasCount() {
        return (bitFlags & 4) == 4;
    }

    public final int getCount() {
        return count;
    }

    public final boolean hasDuration() {
        return (bitFlags & 8) == 8;
    }

    public final int getDuration() {
        return duration;
    }

    public final boolean hasMemoryUsage() {
        return (bitFlags & 16) == 16;
    }

    public final int getMemoryUsage() {
        return memoryUsage;
    }

    /**
     * Returns the stored list itself. On the paths shown here it is Collections.emptyList or an
     * unmodifiable wrapper, so it cannot be changed through this getter.
     */
    public final List<SequenceInfo> getAttributesList() {
        return attributes;
    }

    public final int getAttributesCount() {
        return attributes.size();
    }

    public final boolean hasBatteryUsage() {
        return (bitFlags & 32) == 32;
    }

    public final int getBatteryUsage() {
        return batteryUsage;
    }

    public final boolean hasDataUsage() {
        return (bitFlags & 64) == 64;
    }

    public final int getDataUsage() {
        return dataUsage;
    }

    /**
     * Produces a new builder holding this message's present values and its attributes. Later
     * changes to that builder do not alter this message.
     */
    public final PerformanceMessageBuilder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    // rethrows parse errors from the constructor without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
