package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class t_2Test {
    @Test
    public void cachedWidthStaysUntilMarkedStale() {
        t_2 helper = new t_2(null);
        float shortWidth = helper.f("a");
        assertEquals(shortWidth, helper.f("a much longer text"), 0f);
        helper.i(true);
        assertTrue(helper.f("a much longer text") > shortWidth);
    }
}
