/*
 * Reads one greyware record from an f stream, tag by tag, until tag 0 or an unknown tag that
 * input.b refuses. Each of the four scalar fields sets its presence bit, and behaviors are parsed
 * through GreywareBehaviorMessage.PARSER. The string fields keep whatever input.c() returned, and
 * text() turns them into a String on each read. PARSER is the only way in, because the constructor
 * is private. d() checks that the message is initialized.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
import com.lanretro.starmobile.stapler.jarjar.utf8.d;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One greyware. Presence bits are name 1, category 2, score 4 and flags 8. Tags 10, 16, 26 and
 * 32 are fields 1 to 4; tag 42 (field 5) is one behavior, repeated. Only the name is required.
 */
public final class GreywareMessage extends h {

    public static p PARSER = new c() {
        @Override
        public final Object a(f input, g extensionRegistry) {
            return new GreywareMessage(input, extensionRegistry);
        }
    };

    /**
     * Only the parser sets these bits, and the has methods read them. A field whose bit is clear
     * keeps its initial default.
     */
    int bitFlags;
    /** A String, or the d read from the wire. */
    Object name = "";
    int category;
    Object score = "";
    int flags;
    List<GreywareBehaviorMessage> behaviors = Collections.emptyList();
    /**
     * -1 means not yet computed, 1 means initialized and 0 means not; only d() sets it.
     */
    private byte memoizedIsInitialized = -1;

    private GreywareMessage(f input, g extensionRegistry) {
        super((byte) 0);
        // Behaviors go into a local list, and the finally block publishes it, so behaviors is
        // assigned even when parsing throws.
        List<GreywareBehaviorMessage> parsed = new ArrayList<GreywareBehaviorMessage>();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10:
                        bitFlags |= 1;
                        name = input.c();
                        break;
                    case 16:
                        bitFlags |= 2;
                        category = input.b();
                        break;
                    case 26:
                        bitFlags |= 4;
                        score = input.c();
                        break;
                    case 32:
                        bitFlags |= 8;
                        flags = input.b();
                        break;
                    case 42:
                        parsed.add((GreywareBehaviorMessage) input.a(GreywareBehaviorMessage.PARSER, extensionRegistry));
                        break;
                    default:
                        // Any other tag is handed to input.b(tag); when that returns false,
                        // parsing stops just as it does at tag 0.
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (j e) {
            // sneakyThrow lets the checked j leave a constructor that declares no exceptions.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            // An IOException is rethrown as a j that carries the same message.
            throw sneakyThrow(new j(e.getMessage()).a(this));
        } finally {
            behaviors = Collections.unmodifiableList(parsed);
        }
    }

    static String text(Object value) {
        // A wire value of type d is converted with e() on every call, and the converted String is
        // not stored back into the field.
        return value instanceof String ? (String) value : ((d) value).e();
    }

    public final boolean hasName() {
        return (bitFlags & 1) == 1;
    }

    public final String getName() {
        return text(name);
    }

    public final boolean hasCategory() {
        return (bitFlags & 2) == 2;
    }

    public final int getCategory() {
        return category;
    }

    public final boolean hasScore() {
        return (bitFlags & 4) == 4;
    }

    public final String getScore() {
        return text(score);
    }

    public final boolean hasFlags() {
        return (bitFlags & 8) == 8;
    }

    public final int getFlags() {
        return flags;
    }

    public final List<GreywareBehaviorMessage> getBehaviorsList() {
        return behaviors;
    }

    /**
     * The name is required and every behavior must pass d(). Cached after the first call.
     */
    @Override
    public final boolean d() {
        // The result starts from the name bit, and any behavior that fails d() forces it to 0. For
        // example, with a name and two behaviors where the second fails, the cached byte is 0 and
        // d() returns false.
        if (memoizedIsInitialized == -1) {
            memoizedIsInitialized = (byte) (hasName() ? 1 : 0);
            for (GreywareBehaviorMessage behavior : behaviors) {
                if (!behavior.d()) {
                    memoizedIsInitialized = 0;
                }
            }
        }
        return memoizedIsInitialized == 1;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
