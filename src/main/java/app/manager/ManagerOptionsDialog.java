/*
 * A title-less dialog that gives a manager a set of buttons, each opening another dialog. onCreate
 * wires each button to a handler: a sales report (only when store info exists, otherwise an error
 * alert), an orders report shown as HTML that can be broadcast for printing, store or menu
 * shut-off, and wait times. The order-sales button label shows the stored order date, reformatted
 * from MM/dd/yyyy to a short month name. The alert and sales-report dialogs are kept in fields, so
 * a repeat click dismisses the previous one before showing a new one.
 */
package app.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.albetix.albetixConsole.R;

import io.sentry.Sentry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.settings.AppPreferences;

import app.print.ReceiptEncoder;

import app.reports.ReceiptBuilder;

import app.menu.ShutoffDialog;

import app.core.AppUtils;

public class ManagerOptionsDialog extends Dialog {

    /**
     * Kept because every handler runs after construction and needs it to build child dialogs, look
     * up strings and send the print broadcast.
     */
    private final Context context;

    /**
     * The last alert shown, held so the next alert can dismiss it first and two never stack.
     */
    private AlertDialog alertDialog;

    /**
     * The last sales report shown, held for the same replace-before-show rule as the alert.
     */
    private SalesReportDialog salesReportDialog;

    public ManagerOptionsDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void showSalesReportDialog() {
        if (this.salesReportDialog != null) {
            this.salesReportDialog.dismiss();
            this.salesReportDialog = null;
        }

        this.salesReportDialog = new SalesReportDialog(this.context);
        this.salesReportDialog.show();
    }

    /**
     * Text is parsed as HTML for display in a scrolling monospace view. The no-printer notice is
     * visible only when preferences report neither a network nor a Bluetooth printer.
     */
    private void showReceiptDialog(String uStringToPrint) {
        Dialog receiptDialog = new Dialog(this.context);
        receiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        receiptDialog.setContentView(R.layout.order_summary);

        TextView mainTextView = receiptDialog.findViewById(R.id.mainText);
        mainTextView.setTypeface(Typeface.MONOSPACE);
        mainTextView.setText(Html.fromHtml(uStringToPrint, null, null));
        mainTextView.setMovementMethod(new ScrollingMovementMethod());

        Button printBtn = receiptDialog.findViewById(R.id.printBtn);
        // The listener captures the raw string rather than the rendered text, so printing gets the
        // same markup the view parsed.
        printBtn.setOnClickListener(v -> printReceipt(uStringToPrint, v));

        TextView noPrinterText = receiptDialog.findViewById(R.id.noPrinterConnectText);
        noPrinterText.setVisibility(AppPreferences.hasNetworkPrinterOrBluetooth(this.context) ? View.GONE : View.VISIBLE);

        receiptDialog.show();
    }

    private void printReceipt(String uStringToPrint, View view) {
        // Builds a one-field JSON object whose value is the encoded receipt text, placed between
        // the quotes as returned. Whatever receiver handles this action does the actual printing.
        String receipt = "{\"Receipt\":\"" + ReceiptEncoder.encode(uStringToPrint) + "\"}";
        Intent intent = new Intent();
        intent.setAction("com.albetix.albetixConsole.BROADCAST_PRINT_RECEIPT");
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT", receipt);
        this.context.sendBroadcast(intent);
    }

    /**
     * Opens the sales report only when store info is loaded. Otherwise it shows an error alert
     * asking the user to go back to the home page.
     */
    private void onSetManagerPinClick(View view) {
        if (null != AppPreferences.getStoreInfo()) {

            showSalesReportDialog();

        } else {
            showAlertDialog(this.context.getString(R.string.error),
                    this.context.getString(R.string.please_go_back_to_the_home_page));
        }
    }

    private void onViewOrdersReportClick(View view) {
        // The report is rebuilt on every click, so the dialog shows whatever the builder returns
        // at that moment.
        String uStringToPrint = new ReceiptBuilder().buildOrdersReport();
        showReceiptDialog(uStringToPrint);
    }

    private void onStoreTurnOffClick(View view) {
        Dialog dialog = new ShutOffDialog(this.context, false);
        dialog.show();
    }

    private void onMenuTurnOffClick(View view) {
        ShutoffDialog dialog = new ShutoffDialog(this.context);
        dialog.show();
    }

    private void onWaitTimesClick(View view) {
        Dialog dialog = new WaitTimesDialog(this.context);
        dialog.show();
    }

    /**
     * Neutral-button callback; cancel closes the alert the same way a back press would, since the
     * alert is cancelable.
     */
    private static void dismissAlert(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Replaces any open alert with a new cancelable one that has a single OK button.
     */
    private void showAlertDialog(String title, String message) {
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
            this.alertDialog = null;
        }

        this.alertDialog = new AlertDialog.Builder(this.context).create();
        this.alertDialog.setTitle(title);
        this.alertDialog.setMessage(message);

        this.alertDialog.setCancelable(true);
        this.alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.context.getString(R.string.ok),
                (dialog, id) -> dismissAlert(dialog, id));
        this.alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or Android throws because the window's features are
        // already fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        setContentView(R.layout.manager_options);

        Button set_manager_pin_btn = findViewById(R.id.set_manager_pin_btn);
        set_manager_pin_btn.setOnClickListener(v -> onSetManagerPinClick(v));

        String sDate = AppPreferences.getOrderDate();
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        Date date = null;
        try {
            // Until a date is picked there is none to parse, and the label's date stays empty.
            if (null != sDate && !sDate.isEmpty()) {
                date = formatter.parse(sDate);
            }
        } catch (ParseException e) {
            Sentry.captureException(e);
        }
        if (null != date) {
            // Locale.US keeps the month abbreviation in English whatever the device locale is.
            formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            sDate = formatter.format(date);
        } else
            sDate = "";

        Button view_orders_report = findViewById(R.id.view_orders_report);
        view_orders_report.setText(this.context.getString(R.string.view_order_sales_report_for, sDate));
        view_orders_report.setOnClickListener(v -> onViewOrdersReportClick(v));

        Button view_test_orders_report = findViewById(R.id.view_test_orders_report);
        // The test-orders report button is hidden every time the dialog is created.
        view_test_orders_report.setVisibility(View.GONE);

        Button btnTurnOffStore = findViewById(R.id.StoreTurnOffBtn);
        btnTurnOffStore.setOnClickListener(v -> onStoreTurnOffClick(v));

        Button btnTurnOffMenu = findViewById(R.id.MenuTurnOffBtn);
        btnTurnOffMenu.setOnClickListener(v -> onMenuTurnOffClick(v));

        Button btnSetWaitTimes = findViewById(R.id.waitTimesBtn);
        // The label names today's day as localized by AppUtils.
        btnSetWaitTimes.setText(this.context.getString(R.string.set_wait_times_for_day, AppUtils.getLocalizedToday(this.context)));
        btnSetWaitTimes.setOnClickListener(v -> onWaitTimesClick(v));
    }

    @Override
    protected void onStart() {
        // Both lifecycle overrides only defer to Dialog and add no start or stop work.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
