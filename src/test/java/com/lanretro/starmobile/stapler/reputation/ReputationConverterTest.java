package com.lanretro.starmobile.stapler.reputation;

import static com.lanretro.starmobile.stapler.reputation.Payloads.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.PropertyBag;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.merge.ScoreThresholds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReputationConverterTest {

    private static byte[] envelope(final boolean withFlags) throws IOException {
        final ByteString header = msg(out -> {
            out.writeInt32(2, 75);
            if (withFlags) {
                out.writeUInt32(3, 1);
            }
            out.writeBytes(5, msg(b -> { b.writeFixed32(1, 7); b.writeUInt32(2, 8); }));
            out.writeBytes(6, msg(t -> t.writeInt64(1, 123456789L)));
        });
        final ByteString leak = msg(l -> { l.writeUInt32(1, 3); l.writeUInt32(2, 1); l.writeString(3, "example.org"); });
        final ByteString behavior = msg(b -> { b.writeString(1, "leak"); b.writeInt32(2, 60); b.writeBytes(3, leak); });
        final ByteString greyware = msg(g -> {
            g.writeString(1, "adware.x");
            g.writeInt32(2, 4);
            g.writeString(3, "AppName");
            g.writeInt32(4, 2);
            g.writeBytes(5, behavior);
        });
        final ByteString performance = msg(p -> {
            p.writeInt32(2, 1);
            p.writeInt32(3, 2);
            p.writeInt32(4, 3);
            p.writeInt32(5, 4);
            p.writeBytes(6, msg(a -> a.writeInt32(1, 9)));
        });
        return msg(e -> {
            e.writeBytes(2, header);
            e.writeBytes(4, msg(l -> l.writeBytes(1, greyware)));
            e.writeBytes(5, performance);
        }).toByteArray();
    }

    @Test
    public void payloadDecodesIntoReputation() throws Exception {
        FileReputation rep = ReputationConverter.convert(3, envelope(true));

        PropertyBag security = (PropertyBag) rep.get(2);
        assertEquals(75, security.get(1));
        assertEquals(ScoreThresholds.signedBand(75), security.get(2));
        assertEquals(123456789L, security.get(3));
        assertEquals(7, ((PropertyBag) security.get(6)).get(1));
        assertEquals(8, ((PropertyBag) security.get(6)).get(2));

        PropertyBag greyware = (PropertyBag) ((List) rep.get(3)).get(0);
        assertEquals(Arrays.asList("adware.x", 4, "AppName", 2),
                Arrays.asList(greyware.get(1), greyware.get(2), greyware.get(3), greyware.get(4)));
        PropertyBag behavior = (PropertyBag) ((List) greyware.get(5)).get(0);
        assertEquals("leak", behavior.get(1));
        assertEquals(60, behavior.get(5));
        PropertyBag leak = (PropertyBag) behavior.get(8);
        assertEquals(Arrays.asList(3, 1, "example.org"), Arrays.asList(leak.get(1), leak.get(2), leak.get(3)));

        PropertyBag performance = (PropertyBag) rep.get(6);
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(performance.get(1), performance.get(2),
                performance.get(3), performance.get(4)));
        assertEquals(9, ((PropertyBag) ((List) performance.get(5)).get(0)).get(1));
    }

    @Test
    public void truncatedOrIncompletePayloadFails() throws Exception {
        byte[] whole = envelope(true);
        for (byte[] bad : new byte[][] {Arrays.copyOf(whole, whole.length - 3), envelope(false)}) {
            try {
                ReputationConverter.convert(3, bad);
                fail("decoded a bad payload");
            } catch (StaplerException e) {
                assertEquals(1, e.getErrorCode());
                assertTrue(e.getCause() instanceof InvalidProtocolBufferException);
            }
        }
    }
}
