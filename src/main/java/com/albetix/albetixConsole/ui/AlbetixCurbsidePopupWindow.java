/*
 * Shows a curbside-order notice as a non-cancelable dialog at the bottom of the screen, over the
 * lock screen, using the title and message from the launching intent. The message gets a curbside
 * line appended, with a completion warning before it when the order is marked complete. Pressing
 * Ok cancels the dialog, which finishes the activity, and onDestroy then cancels the launching
 * notification.
 */
package com.albetix.albetixConsole.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.albetix.albetixConsole.R;

import app.core.AppUtils;
import app.core.DeviceUtils;

public class AlbetixCurbsidePopupWindow extends Activity {
	/**
	 * Read from the "NotifID" extra and cancelled in onDestroy; it stays 0 if there is no intent.
	 */
	private int notifId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        notifId = intent.getIntExtra("NotifID", 0);

		String popupTitle = intent.getStringExtra("PopupTitle");
		String popupMessage = intent.getStringExtra("PopupMessage");
		boolean isOrderComplete = intent.getBooleanExtra("IsOrderComplete", false);

		// The warning goes before the curbside line, giving "message\n\nwarning\n\ncurbside line"
		// for a complete order.
		if (isOrderComplete) {
			popupMessage += "\n\n" + getString(R.string.order_complete_warning);
		}

		// Appended for every order, complete or not.
		popupMessage += "\n\n" + getString(R.string.order_moved_to_curbside);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification);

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
        // Back and outside taps are ignored, so Ok is the only way out.
        notifDialog.setCancelable(false);

		notifDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (DialogInterface dialog, int which) -> onCancelButton(dialog, which));

		notifDialog.setOnCancelListener(this::onDialogCancel);

        notifDialog.show();

		// Taken after the dialog is shown; this activity never releases it.
		AppUtils.acquireWakeLock(this);
    }

	/**
	 * cancel rather than dismiss, so onDialogCancel runs and finishes the activity.
	 */
	private static void onCancelButton(DialogInterface dialog, int id) {
        dialog.cancel();
	}

	private void onDialogCancel(DialogInterface dialogInterface) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null) {
			mNotificationManager.cancel(notifId);
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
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
    }

	@Override
	protected void onStop() {
		super.onStop();
    }
}
