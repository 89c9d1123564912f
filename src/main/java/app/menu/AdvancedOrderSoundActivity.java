package app.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.albetix.albetixConsole.R;

import app.core.ReminderSound;
import app.settings.AppPreferences;

/**
 * When the user presses the advanced order sound select spinner on the settings page, this is called to update the
 * settings with the selected sound flag. The test button is disabled while the sound is off.
 */
public class AdvancedOrderSoundActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * The position maps to a ReminderSound, and the stored value is that sound's index, not pos
     * itself.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Context context = parent.getContext();
        ReminderSound reminderSound = ReminderSound.fromIndex(pos);
        int newValue = reminderSound.index;

        int lastValue = AppPreferences.getAdvancedOrderPopupSound(context);
        // Skips the write when the selection has not changed.
        if (lastValue != newValue) {
            AppPreferences.setAdvancedOrderPopupSound(context, newValue);
        }

        // Looked up from the root view. The button may be absent, so a null result is tolerated.
        Button testBtn = parent.getRootView().findViewById(R.id.advancedOrderPopupSoundTestBtn);
        if (testBtn != null) {
            boolean disabled = newValue == ReminderSound.Off.index;
            testBtn.setEnabled(!disabled);
            testBtn.setBackground(ContextCompat.getDrawable(context, disabled ?
                    R.drawable.custom_audio_btn_off : R.drawable.custom_audio_btn_on));
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
