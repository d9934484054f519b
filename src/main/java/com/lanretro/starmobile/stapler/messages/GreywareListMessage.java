/*
 * Parses a list of greyware messages: the constructor loops over input tags, parsing each tag 10
 * with GreywareMessage.PARSER into a list kept in input order, and always publishes that list as
 * unmodifiable, even when parsing throws. d() checks every element once and caches the answer. A
 * shared default instance with an empty list and the builder helpers round out the type.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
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
 * The envelope's payload: tag 10 (field 1) is one greyware, repeated.
 */
public final class GreywareListMessage extends h {

    public static p PARSER = new c() {
        @Override
        public final Object a(f input, g extensionRegistry) {
            return new GreywareListMessage(input, extensionRegistry);
        }
    };
    /**
     * Built with the no-argument constructor, so its list is the empty default.
     */
    private static final GreywareListMessage DEFAULT_INSTANCE = new GreywareListMessage();

    /**
     * Replaced in the parsing constructor on every exit; it stays the empty list only for
     * instances made without parsing, such as the default one.
     */
    List<GreywareMessage> greywares = Collections.emptyList();
    /**
     * -1 means not yet computed, 1 valid and 0 invalid.
     */
    private byte memoizedIsInitialized = -1;

    GreywareListMessage() {
    }

    private GreywareListMessage(f input, g extensionRegistry) {
        super((byte) 0);
        List<GreywareMessage> parsed = new ArrayList<GreywareMessage>();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10:
                        // Repeated tag 10 entries are appended in input order; a tag 0 right away
                        // leaves the list empty.
                        parsed.add((GreywareMessage) input.a(GreywareMessage.PARSER, extensionRegistry));
                        break;
                    default:
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (j e) {
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            throw sneakyThrow(new j(e.getMessage()).a(this));
        } finally {
            // Runs on every exit, after a catch has already passed this object to e.a, so the list
            // is set on that same instance afterwards.
            greywares = Collections.unmodifiableList(parsed);
        }
    }

    public static GreywareListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static GreywareListMessageBuilder newBuilderFrom(GreywareListMessage prototype) {
        // The new builder starts empty and takes its fields from prototype through mergeFrom.
        return new GreywareListMessageBuilder().mergeFrom(prototype);
    }

    public final GreywareListMessageBuilder toBuilder() {
        return newBuilderFrom(this);
    }

    public final List<GreywareMessage> getGreywaresList() {
        return greywares;
    }

    /**
     * Every greyware must itself pass d(). Cached after the first call.
     */
    @Override
    public final boolean d() {
        // Example: for [valid, invalid] the second element sets 0 and the call returns false,
        // later calls return the cached 0 without walking the list, and an empty list gives 1.
        if (memoizedIsInitialized == -1) {
            memoizedIsInitialized = 1;
            for (GreywareMessage greyware : greywares) {
                if (!greyware.d()) {
                    memoizedIsInitialized = 0;
                }
            }
        }
        return memoizedIsInitialized == 1;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
