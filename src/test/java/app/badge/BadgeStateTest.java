/*
 * Builds BadgeState from a hand-written Params parcel and from no params, and checks that the
 * parceled number and maximum override the style's values.
 */
package app.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeStateTest {
    /**
     * A Material Components theme lets the badge style's attributes resolve.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);

    @Test
    public void parceledNumberAndMaxWinOverTheStyle() {
        Parcel parcel = Parcel.obtain();
        // The writes must follow Params' read order exactly; the assertions below show that 12 and
        // 3 are read back as the badge number and the maximum number.
        parcel.writeInt(0);
        for (int i = 0; i < 7; i++) parcel.writeSerializable(null);
        parcel.writeInt(255);
        parcel.writeInt(12);
        parcel.writeInt(3);
        parcel.writeString(null);
        parcel.writeInt(0);
        for (int i = 0; i < 9; i++) parcel.writeSerializable(null);
        // Rewinds the parcel so createFromParcel starts reading at the first value.
        parcel.setDataPosition(0);

        BadgeState state = new BadgeState(context, 0, 0, R.style.Widget_MaterialComponents_Badge, BadgeState.Params.CREATOR.createFromParcel(parcel));
        assertTrue(state.hasNumber());
        assertEquals(12, state.getBadgeNumber());
        assertEquals(3, state.getMaxNumber());
        assertTrue(state.isVisible());

        // With null params the style supplies every value: no number and a maximum of 4.
        BadgeState plain = new BadgeState(context, 0, 0, R.style.Widget_MaterialComponents_Badge, null);
        assertFalse(plain.hasNumber());
        assertEquals(4, plain.getMaxNumber());
    }
}
