/*
 * Aliases the Material badge content-description plurals resource id.
 */
package resource;

import com.google.android.material.R;

public abstract class Strings {
   public static final int contentDescriptionRes = R.plurals.mtrl_badge_content_description;
}
