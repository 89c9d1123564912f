/*
 * Checks that the checkbox gets its button tint only once it is attached to a window, and that the
 * tint's checked colour is the theme's colorControlActivated.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.ContextThemeWrapper;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeCheckBoxTest {
    @Test
    public void attachedCheckBoxTakesItsTintFromTheTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Material theme wrapper supplies colorControlActivated, and the null attribute set
        // means no XML attributes.
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light), null);
        // Before the box is attached, no tint list has been set.
        assertNull(CompoundButtonCompat.getButtonTintList(box));
        activity.setContentView(box);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        // 0 is only the fallback for when no state matches enabled plus checked.
        int checked = tint.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        assertEquals(MaterialColors.getColor(box, R.attr.colorControlActivated), checked);
    }
}
