package com.symedex.avea.scenes;

import static org.junit.Assert.*;

import com.symedex.avea.LampTestCase;
import com.symedex.avea.ble.SequenceCompiler;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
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
        flow.getInfo().getFlareTypes().getSequenceValues().remove("wait");
        assertEquals(0, scheduler.compileSequences(flow, true).size());
    }

    /** A name defined again takes the new value, and a register in leds goes in the register field. */
    @Test
    public void compilerRedefinesNamesAndEncodesRegisters() {
        String script = "define x 1\ndefine x 2\nwait x\nwait 1\nleds R2 0\n";
        ByteBuffer out = ByteBuffer.allocate(92);
        assertEquals(5, new SequenceCompiler().compile(null, new ByteArrayInputStream(script.getBytes()), out, 90));
        assertArrayEquals(new byte[] {(byte) 0x8E, 2, (byte) 0x8E, 1, 0x57}, Arrays.copyOf(out.array(), 5));
    }
}
