/*
 * Collects a positive amount for one order and posts it, formatted to two decimals, to the given
 * URL together with the order id and the caller's extra query text, then closes itself. The OK
 * button parses the input. Empty, unparsable, zero or negative input only reveals the error text.
 * When the order already has a positive total, a confirmation prompt with the old total, the new
 * amount and their sum appears first, and submission waits for its OK button.
 */
package com.albetix.albetixConsole.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

class EnterAmountDialog extends Dialog {
    private final Context context;
    private final String url;
    private final int orderId;
    /**
     * Amount already on the order; any value above zero makes OK ask for confirmation before
     * anything is sent.
     */
    private final double total;
    /**
     * Appended verbatim after an "&", so it must already be encoded query text such as
     * "key=value".
     */
    private final String extraParams;
    private final EditText amountInput;
    private final TextView errorText;
    /**
     * Rebuilt on every OK click that has a positive amount and a positive existing total.
     */
    private AlertDialog confirmDialog;

    EnterAmountDialog(Context context, String title, String topText, int orderId, double total, String url, String extraParams) {
        super(context);
        this.context = context;
        this.url = url;
        this.orderId = orderId;
        this.total = total;
        this.extraParams = extraParams;
        this.setContentView(R.layout.enter_amount_box);
        this.setCancelable(true);
        this.setTitle(title);

        TextView topTextView = findViewById(R.id.AmountTopText);
        topTextView.setText(topText);

        amountInput = findViewById(R.id.AmountInput);
        errorText = findViewById(R.id.amountErrorText);
        errorText.setVisibility(View.INVISIBLE);

        Button okButton = findViewById(R.id.amount_ok_btn);
        okButton.setOnClickListener(this::onOkClick);

        Button cancelButton = findViewById(R.id.amount_cancel_btn);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void submitAmount(double nonTipTotal) {
        // Make sure the amount is set to 2 decimals.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // Formats to two decimals, e.g. 3.456 becomes "3.46" and 5 becomes "5.00". The separator
        // is a dot in every device locale, as the server reads it.
        String customTip = df.format(nonTipTotal);

        // For example, order 12, amount "3.46" and extra "x=1" give the query
        // "?id=12&amount=3.46&x=1".
        RequestSender.postRequest(context, url, "?id=" + orderId + "&amount=" + customTip + "&" + extraParams);

        // Finish the dialog.
        dismiss();
    }

    /**
     * Shaped like a DialogInterface click listener; only the amount is used, and submitAmount also
     * dismisses this amount dialog.
     */
    private void confirmAmount(double nonTipTotal, DialogInterface confDialog, int which) {
        submitAmount(nonTipTotal);
    }

    /**
     * Closes only the confirmation prompt, so the amount dialog stays open for the user to edit
     * the value.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onOkClick(View v) {
        double nonTipTotal;
        try {
            // An empty field and a parse failure both become 0, which lands in the error branch
            // below; only parse failures are reported to Sentry.
            if (!amountInput.getText().toString().equals("")) {
                nonTipTotal = Double.parseDouble(amountInput.getText().toString());
            } else {
                nonTipTotal = 0;
            }
        } catch (NumberFormatException e) {
            Sentry.captureException(e);
            nonTipTotal = 0;
        }

        // Zero and negative amounts are rejected here, so the server is only sent values above
        // zero.
        if (nonTipTotal > 0) {
            // Check if the total already exists.
            if (this.total > 0) {
                // The duplicate message is chosen only on exact double equality. The format
                // arguments are existing total, entered amount and their sum, e.g. total 10 and
                // entry 2.5 give 10, 2.5 and 12.5.
                int messageId = nonTipTotal == this.total ? R.string.tip_duplicate : R.string.tip_exist;
                confirmDialog = new AlertDialog.Builder(context).create();
                confirmDialog.setTitle(context.getString(R.string.confirm));
                confirmDialog.setMessage(context.getString(messageId, this.total, nonTipTotal, this.total + nonTipTotal));
                confirmDialog.setCancelable(true);
                // The lambda needs an effectively final copy because nonTipTotal is assigned in
                // several branches above.
                final double finalNonTipTotal = nonTipTotal;
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> confirmAmount(finalNonTipTotal, dialog, which));
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
                confirmDialog.show();
            }
            else {
                submitAmount(nonTipTotal);
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void onCancelClick(View v) {
        // Cancel, so close the dialog.
        dismiss();
    }
}
