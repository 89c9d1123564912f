package app.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.core.RingtoneSound;
import app.settings.AppPreferences;

/**
 * When the user presses the sound select spinner on the settings page, this is called to update the settings with
 * the selected sound flag.
 */
public class SoundSelectActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * The position maps to a RingtoneSound, and the stored value is that sound's index, not pos
     * itself.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Context context = parent.getContext();
        RingtoneSound ringtoneSound = RingtoneSound.fromIndex(pos);
        int newValue = ringtoneSound.index;

        int lastValue = AppPreferences.getNotificationSound(context);
        // Skips the write when the selection has not changed.
        if (lastValue != newValue) {
            AppPreferences.setNotificationSound(context, newValue);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
