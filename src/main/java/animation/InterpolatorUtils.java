/*
 * Static helpers for animation math: five shared TimeInterpolator instances for any animator to
 * reuse, plus linear interpolation between floats or ints by a fraction alpha.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class InterpolatorUtils
{

	public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
	public static final TimeInterpolator easeInterpolator = new FastOutSlowInInterpolator();
	public static final TimeInterpolator sharpInterpolator = new FastOutLinearInInterpolator();
	public static final TimeInterpolator anticipateInterpolator = new LinearOutSlowInInterpolator();
	public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

	public static float lerp(float start, float end, float alpha)
	{
		// Alpha is not clamped, so 0 gives start, 1 gives end, and values outside that range
		// extrapolate, e.g. lerp(10, 20, 1.5) = 25.
		return start + alpha * (end - start);
	}

	public static float clampedLerp(float start, float end, float fromA, float fromB, float alpha)
	{
		if (alpha <= fromA)
		{
			return start;
		} else if (alpha >= fromB)
		{
			return end;
		} else
		{
			// Rescales alpha from the fromA..fromB window to 0..1, e.g. start 0, end 100, window
			// 0.2..0.6 and alpha 0.4 give 0.5 and so 50; equal bounds never reach this division.
			return lerp(start, end, (alpha - fromA)/(fromB - fromA));
		}
	}

	public static int lerpInt(int start, int end, float alpha)
	{
		// Only the scaled difference is rounded, e.g. lerpInt(0, 5, 0.5) = 3.
		return start + Math.round(alpha * (end - start));
	}

}
