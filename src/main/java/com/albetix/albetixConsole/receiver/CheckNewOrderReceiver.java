/*
 * On each broadcast, starts a named background thread. That thread builds a query string from the
 * printer preference, the last order sync time and URL-encoded device info, then posts it to the
 * new-orders path.
 */
package com.albetix.albetixConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albetix.albetixConsole.net.RequestSender;

import io.sentry.Sentry;

import java.net.URLEncoder;

import app.core.AppUtils;
import app.settings.AppPreferences;

/**
 * Broadcast receiver that requests a check for new orders
 * <pre>
 *     /App/HasNewOrders?hasPrinter=&lt;boolean&gt;&lastOrderTicks=&lt;lastOrderSyncTime&gt;&tabletInfo=&lt;deviceInfo&gt;
 * </pre>
 */
public class CheckNewOrderReceiver extends BroadcastReceiver {
    /**
     * Overwritten on every onReceive and read later by the task thread.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The request is built and sent on its own thread rather than the receiver's thread.
        Thread t = new Thread(new NewOrderCheckTask());
        t.setName(getClass().getSimpleName());
        t.start();
    }

    private class NewOrderCheckTask implements Runnable {
        @Override
        public void run() {
            String deviceInfo = "";
            try {
                // If building or encoding the device info throws, the error goes to Sentry and
                // tabletInfo is sent empty.
                deviceInfo = URLEncoder.encode(AppUtils.buildDeviceInfo(context), "utf-8");
            } catch (Exception ex) {
                Sentry.captureException(ex);
            }
            final boolean hasNetworkOrBluetoothPrinter = AppPreferences.hasNetworkPrinterOrBluetooth(context);
            final long lastSyncTime = AppPreferences.getLastSyncTime();
            // A sync time of zero leaves out lastOrderTicks. For example, a printer flag of true
            // and a time of 0 give "?hasPrinter=true&tabletInfo=" followed by the encoded info.
            final String params = "?hasPrinter=" + hasNetworkOrBluetoothPrinter
                                  + (lastSyncTime != 0L ? "&lastOrderTicks=" + lastSyncTime : "")
                                  + "&tabletInfo=" + deviceInfo;
            RequestSender.postRequest(context.getApplicationContext(), "/App/HasNewOrders", params);
        }
    }
}
