/*
 * Shows an advanced-order reminder, queues a Bluetooth print of it, or both, depending on the
 * reminder mode stored in preferences. The popup is a non-cancelable dialog at the bottom of the
 * screen that can appear over the lock screen and can render the order as HTML. Its print button,
 * and each later intent in a print mode, post a receipt request. The receiver, registered in
 * onStart and unregistered in onStop, takes the completed-request broadcast and either enqueues a
 * print worker with the receipt or shows an error dialog. Closing the dialog finishes the
 * activity, and onDestroy cancels the launching notification.
 */
package com.albetix.albetixConsole.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestRules;
import com.albetix.albetixConsole.net.RequestSender;
import com.albetix.albetixConsole.printer.bluetooth.BluetoothPrinterWorker;

import io.sentry.Sentry;

import java.net.HttpURLConnection;
import java.util.Objects;

import org.json.JSONObject;

import printing.PrinterPrefs;
import app.settings.AppPreferences;
import app.core.AppUtils;
import app.core.DeviceUtils;
import app.core.OrderReminderMode;

public class AlbetixAdvancedOrderPopupWindow extends Activity {
	/**
	 * Id of the launching notification, read from the "NotifID" extra and cancelled in onDestroy;
	 * it stays 0 when onCreate gets no intent.
	 */
	private int notifId;
	/**
	 * Set to this activity in onCreate and used by the receiver, onNewIntent and onPrintButton; it
	 * stays null if onCreate returned early.
	 */
	private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the request-completed broadcast is handled; any other action falls through with
            // no effect.
            if (action != null && action.equals("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED")) {
                // Defaults to 0, so a broadcast with no status extra never matches HTTP_OK.
                int status = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
                String result = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
                String postUri = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");

				// A non-200 status or an empty body ends handling silently, with no error dialog.
				if (status == HttpURLConnection.HTTP_OK && result != null && !result.equals("")) {
					String userErrorMsg = "";
					boolean success = true;

					// The rule for the posted URI decides whether the body's own success flag is
					// checked; when offlineAllowed is false, success stays true unparsed.
					// requireNonNull throws if RequestRules has no rule for postUri.
					boolean checkSuccess = Objects.requireNonNull(RequestRules.getRule(postUri)).offlineAllowed;

					if (checkSuccess) {
						success = AppUtils.parseSuccess(result);

						if (!success) {
							userErrorMsg = AppUtils.parseErrorMessage(result);
						}
					}

					if (success) {
						// Only receipt responses lead to a print; any other successful response is
						// ignored here.
						if (postUri != null && postUri.equals("/App/GetReceipt")) {
							// Fallbacks: if the JSON fails to parse or a field is null, the job
							// still goes out, printing "PRINT ERROR" and/or order id 0, and the
							// exception goes to Sentry.
							String receipt = "PRINT ERROR";
							int orderId = 0;
							try {
								JSONObject json = new JSONObject(result);
								if (!json.isNull("Receipt")) {
									receipt = json.getString("Receipt");
								}
								if (!json.isNull("id")) {
									orderId = json.getInt("id");
								}
							} catch (Exception e) {
								Sentry.captureException(e);
							}

							// Uses the same "printData" and "orderId" keys as the print path in
							// onCreate, so BluetoothPrinterWorker gets one input shape from both.
							Data data = new Data.Builder()
									.putString("printData", receipt)
									.putInt("orderId", orderId)
									.build();

							OneTimeWorkRequest printBtWorkRequest =
									new OneTimeWorkRequest.Builder(BluetoothPrinterWorker.class)
									.setInputData(data)
											.addTag("AlbetixPrintJobWorker")
									.build();
							WorkManager
									.getInstance(AlbetixAdvancedOrderPopupWindow.this.context)
									.enqueue(printBtWorkRequest);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(AlbetixAdvancedOrderPopupWindow.this.context);
						builder.setTitle(getString(R.string.error));
						// The parsed server message follows the generic text after a space; it is
						// empty when the rule skipped the success check.
						builder.setMessage(getString(R.string.something_went_wrong) + " " + userErrorMsg);
						builder.setNeutralButton("OK", (DialogInterface dialog, int which) -> dialog.dismiss());

						builder.create().show();
					}
				}
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        notifId = intent.getIntExtra("NotifID", 0);
        context = this;

		// The mode comes from preferences, not the intent. The two ifs below are not exclusive:
		// PopupAndPrint runs both the popup and the print branch.
		OrderReminderMode orderReminderType = OrderReminderMode.fromIndex(AppPreferences.getAdvancedOrderReminderType(this));
		// Defaults to 0 when the extra is absent; both branches pass it on unchecked.
		int orderId = intent.getIntExtra("OrderId", 0);

		if (orderReminderType == OrderReminderMode.PopupAndPrint || orderReminderType == OrderReminderMode.Popup) {
			String popupTitle = intent.getStringExtra("PopupTitle");
			String popupMessage = intent.getStringExtra("PopupMessage");
			String orderHtml = intent.getStringExtra("OrderHtml");

			// requestWindowFeature must come before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.notification);

			// The window is sized to its content, pinned to the bottom and kept on, with
			// lock-screen, screen-on and status-bar flags from DeviceUtils.
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| DeviceUtils.getLockScreenFlags(this)
					| DeviceUtils.getTurnScreenOnFlag(this)
					| DeviceUtils.hideStatusBarFlags(getWindow()));
			getWindow().setGravity(Gravity.BOTTOM);

			AlertDialog notifDialog = new AlertDialog.Builder(this).create();
			notifDialog.setTitle(popupTitle);
			notifDialog.setMessage(popupMessage);
			// Back and outside taps cannot close it; only the Dismiss button does, through cancel
			// and then onDialogCancel.
			notifDialog.setCancelable(false);

			notifDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Dismiss", (DialogInterface dialog, int which) -> onCancelButton(dialog, which));

			notifDialog.setOnCancelListener(this::onDialogCancel);

			// The receipt view is added only for non-empty HTML; otherwise the dialog shows just
			// the title and message.
			if (orderHtml != null && !orderHtml.isEmpty()) {
				LayoutInflater inflater = getLayoutInflater();
				View receiptTextView = inflater.inflate(R.layout.receipt_textview, null);
				notifDialog.setView(receiptTextView);
				TextView txtHtml = receiptTextView.findViewById(R.id.receiptTextview);
				// FROM_HTML_MODE_LEGACY needs API 24; older devices use the single-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					txtHtml.setText(Html.fromHtml(orderHtml, Html.FROM_HTML_MODE_LEGACY));
				} else {
					txtHtml.setText(Html.fromHtml(orderHtml));
				}

				Button printButton = receiptTextView.findViewById(R.id.advnacedOrderReminderPrintBtn);
				// If the inflated layout has no print button, the receipt shows with no print
				// option.
				if (printButton != null) {
					boolean showPrintButton = PrinterPrefs.shouldShowPrintButton(Boolean.FALSE);
					printButton.setVisibility(showPrintButton ? View.VISIBLE : View.GONE);
					// The click only posts the request; the print happens later in the receiver,
					// which must be registered at that point.
					printButton.setOnClickListener((View v) -> onPrintButton(orderId, v));
				}
            }

            notifDialog.show();

			// The wake lock is taken only when a popup is shown, not in Print-only mode.
			AppUtils.acquireWakeLock(context);
		}

