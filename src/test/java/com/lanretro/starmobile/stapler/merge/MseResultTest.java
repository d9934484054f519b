package com.lanretro.starmobile.stapler.merge;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MseResultTest {

    private static Map entry(String name, boolean greyware, boolean custom) {
        Map entry = new HashMap();
        entry.put(1, 7);
        entry.put(2, name);
        entry.put(3, "type");
        if (greyware) entry.put(5, new LinkedHashMap());
        if (custom) entry.put(7, Boolean.TRUE);
        return entry;
    }

    @Test
    public void onlyCustomThreatsLeaveTheScoreClean() {
        // a custom greyware does not make a plain threat clean, nor a custom threat a threat
        assertEquals(-111, new MseResult(1, Arrays.asList(entry("grey", true, true), entry("bad", false, false)), "t")
                .getSecurity().get(1));
        assertEquals(10, new MseResult(1, Arrays.asList(entry("grey", true, true), entry("own", false, true)), "t")
                .getSecurity().get(1));
    }
}
