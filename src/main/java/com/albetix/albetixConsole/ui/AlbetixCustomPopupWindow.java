/*
 * Shows a server-defined popup described by a PopupData extra: title, message, a cancel button and
 * an optional call-to-action button. The call-to-action opens a second dialog holding a WebView
 * that loads the popup's URL with JavaScript enabled. Cancelling the first dialog or dismissing
 * the second finishes the activity, and onDestroy cancels the launching notification.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.albetix.albetixConsole.R;

import popup.PopupData;

import app.core.DeviceUtils;

public class AlbetixCustomPopupWindow extends Activity {
	/**
	 * Set to this activity in onCreate; showWebViewDialog builds its dialog with it.
	 */
	private Context context;
	/**
	 * Read once in onCreate and read again when the call-to-action is pressed, for the title and
	 * URL.
	 */
	private PopupData popupData;
	private int notifId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        notifId = intent.getIntExtra("NotifID", 0);
        // Deserialized from a Serializable extra; every later step reads its fields directly.
        popupData = (PopupData) intent.getSerializableExtra("ALBETIX_POPUP_DATA");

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

        context = this;

        AlertDialog notifDialog = new AlertDialog.Builder(this).create();
        notifDialog.setTitle(popupData.title);
        notifDialog.setMessage(popupData.message);
        notifDialog.setCancelable(false);

		// An empty ctaButton label means no positive button, leaving only the cancel button.
		if (!popupData.ctaButton.equals("")) {
			// An AlertDialog button dismisses its dialog after the click without cancelling it, so
			// onDialogCancel does not run and the activity stays alive to show the web dialog.
			notifDialog.setButton(AlertDialog.BUTTON_POSITIVE, popupData.ctaButton, (DialogInterface dialog, int which) -> showWebViewDialog(dialog, which));
		}

		notifDialog.setButton(AlertDialog.BUTTON_NEGATIVE, popupData.cancelButton, (DialogInterface dialog, int which) -> onCancelButton(dialog, which));

		notifDialog.setOnCancelListener(this::onDialogCancel);

        notifDialog.show();
    }

    /**
     * Builds the second dialog; its close path finishes the activity through the dismiss listener.
     */
    private void showWebViewDialog(DialogInterface dialog, int id) {
        AlertDialog notifDialog = new AlertDialog.Builder(context).create();
        notifDialog.setTitle(popupData.title);

        LayoutInflater inflater = getLayoutInflater();
        View webView = inflater.inflate(R.layout.webview, null);
        notifDialog.setView(webView);

        WebView wv = webView.findViewById(R.id.webview);
        WebSettings webSettings = wv.getSettings();
        // JavaScript is enabled for whatever page ctaUrl loads.
        webSettings.setJavaScriptEnabled(true);

        ProgressBar spinner = webView.findViewById(R.id.spinner);

        wv.loadUrl(popupData.ctaUrl);
        // The spinner from the same layout is handed to the client that DeviceUtils builds.
        wv.setWebViewClient(DeviceUtils.createWebViewClient(spinner));

        notifDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (DialogInterface dialogI, int which) -> onDismissButton(dialogI, which));
        // This dialog stays cancelable, and a cancel also dismisses, so both Close and the back
        // key reach onDialogDismiss and finish.
        notifDialog.setOnDismissListener(this::onDialogDismiss);
        notifDialog.show();
    }

    private static void onDismissButton(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void onDialogDismiss(DialogInterface dialogInterface) {
        finish();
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
