/*
 * Base for manager dialogs that post a change to the store's settings and react to the reply.
 * Subclasses pass the id of their error TextView and the request URIs they send. While the dialog
 * is started, a receiver registered on the given context listens for the request-completed
 * broadcast and acts only on replies whose URI is in that list. onStart registers the receiver and
 * onStop removes it, so the two must stay paired.
 */
package app.manager;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import java.util.Arrays;

import app.core.AppUtils;
import app.core.HttpStatusMessages;

/**
 * A manager dialog that sends a change of the store's settings. A change that succeeds reloads the
 * location details and closes the dialog; a refusal shows the server's message in the error text.
 */
abstract class StoreChangeDialog extends Dialog {
    protected final Context context;
    private final int errorTextId;
    /**
     * Compared with the broadcast's POST_URI; a subclass that sends a URI not listed here never
     * sees its reply.
     */
    private final String[] uris;

    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
            String result = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
            String postUri = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");
            // Every completed request is broadcast; only this dialog's requests belong to it.
            if (Arrays.asList(uris).contains(postUri)) {
                TextView errorText = findViewById(errorTextId);
                // Success needs HTTP 200 and a non-empty body that parseSuccess accepts. A 200
                // that is refused goes to the next branch, and any other status goes to the last,
                // which ends the text with the code, e.g. " (500)".
                if (status == 200 && result != null && !result.equals("") && AppUtils.parseSuccess(result)) {
                    RequestSender.postRequest(StoreChangeDialog.this.context, "/App/LocationDetails", "");
                    dismiss();
                } else if (status == 200) {
                    errorText.setText(AppUtils.parseErrorMessage(result));
                } else {
                    errorText.setText(StoreChangeDialog.this.context.getString(R.string.something_went_wrong) + HttpStatusMessages.getMessage(status) + " (" + status + ")");
                }
            }
        }
    };

    StoreChangeDialog(Context context, int errorTextId, String... uris) {
        super(context);
        this.context = context;
        this.errorTextId = errorTextId;
        this.uris = uris;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(context, postReceiver, new IntentFilter("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws, so this relies on onStart having
        // run first.
        context.unregisterReceiver(postReceiver);
    }
}
