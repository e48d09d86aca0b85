package com.symedex.avea.scenes;

import static org.junit.Assert.*;

import com.symedex.avea.LampTestCase;

import org.junit.Test;

import java.util.List;

public class SceneSchedulerTest extends LampTestCase {

    /** flow.seq gets the {{values}} of the lamp kind; a file that fails to compile is left out. */
    @Test
    public void compileSequencesFillsValuesAndLeavesOutFailures() throws Exception {
        Scene flow = new Scene("flow");
        SceneScheduler scheduler = SceneScheduler.getInstance();
        List<byte[]> bulb = scheduler.compileSequences(flow, false);
        assertEquals(1, bulb.size());
        // tone BPM 60, repeat 0, leds 2 12, wait 800, leds 12 2, wait 800, end
        assertArrayEquals(new byte[] {(byte) 0xC0, (byte) 0xFE, 0x03, 0x0B, (byte) 0x87, 0x2C, (byte) 0xCE, 0x20, 0x03,
                (byte) 0x87, (byte) 0xC2, (byte) 0xCE, 0x20, 0x03, 0x0C}, bulb.get(0));

        flow.getInfo().getBulbTypes().getSequenceValues().put("to", "99"); // leds takes 0..15
        assertEquals(0, scheduler.compileSequences(flow, false).size());
        assertEquals(1, scheduler.compileSequences(flow, true).size());
    }
}
