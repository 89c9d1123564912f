/*
 * Shows a dialog that asks for a positive amount and, on OK, posts it for one item to a path the
 * caller gives, then closes. The amount is written with two decimals and a dot whatever the device
 * locale, and is appended to a query string with the item id and the extra parameters. Empty input
 * counts as zero. Zero, negative or unparsable input keeps the dialog open and shows the error
 * text, and parse failures are also reported to Sentry.
 */
package app.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import io.sentry.Sentry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class EnterAmountDialog extends Dialog {
    private final Context context;
    private final int itemId;
    private final String postPath;
    private final String extraParams;
    private final EditText amountInput;
    private final TextView errorText;

    public EnterAmountDialog(Context context, String amountTitle, String topText, int itemId, String postPath, String extraParams) {
        super(context);
        this.context = context;
        this.postPath = postPath;
        this.itemId = itemId;
        this.extraParams = extraParams;
        setContentView(R.layout.enter_amount_box);
        setCancelable(true);
        setTitle(amountTitle);

        TextView topTextView = findViewById(R.id.AmountTopText);
        topTextView.setText(topText);

        amountInput = findViewById(R.id.AmountInput);
        errorText = findViewById(R.id.amountErrorText);
        // The error text stays hidden, while still taking its layout space, until a bad amount is
        // entered.
        errorText.setVisibility(View.INVISIBLE);
        Button okButton = findViewById(R.id.amount_ok_btn);
        okButton.setOnClickListener(v -> onOkClicked(v));
        Button cancelButton = findViewById(R.id.amount_cancel_btn);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }

    private void onOkClicked(View v) {
        try {
            double amount = 0;
            // Empty text skips parsing, so the amount stays 0 and goes to the error branch instead
            // of throwing.
            if (!amountInput.getText().toString().equals(""))
                amount = Double.parseDouble(amountInput.getText().toString());

            if (amount > 0) {
                // Always two decimals with a dot, so 5 becomes "5.00" and 3.456 becomes "3.46".
                DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                String formattedAmount = df.format(amount);

                // Make the request, then close the window
                RequestSender.postRequest(context, postPath, "?id=" + itemId + "&amount=" + formattedAmount + "&" + extraParams);
                dismiss();
            } else
                errorText.setVisibility(View.VISIBLE);
        } catch (Exception amountEx) {
            errorText.setVisibility(View.VISIBLE);
            Sentry.captureException(amountEx);
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }
}
