/*
 * Dialog with a PIN field and two buttons: one posts the typed PIN to /App/SetManagerPIN, the
 * other posts /App/ClearManagerPIN with no parameters. Replies to both are picked up by the
 * receiver inherited from StoreChangeDialog, which shows a refusal in pin_error_text.
 */
package app.manager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

/**
 * Sets or clears the manager PIN. A change that succeeds reloads the location details, whose
 * managerPin RequestSender checks before every restricted request, and closes the dialog.
 */
public class SalesReportDialog extends StoreChangeDialog {
    public SalesReportDialog(Context context) {
        // Both URIs are listed so the inherited receiver claims the reply to either button; the
        // manager_pin layout must contain pin_error_text for refusals to show.
        super(context, R.id.pin_error_text, "/App/SetManagerPIN", "/App/ClearManagerPIN");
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
        // requestWindowFeature has to run before setContentView, since Android throws once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manager_pin);

        Button setPinButton = findViewById(R.id.set_pin_btn);
        setPinButton.setOnClickListener(this::onSetPinClick);

        Button clearPinButton = findViewById(R.id.clear_pin_btn);
        clearPinButton.setOnClickListener(this::onClearPinClick);
    }
}
