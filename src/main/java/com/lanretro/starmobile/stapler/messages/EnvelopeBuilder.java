/*
 * Builder for Envelope that holds the same five fields and presence bits. It starts from the
 * shared default messages and from d.a for the two d-typed fields. b(), c() and clone() all go
 * through buildPartial, which returns a new EnvelopeBuilder copy, not an Envelope. d() applies the
 * same rules as Envelope.d() but does not cache its answer.
 */
package com.lanretro.starmobile.stapler.messages;

public final class EnvelopeBuilder extends com.lanretro.starmobile.stapler.jarjar.utf8.i implements EnvelopeOrBuilder
{
    private int bitField0;
    private com.lanretro.starmobile.stapler.jarjar.utf8.d extraFields;
    private PageInfo header;
    private GreywareListMessage payload;
    private PerformanceMessage sequence;
    private com.lanretro.starmobile.stapler.jarjar.utf8.d unknownFields;

    EnvelopeBuilder()
    {
        this.header = PageInfo.getDefaultInstance();
        this.payload = GreywareListMessage.getDefaultInstance();
        this.sequence = PerformanceMessage.getDefaultInstance();
        this.unknownFields = com.lanretro.starmobile.stapler.jarjar.utf8.d.a;
        this.extraFields = com.lanretro.starmobile.stapler.jarjar.utf8.d.a;
    }

    static EnvelopeBuilder create()
    {
        return new EnvelopeBuilder();
    }

    @Override
    public final com.lanretro.starmobile.stapler.jarjar.utf8.i b()
    {
        return buildPartial();
    }

    @Override
    public final com.lanretro.starmobile.stapler.jarjar.utf8.b c()
    {
        return buildPartial();
    }

    @Override
    public final Object clone()
    {
        return buildPartial();
    }

    /**
     * First copies every field and the set bits into a new Envelope, then merges that Envelope's
     * present fields into a fresh builder and returns it. Fields whose bit is clear reach the copy
     * only as the fresh builder's defaults.
     */
    private EnvelopeBuilder buildPartial()
    {
        int to_bitField0_ = 0;

        EnvelopeBuilder result = new EnvelopeBuilder();
        Envelope envelope = new Envelope();
        int from_bitField0_ = this.bitField0;

        if ((from_bitField0_ & 1) == 1)
            to_bitField0_ = (to_bitField0_ | 1);

        envelope.header = this.header;

        if ((from_bitField0_ & 2) == 2)
            to_bitField0_ |= 2;

        envelope.payload = this.payload;

        if ((from_bitField0_ & 4) == 4)
            to_bitField0_ |= 4;

        envelope.sequence = this.sequence;

        if ((from_bitField0_ & 8) == 8)
            to_bitField0_ |= 8;

        envelope.unknownFields = this.unknownFields;

        if ((from_bitField0_ & 16) == 16)
            to_bitField0_ |= 16;

        envelope.extraFields = this.extraFields;

        envelope.bitField0 = to_bitField0_;

        if (envelope != Envelope.getDefaultInstance())
        {
            if (envelope.hasHeader())
            {
                PageInfo other = envelope.getHeader();

                // If result has bit 1 set and a non-default header, the two headers are merged
                // through a PageInfo builder; otherwise other replaces the header. A fresh result
                // starts with bits at 0, so here the header is taken as is.
                if (((result.bitField0 & 1) == 1) && (result.header != PageInfo.getDefaultInstance()))
                    result.header = PageInfo.newBuilderFrom(result.header).mergeFrom(other).buildPartial();
                else
                    result.header = other;

                result.bitField0 |= 1;
            }

            if (envelope.hasPayload())
            {
                GreywareListMessage other = envelope.getPayload();

                if (((result.bitField0 & 2) == 2) && (result.payload != GreywareListMessage.getDefaultInstance()))
                    result.payload = GreywareListMessage.newBuilderFrom(result.payload).mergeFrom(other).buildPartial();
                else
                    result.payload = other;

                result.bitField0 |= 2;
            }

            if (envelope.hasSequence())
            {
                PerformanceMessage other = envelope.getSequence();

                if (((result.bitField0 & 4) == 4) && (result.sequence != PerformanceMessage.getDefaultInstance()))
                    result.sequence = PerformanceMessage.newBuilderFrom(result.sequence).mergeFrom(other).buildPartial();
                else
                    result.sequence = other;

                result.bitField0 |= 4;
            }

            if (envelope.hasUnknownFields())
            {
                com.lanretro.starmobile.stapler.jarjar.utf8.d other = envelope.getUnknownFields();

                // A null d-typed field with its bit set throws NullPointerException instead of
                // being copied.
                if (other == null)
                    throw new NullPointerException();

                result.bitField0 |= 8;

                result.unknownFields = other;
            }

            if (envelope.hasExtraFields())
            {
                com.lanretro.starmobile.stapler.jarjar.utf8.d other = envelope.getExtraFields();

                if (other == null)
                    throw new NullPointerException();

                result.bitField0 |= 16;

                result.extraFields = other;
            }
        }

        return result;
    }

    @Override
    public final boolean d()
    {
        // Example: bits 1|2 with a valid header but an invalid payload fail at the second check.
        // Bits of 0 fail at once, whatever the header holds.
        if (((this.bitField0 & 0x1) != 1) || (!(this.header.d())))
            return false;

        if (((this.bitField0 & 0x2) == 2) && (!(this.payload.d())))
            return false;

        if (((this.bitField0 & 0x4) == 4) && (!(this.sequence.d())))
            return false;

        return true;
    }
}
