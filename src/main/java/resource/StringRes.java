/*
 * Aliases two Material badge content-description string resource ids as int constants under these
 * names.
 */
package resource;

import com.google.android.material.R;

public abstract class StringRes {
   public static final int contentDescription = R.string.mtrl_badge_numberless_content_description;
   public static final int fallbackDescription = R.string.mtrl_exceed_max_badge_number_content_description;
}
