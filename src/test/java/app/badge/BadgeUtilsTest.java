/*
 * Checks that BadgeUtils.attachBadge sets a drawable callback on the badge and that detachBadge
 * clears it again.
 */
package app.badge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.R;
import com.google.android.material.badge.BadgeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeUtilsTest {
    @Test
    public void badgeGoesIntoTheAnchorOverlayAndOutAgain() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        BadgeDrawable badge = BadgeDrawable.create(context);
        View anchor = new View(context);
        // Gives the anchor a parent view before the badge is attached.
        new FrameLayout(context).addView(anchor);
        BadgeUtils.attachBadge(badge, anchor, null);
        // A non-null callback shows the badge is hooked to a view; after detaching, the callback
        // must be null again.
        assertNotNull(badge.getCallback());
        BadgeUtils.detachBadge(badge, anchor);
        assertNull(badge.getCallback());
    }
}
