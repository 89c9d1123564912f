/*
 * Checks clampedLerp at both ends of its 0.2 to 0.6 window and at its midpoint.
 */
package animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterpolatorUtilsTest {
    @Test
    public void clampedLerpHoldsItsEndsOutsideTheRangeAndScalesInside() {
        assertEquals(10f, InterpolatorUtils.clampedLerp(10f, 20f, 0.2f, 0.6f, 0.2f), 0f);
        assertEquals(20f, InterpolatorUtils.clampedLerp(10f, 20f, 0.2f, 0.6f, 0.6f), 0f);
        // 0.4 lies halfway through the window, so the result is halfway from 10 to 20; the
        // tolerance absorbs float rounding.
        assertEquals(15f, InterpolatorUtils.clampedLerp(10f, 20f, 0.2f, 0.6f, 0.4f), 1e-5f);
    }
}
