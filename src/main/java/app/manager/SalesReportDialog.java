package app.manager;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import app.core.AppUtils;
import app.core.HttpStatusMessages;

/**
 * Sets or clears the manager PIN. A change that succeeds reloads the location details, whose
 * managerPin RequestSender checks before every restricted request, and closes the dialog.
 */
public class SalesReportDialog extends Dialog {
    private final Context context;

    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
            String result = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
            String postUri = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");
            // Every completed request is broadcast; only the PIN requests belong to this dialog.
            if ("/App/SetManagerPIN".equals(postUri) || "/App/ClearManagerPIN".equals(postUri)) {
                TextView errorText = findViewById(R.id.pin_error_text);
                if (status == 200 && result != null && !result.equals("") && AppUtils.parseSuccess(result)) {
                    RequestSender.postRequest(SalesReportDialog.this.context, "/App/LocationDetails", "");
                    dismiss();
                } else if (status == 200) {
                    errorText.setText(AppUtils.parseErrorMessage(result));
                } else {
                    errorText.setText(SalesReportDialog.this.context.getString(R.string.something_went_wrong) + HttpStatusMessages.getMessage(status) + " (" + status + ")");
                }
            }
        }
    };

    public SalesReportDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void onSetPinClick(View view) {
        EditText pinInput = findViewById(R.id.manager_pin_input);
        RequestSender.postRequest(this.context, "/App/SetManagerPIN", "?pin=" + pinInput.getText());
    }

    private void onClearPinClick(View view) {
        RequestSender.postRequest(this.context, "/App/ClearManagerPIN", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manager_pin);

        Button setPinButton = findViewById(R.id.set_pin_btn);
        setPinButton.setOnClickListener(this::onSetPinClick);

        Button clearPinButton = findViewById(R.id.clear_pin_btn);
        clearPinButton.setOnClickListener(this::onClearPinClick);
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
