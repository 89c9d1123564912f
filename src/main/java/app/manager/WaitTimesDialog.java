package app.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import app.core.AppUtils;
import app.settings.AppPreferences;
import app.settings.StoreInfo;

/**
 * Today's carryout and delivery wait times, in minutes, starting from the store info. Saving that
 * succeeds reloads the location details and closes the dialog.
 */
public class WaitTimesDialog extends StoreChangeDialog {
    public WaitTimesDialog(Context context) {
        super(context, R.id.wait_times_error_text, "/App/SetCurrentWaitTime");
    }

    /**
     * The fields take digits only; the server rejects an empty one and its message is shown.
     */
    private void onSaveClick(View view) {
        String params = "?carryoutMinWait=" + ((EditText) findViewById(R.id.carryout_min_wait)).getText()
                + "&carryoutMaxWait=" + ((EditText) findViewById(R.id.carryout_max_wait)).getText()
                + "&deliveryMinWait=" + ((EditText) findViewById(R.id.delivery_min_wait)).getText()
                + "&deliveryMaxWait=" + ((EditText) findViewById(R.id.delivery_max_wait)).getText();
        RequestSender.postRequest(this.context, "/App/SetCurrentWaitTime", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(this.context.getString(R.string.set_wait_times_for_day, AppUtils.getLocalizedToday(this.context)));
        setContentView(R.layout.wait_times);

        // Without store info the fields start empty.
        StoreInfo storeInfo = AppPreferences.getStoreInfo();
        if (storeInfo != null) {
            ((EditText) findViewById(R.id.carryout_min_wait)).setText(String.valueOf(storeInfo.carryoutMinWait));
            ((EditText) findViewById(R.id.carryout_max_wait)).setText(String.valueOf(storeInfo.carryoutMaxWait));
            ((EditText) findViewById(R.id.delivery_min_wait)).setText(String.valueOf(storeInfo.deliveryMinWait));
            ((EditText) findViewById(R.id.delivery_max_wait)).setText(String.valueOf(storeInfo.deliveryMaxWait));
        }

        Button saveButton = findViewById(R.id.save_wait_times_btn);
        saveButton.setOnClickListener(this::onSaveClick);
    }
}
