package app.badge;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.badge.BadgeDrawable;

/**
 * Utility class that contains logic to attach or detach a BadgeDrawable to an anchor view, either
 * as the foreground of a custom badge parent or in the overlay of the anchor view.
 */
public abstract class BadgeUtils {
    public static final boolean debugEnabled = false;

    /**
     * Attach a BadgeDrawable to the given anchor view.
     *
     * <p>If the badge has no custom badge parent, the badge will be added into the overlay of the
     * anchor view.
     *
     * @param badgeDrawable The BadgeDrawable to add.
     * @param anchorView    The anchor view for BadgeDrawable.
     * @param customBadgeParent The container for BadgeDrawable, used to update the badge
     *                          coordinates.
     */
    public static void attachBadge(
            BadgeDrawable badgeDrawable, View anchorView, FrameLayout customBadgeParent) {
        // Bounds and coordinates are set before the drawable is attached, so its first draw
        // already uses them.
        updateBadgeBounds(badgeDrawable, anchorView, customBadgeParent);
        // The branch follows the drawable's own custom parent, not the customBadgeParent argument.
        if (badgeDrawable.getCustomBadgeParent() != null) {
            badgeDrawable.getCustomBadgeParent().setForeground(badgeDrawable);
        } else {
            // With debugEnabled set, a badge without a custom parent fails here instead of going
            // into the overlay.
            if (debugEnabled) {
                throw new IllegalArgumentException("Trying to reference null customBadgeParent");
            }
            anchorView.getOverlay().add(badgeDrawable);
        }
    }

    /**
     * Remove the BadgeDrawable from the anchor view. This assumes attachBadge was called
     * previously.
     *
     * @param badgeDrawable The BadgeDrawable to detach.
     * @param anchorView    The anchor view to detach from. Should be the same view previously passed in
     *                      to attachBadge.
     */
    public static void detachBadge(BadgeDrawable badgeDrawable, View anchorView) {
        // A null drawable means nothing to detach.
        if (badgeDrawable == null) {
            return;
        }
        if (debugEnabled || badgeDrawable.getCustomBadgeParent() != null) {
            badgeDrawable.getCustomBadgeParent().setForeground(null);
        } else {
            anchorView.getOverlay().remove(badgeDrawable);
        }
    }

    /**
     * Sets the bounds of the BadgeDrawable to the drawing rect of the anchor view and updates its
     * coordinates.
     *
     * @param badgeDrawable     The BadgeDrawable to add.
     * @param anchorView        The anchor view for BadgeDrawable.
     * @param customBadgeParent The container for BadgeDrawable, may be null if not supplied.
     */
    public static void updateBadgeBounds(
            BadgeDrawable badgeDrawable, View anchorView, FrameLayout customBadgeParent) {
        // The drawing rect includes the anchor's scroll offset, so the bounds follow a scrolled
        // anchor.
        Rect rect = new Rect();
        anchorView.getDrawingRect(rect);
        badgeDrawable.setBounds(rect);
        badgeDrawable.updateBadgeCoordinates(anchorView, customBadgeParent);
    }

    /**
     * Sets the rect with its expected bounds based on the given {@code centerX}, {@code centerY},
     * {@code halfWidth} and {@code halfHeight}.
     */
    public static void setRectFromCenter(
            Rect out, float centerX, float centerY, float halfWidth, float halfHeight) {
        // Casts truncate toward zero. For example, center 10.6 with half-width 3 gives left 7 and
        // right 13.
        int left = (int) (centerX - halfWidth);
        int top = (int) (centerY - halfHeight);
        int right = (int) (centerX + halfWidth);
        int bottom = (int) (centerY + halfHeight);
        out.set(left, top, right, bottom);
    }
}
