package com.symedex.avea.util;

import static org.junit.Assert.*;

import com.symedex.avea.LampTestCase;
import com.symedex.avea.scenes.Scene;

import org.junit.Test;

public class CommonUtilsTest extends LampTestCase {

    /** Below 0.5 the blend runs low to mid, above it mid to high; the deep colours serve flares. */
    @Test
    public void blendSceneColors() throws Exception {
        Scene calm = new Scene("calm"); // low 00000fff03000000, mid 02000fff06000000, high 08000fff0a000200
        assertEquals("01000fff04800000", CommonUtils.blendSceneColors(0.25f, calm, false));
        assertEquals("02000fff06000000", CommonUtils.blendSceneColors(0.5f, calm, false));
        assertEquals("05000fff08000100", CommonUtils.blendSceneColors(0.75f, calm, false));
        assertEquals("00800fff03800000", CommonUtils.blendSceneColors(0.25f, calm, true));
    }
}
