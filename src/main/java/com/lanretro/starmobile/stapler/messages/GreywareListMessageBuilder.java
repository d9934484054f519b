/*
 * Collects GreywareMessage entries from one or more GreywareListMessage instances and turns them
 * into a new GreywareListMessage. mergeFrom appends, and buildPartial takes a snapshot of the
 * current list. Every copy method (b, c, clone) builds a snapshot and merges it into a fresh
 * builder, so the copy starts with its own list holding the same elements.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder for GreywareListMessage; merging appends the other message's greywares.
 */
public final class GreywareListMessageBuilder extends i {

    private List<GreywareMessage> greywares = new ArrayList<GreywareMessage>();

    GreywareListMessageBuilder() {
    }

    public final GreywareListMessageBuilder mergeFrom(GreywareListMessage other) {
        greywares.addAll(other.getGreywaresList());
        return this;
    }

    public final GreywareListMessage buildPartial() {
        GreywareListMessage result = new GreywareListMessage();
        // The builder's list is copied before it is wrapped, so a message built here stays
        // unchanged when this builder later merges more entries.
        result.greywares = Collections.unmodifiableList(new ArrayList<GreywareMessage>(greywares));
        return result;
    }

    private GreywareListMessageBuilder copy() {
        return new GreywareListMessageBuilder().mergeFrom(buildPartial());
    }

    @Override
    public final boolean d() {
        return buildPartial().d();
    }

    @Override
    public final i b() {
        return copy();
    }

    @Override
    public final b c() {
        return copy();
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
