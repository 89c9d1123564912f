/*
 * Constant aliases for dimension resource ids: three from the Material library's R and two from
 * the app's R, under names that differ from the resource names.
 */
package resource;

import com.google.android.material.R;

public abstract class Dimens {
   public static final int badgeRadius = R.dimen.mtrl_badge_long_text_horizontal_padding;
   public static final int badgeWidthDefault = R.dimen.mtrl_badge_horizontal_edge_offset;
   public static final int badgeHeightDefault = R.dimen.mtrl_badge_text_horizontal_edge_offset;
   public static final int horizontalSpacing = com.albetix.albetixConsole.R.dimen.m3_badge_size;
   public static final int verticalSpacing = com.albetix.albetixConsole.R.dimen.m3_badge_with_text_size;
}
