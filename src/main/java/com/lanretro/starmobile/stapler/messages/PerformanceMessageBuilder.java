/*
 * Collects the same fields as PerformanceMessage in mutable form and turns them into a message
 * with buildPartial. mergeFrom copies every field the other message has set and appends its
 * attributes. copy() goes through buildPartial and then mergeFrom to make a separate builder. d
 * checks the same required fields as the message but does not cache. The presence bits differ from
 * the message's: bit 32 here marks that attributes is a private ArrayList the builder may append
 * to, so batteryUsage and dataUsage use 64 and 128 and are shifted down one place when a message
 * is built.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PerformanceMessageBuilder extends i implements PerformanceMessageOrBuilder {

    /**
     * Bit meanings: 1 score, 2 level, 4 count, 8 duration, 16 memoryUsage, 32 attributes owned and
     * mutable, 64 batteryUsage, 128 dataUsage.
     */
    private int bitFields;
    private int score;
    private int level;
    private int count;
    private int duration;
    private int memoryUsage;
    private List<SequenceInfo> attributes = Collections.emptyList();
    private int batteryUsage;
    private int dataUsage;

    PerformanceMessageBuilder() {
    }

    private PerformanceMessageBuilder copy() {
        return new PerformanceMessageBuilder().mergeFrom(buildPartial());
    }

    /**
     * Every value is copied, set or not, but only set fields get a bit in the message. For
     * example, bitFields 67 (1+2+64) starts i2 at 1, adds 2, and turns the battery bit 64 into 32,
     * giving bitFlags 35.
     */
    public final PerformanceMessage buildPartial() {
        int i2 = 1;
        PerformanceMessage recordRequest = new PerformanceMessage();
        int i = bitFields;
        if ((i & 1) != 1) {
            i2 = 0;
        }
        recordRequest.score = score;
        if ((i & 2) == 2) {
            i2 |= 2;
        }
        recordRequest.level = level;
        if ((i & 4) == 4) {
            i2 |= 4;
        }
        recordRequest.count = count;
        if ((i & 8) == 8) {
            i2 |= 8;
        }
        recordRequest.duration = duration;
        if ((i & 16) == 16) {
            i2 |= 16;
        }
        recordRequest.memoryUsage = memoryUsage;
        // Freezes a list the builder owns and clears the ownership bit. The new message can then
        // share the list, and the next append in mergeFrom copies the list first instead of
        // changing that message.
        if ((bitFields & 32) == 32) {
            attributes = Collections.unmodifiableList(attributes);
            bitFields &= -33;
        }
        recordRequest.attributes = attributes;
        if ((i & 64) == 64) {
            i2 |= 32;
        }
        recordRequest.batteryUsage = batteryUsage;
        if ((i & 128) == 128) {
            i2 |= 64;
        }
        recordRequest.dataUsage = dataUsage;
        recordRequest.bitFlags = i2;
        return recordRequest;
    }

    public final PerformanceMessageBuilder mergeFrom(PerformanceMessage other) {
        // The default instance has no bits set and no attributes, so merging it changes nothing
        // and is skipped. other must not be null, since its has-methods are called.
        if (other != PerformanceMessage.getDefaultInstance()) {
            if (other.hasScore()) {
                int score = other.getScore();
                bitFields |= 1;
                this.score = score;
            }
            if (other.hasLevel()) {
                int level = other.getLevel();
                bitFields |= 2;
                this.level = level;
            }
            if (other.hasCount()) {
                int count = other.getCount();
                bitFields |= 4;
                this.count = count;
            }
            if (other.hasDuration()) {
                int duration = other.getDuration();
                bitFields |= 8;
                this.duration = duration;
            }
            if (other.hasMemoryUsage()) {
                int memoryUsage = other.getMemoryUsage();
                bitFields |= 16;
                this.memoryUsage = memoryUsage;
            }
            // If the builder's list is empty, it simply takes the other list without copying. If
            // not, it first copies into an ArrayList it owns (bit 32) and then appends, so the
            // source messages never change. For example, merging a message with 2 attributes and
            // then one with 3 first shares the 2-item list, then copies it and appends to reach 5.
            if (!other.attributes.isEmpty()) {
                if (attributes.isEmpty()) {
                    attributes = other.attributes;
                    bitFields &= -33;
                } else {
                    if ((bitFields & 32) != 32) {
                        attributes = new ArrayList<SequenceInfo>(attributes);
                        bitFields |= 32;
                    }
                    attributes.addAll(other.attributes);
                }
            }
            if (other.hasBatteryUsage()) {
                int batteryUsage = other.getBatteryUsage();
                bitFields |= 64;
                this.batteryUsage = batteryUsage;
            }
            if (other.hasDataUsage()) {
                int dataUsage = other.getDataUsage();
                bitFields |= 128;
                this.dataUsage = dataUsage;
            }
        }
        return this;
    }

    @Override
    public final i b() {
        // The b, c and clone overrides each return a separate builder made by copy().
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

    @Override
    public final boolean d() {
        // Applies the same rule as PerformanceMessage.d using this builder's own bits (2, 4, 8,
        // 16), and works it out again on every call.
        if ((bitFields & 2) != 2) {
            return false;
        }
        if ((bitFields & 4) != 4) {
            return false;
        }
        if ((bitFields & 8) != 8) {
            return false;
        }
        if ((bitFields & 16) != 16) {
            return false;
        }
        for (int i = 0; i < attributes.size(); i++) {
            if (!((SequenceInfo) attributes.get(i)).d()) {
                return false;
            }
        }
        return true;
    }
}
