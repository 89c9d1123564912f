/*
 * Shows a new-order alert whose background sweeps through the hues while it is open, with snooze
 * and open actions; open also starts the console on its pending tab. When auto-print is on,
 * onCreate and each onNewIntent post a receipt request for the order. The receiver, live between
 * onStart and onStop, hands each completed-request broadcast to a ReceiptTask on a new thread.
 * That task queues a Bluetooth print for orders that OrderValidator reports as not printed, or
 * shows an error dialog on the UI thread. onDestroy cancels the notification and the animation.
 */
package com.albetix.albetixConsole.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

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

import receiptprinter.OrderValidator;

import org.json.JSONObject;

import app.settings.AppPreferences;
import app.core.AppUtils;
import app.core.DeviceUtils;

public class AlbetixNotificationPopupWindow extends Activity {
	/**
	 * Read from the "NotifID" extra and cancelled in onDestroy.
	 */
	private int notifId;
	/**
	 * Set to this activity in onCreate and used by the receiver, openConsole and onNewIntent.
	 */
	private Context context;
	/**
	 * Runs until onDestroy cancels it.
	 */
	private ValueAnimator flashAnimator;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast gets its own thread, so parsing and the printed check run off the
            // main thread; the activity is passed for runOnUiThread.
            new Thread(new ReceiptTask(AlbetixNotificationPopupWindow.this, AlbetixNotificationPopupWindow.this.context, intent)).start();
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent == null) {
			return;
		}

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification);

		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | DeviceUtils.getLockScreenFlags(this) | DeviceUtils.getTurnScreenOnFlag(this) | DeviceUtils.hideStatusBarFlags(getWindow()));
		getWindow().setGravity(Gravity.BOTTOM);

		context = this;
		int orderId = intent.getIntExtra("OrderId", 0);
		notifId = intent.getIntExtra("NotifID", 0);

        // All three views come from R.layout.notification; tapping the flashing area does the same
        // as Open.
        findViewById(R.id.snoozeBtn).setOnClickListener(this::onSnoozeClick);
        findViewById(R.id.flash_scroll_view).setOnClickListener(this::onFlashClick);
        findViewById(R.id.openBtn).setOnClickListener(this::onOpenClick);

		AppUtils.acquireWakeLock(context);
		startFlashAnimation();

		// Only with auto-print on; a missing "OrderId" extra posts "/0".
		if (AppPreferences.getPrinterAutoPrintReceipt(context)) {
			RequestSender.postRequest(context, "/App/GetReceipt", "/" + orderId);
		}
	}

    private void startFlashAnimation() {
        // Saturation and value stay at 0.7; only the hue in slot 0 changes per frame.
        float[] hsv = new float[]{0.0F, 0.7F, 0.7F};

        ValueAnimator anim = new ValueAnimator();
        // The green-to-red values are never read; onAnimationUpdate uses only the fraction, so the
        // colours come from the hue.
        anim.setIntValues(Color.GREEN, Color.RED);
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener((ValueAnimator valueAnimator) -> onAnimationUpdate(hsv, valueAnimator));
        // Repeats forever with a one-second cycle, so the hue sweeps 0 to 360 once a second.
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setDuration(1000L);
        anim.start();
        // Kept so onDestroy can stop the repeating animation.
        flashAnimator = anim;
    }

    private void openConsole() {
        Intent it = new Intent();
        // The console is started by class name with "SelectPendingTab" set, in a new task.
        it.setClassName(context.getPackageName(), "com.albetix.albetixConsole.ui.AlbetixConsole");
        it.putExtra("SelectPendingTab", true);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    private void onAnimationUpdate(float[] hsv, ValueAnimator valueAnimator) {
        // For example, fraction 0.25 gives hue 90, and 0.5 gives hue 180.
        hsv[0] = valueAnimator.getAnimatedFraction() * 360;
        int color = Color.HSVToColor(hsv);

        // The view is looked up again on every frame.
        View flashView = findViewById(R.id.flash_scroll_view);
        flashView.setBackgroundColor(color);
    }

    private void onSnoozeClick(View v) {
        // Only closes the popup; onDestroy then cancels the notification.
        finish();
    }

    private void onFlashClick(View v) {
        openConsole();
        finish();
    }

    private void onOpenClick(View v) {
        openConsole();
        finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null) {
			mNotificationManager.cancel(notifId);
		}

		// Unset when onCreate had no intent to show.
		if (flashAnimator != null) {
			flashAnimator.cancel();
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// A new intent does not change the popup; with auto-print on, it only requests the receipt
		// for the new order id.
		int orderId = intent.getIntExtra("OrderId", 0);

		if (AppPreferences.getPrinterAutoPrintReceipt(context)) {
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
    }

	@Override
	protected void onStop() {
		super.onStop();
		// onStart registers it again.
		unregisterReceiver(receiver);
    }

    /**
     * Holds the activity, its context and the broadcast intent, and runs on a thread started per
     * broadcast.
     */
    private static class ReceiptTask implements Runnable {
        private final Activity activity;
        private final Context context;
        private final Intent intent;

        private ReceiptTask(Activity activity, Context context, Intent intent) {
            this.activity = activity;
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            String action = intent.getAction();

            if (action != null && action.equals("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED")) {
                int status = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
                String result = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
                String postUri = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");

                // A non-200 status or an empty body ends the task silently.
                if (status == HttpURLConnection.HTTP_OK && result != null && !result.equals("")) {
                    String userErrorMsg = "";
                    boolean success = true;

                    // When the rule's offlineAllowed is false, success stays true without parsing;
                    // requireNonNull throws if no rule exists for postUri.
                    boolean checkSuccess = Objects.requireNonNull(RequestRules.getRule(postUri)).offlineAllowed;

                    if (checkSuccess) {
                        success = AppUtils.parseSuccess(result);

                        if (!success) {
                            userErrorMsg = AppUtils.parseErrorMessage(result);
                        }
                    }

                    if (success) {
                        if (postUri != null && postUri.equals("/App/GetReceipt")) {
                            // Fallbacks: a parse failure or null field still prints "PRINT ERROR"
                            // and/or uses order id 0, with the exception sent to Sentry.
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

                            // Printing is skipped for orders OrderValidator reports as printed, so
                            // repeated receipt responses for one order do not queue duplicate
                            // jobs; the fallback id 0 goes through the same check.
                            if (OrderValidator.isNotPrinted(orderId)) {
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
                                        .getInstance(context)
                                        .enqueue(printBtWorkRequest);
                            }
                        }
                    } else {
                        // userErrorMsg is reassigned above, so it is copied into a final local for
                        // the lambda.
                        String errorMsg = userErrorMsg;
                        // Dialogs must be created and shown on the UI thread, not this worker
                        // thread.
                        activity.runOnUiThread(() -> showErrorDialog(errorMsg));
                    }
                }
            }
        }

        /**
         * Uses the activity context, because an AlertDialog needs an activity window to attach to.
         */
        private void showErrorDialog(String userErrorMsg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(activity.getString(R.string.error));
            builder.setMessage(activity.getString(R.string.something_went_wrong) + " " + userErrorMsg);
            builder.setNeutralButton("OK", (DialogInterface dialog, int which) -> dialogDismissButton(dialog, which));

            builder.create().show();
        }

        private static void dialogDismissButton(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }
}
