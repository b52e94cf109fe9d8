/*
 * Checks Switcher's typed reads over a raw map given to update. A string is parsed into the
 * requested type, while a value of the wrong type, an unparsable string or a missing key gives
 * back the default.
 */
package com.taobao.monitor.olympic.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taobao.monitor.olympic.ViolationRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SwitcherTest {

    @Test
    public void typedReadsParseStringsAndGiveTheDefaultForAWrongTypeOrAnUnparsableString() {
        ViolationRecorder.reset();
        Map<String, Object> map = new HashMap<>();
        map.put("int", "7");
        // An Integer is not widened to long, so the long read gets the default 1L.
        map.put("long", 7);
        map.put("float", "4.5");
        // "4.2" does not parse as an int, so that read falls back to 1.
        map.put("bad", "4.2");
        map.put("bool", "false");
        // A number is not turned into a string, so "def" comes back.
        map.put("string", 1);
        Switcher.update(map);

        assertEquals(7, Switcher.value("int", 1));
        assertEquals(1L, Switcher.value("long", 1L));
        assertEquals(4.5f, Switcher.value("float", 1f), 0);
        assertEquals(1, Switcher.value("bad", 1));
        assertFalse(Switcher.value("bool", true));
        assertEquals("def", Switcher.value("string", "def"));
        assertEquals(1.5, Switcher.value("missing", 1.5), 0);
    }
}
