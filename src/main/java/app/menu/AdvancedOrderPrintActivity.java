package app.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.albetix.albetixConsole.R;

import app.settings.AppPreferences;

import app.core.OrderReminderMode;

/**
 * When the user presses the advanced order reminder spinner on the settings page, this is called to update the
 * settings with the selected reminder type. The sound options are hidden when the type is print.
 */
public class AdvancedOrderPrintActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * The position maps to an OrderReminderMode, and the stored value is that mode's index, not
     * pos.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Context context = parent.getContext();
        OrderReminderMode mode = OrderReminderMode.fromIndex(pos);
        int newValue = mode.index;

        int lastValue = AppPreferences.getAdvancedOrderReminderType(context);
        // Skips the write when the selection has not changed.
        if (lastValue != newValue) {
            AppPreferences.setAdvancedOrderReminderType(context, newValue);
        }

        LinearLayout soundLayout = parent.getRootView().findViewById(R.id.advancedOrderPopupSoundLayout);
        if (soundLayout != null) {
            // Sound options are hidden for Print and shown for every other mode. A missing layout
            // is skipped.
            soundLayout.setVisibility(newValue == OrderReminderMode.Print.index ? View.GONE : View.VISIBLE);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
