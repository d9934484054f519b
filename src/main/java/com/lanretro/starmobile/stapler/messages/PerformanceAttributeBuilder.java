/*
 * Keeps one int value with a presence bit and produces copies of itself. buildPartial makes a
 * fresh builder and moves the value across through a temporary SequenceInfo. The b, c and clone
 * overrides all return that copy, and d reports whether the value is set.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

public final class PerformanceAttributeBuilder extends i implements PerformanceAttributeOrBuilder {

    private int bitFlags;
    private int value;

    PerformanceAttributeBuilder() {
    }

    /**
     * For example, bitFlags 1 with value 7 gives the temporary SequenceInfo bitField0 1 and value
     * 7. The copy takes the value and the bit only when hasValue returns true; otherwise the copy
     * stays empty.
     */
    private PerformanceAttributeBuilder buildPartial() {
        PerformanceAttributeBuilder recordRequest = new PerformanceAttributeBuilder();
        SequenceInfo sequenceInfo = new SequenceInfo();
        int i = bitFlags;
        int i2 = (i & 1) != 1 ? 0 : 1;
        sequenceInfo.value = value;
        sequenceInfo.bitField0 = i2;
        if (!(sequenceInfo == SequenceInfo.getDefaultInstance() || !sequenceInfo.hasValue())) {
            int value = sequenceInfo.getValue();
            recordRequest.bitFlags |= 1;
            recordRequest.value = value;
        }
        return recordRequest;
    }

    @Override
    public final i b() {
        return buildPartial();
    }

    @Override
    public final b c() {
        return buildPartial();
    }

    @Override
    public final Object clone() {
        return buildPartial();
    }

    @Override
    public final boolean d() {
        return (bitFlags & 1) == 1;
    }
}
