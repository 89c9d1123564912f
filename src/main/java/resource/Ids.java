/*
 * Two style resource ids: one app shape appearance and one Material badge text appearance.
 */
package resource;

import com.google.android.material.R;

public abstract class Ids {
   public static final int defaultBadgeStyle = com.albetix.albetixConsole.R.style.ShapeAppearance_M3_Sys_Shape_Corner_Full;
   public static final int defaultTextAppearance = R.style.TextAppearance_MaterialComponents_Badge;
}
