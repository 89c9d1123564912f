/*
 * TextPaintHelper caches the first width it measures and returns that width for any text until
 * setTextWidthDirty(true), after which it measures again.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextPaintHelperTest {
    @Test
    public void cachedWidthStaysUntilMarkedStale() {
        // A null delegate is enough for width measurement here.
        TextPaintHelper helper = new TextPaintHelper(null);
        float shortWidth = helper.getTextWidth("a");
        assertEquals(shortWidth, helper.getTextWidth("a much longer text"), 0f);
        helper.setTextWidthDirty(true);
        assertTrue(helper.getTextWidth("a much longer text") > shortWidth);
    }
}