		if (orderReminderType == OrderReminderMode.PopupAndPrint || orderReminderType == OrderReminderMode.Print) {
			// Print mode prints the "Reminder" extra text as is, with no network request; a
			// missing extra passes null to the worker.
			String reminderStr = intent.getStringExtra("Reminder");

			Data data = new Data.Builder()
					.putString("printData", reminderStr)
					.putInt("orderId", orderId)
					.build();

			OneTimeWorkRequest printBtWorkRequest =
					new OneTimeWorkRequest.Builder(BluetoothPrinterWorker.class)
							.setInputData(data)
							.addTag("AlbetixPrintJobWorker")
							.build();
			WorkManager
					.getInstance(context)
					.enqueue(printBtWorkRequest);
		}
	}

	/**
	 * cancel rather than dismiss, so the OnCancelListener fires and the activity finishes.
	 */
	private static void onCancelButton(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	private void onDialogCancel(DialogInterface dialogInterface) {
		finish();
	}

	/**
	 * The order id goes as a path suffix; for example, 42 becomes "/42". The response returns
	 * through the broadcast receiver.
	 */
	private void onPrintButton(int orderId, View view) {
		RequestSender.postRequest(context, "/App/GetReceipt", "/" + orderId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null) {
			// A notification id of 0 is cancelled too when the extra was missing.
			mNotificationManager.cancel(notifId);
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// Later intents do not rebuild the popup. In a print mode they fetch the receipt from the
		// server instead of reading a "Reminder" extra, and the receiver prints it.
		OrderReminderMode orderReminderType = OrderReminderMode.fromIndex(AppPreferences.getAdvancedOrderReminderType(context));
		if (orderReminderType == OrderReminderMode.PopupAndPrint || orderReminderType == OrderReminderMode.Print) {
			int orderId = intent.getIntExtra("OrderId", 0);
			RequestSender.postRequest(context, "/App/GetReceipt", "/" + orderId);
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();
    }

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED");
		// From API 33 the receiver is registered as not exported, so it only takes this app's
		// broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// Print mode shows no popup: onCreate has handed the print to the worker. Finished here,
		// once registered, as onStop unregisters the receiver.
		if (OrderReminderMode.fromIndex(AppPreferences.getAdvancedOrderReminderType(this)) == OrderReminderMode.Print) {
			finish();
		}
    }

	@Override
	protected void onStop() {
		super.onStop();
		// onStart registers it again.
		unregisterReceiver(receiver);
    }
}
