package app.manager;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import app.core.AppUtils;
import app.core.HttpStatusMessages;
import app.settings.AppPreferences;
import app.settings.StoreInfo;

/**
 * Today's carryout and delivery wait times, in minutes, starting from the store info. Saving that
 * succeeds reloads the location details and closes the dialog.
 */
public class WaitTimesDialog extends Dialog {
    private final Context context;

    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
            String result = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
            String postUri = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");
            // Every completed request is broadcast; only the wait time request belongs to this dialog.
            if ("/App/SetCurrentWaitTime".equals(postUri)) {
                TextView errorText = findViewById(R.id.wait_times_error_text);
                if (status == 200 && result != null && !result.equals("") && AppUtils.parseSuccess(result)) {
                    RequestSender.postRequest(WaitTimesDialog.this.context, "/App/LocationDetails", "");
                    dismiss();
                } else if (status == 200) {
                    errorText.setText(AppUtils.parseErrorMessage(result));
                } else {
                    errorText.setText(WaitTimesDialog.this.context.getString(R.string.something_went_wrong) + HttpStatusMessages.getMessage(status) + " (" + status + ")");
                }
            }
        }
    };

    public WaitTimesDialog(Context context) {
        super(context);
        this.context = context;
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

    @Override
    protected void onStart() {
        super.onStart();
        ContextCompat.registerReceiver(context, postReceiver, new IntentFilter("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        context.unregisterReceiver(postReceiver);
    }
}
