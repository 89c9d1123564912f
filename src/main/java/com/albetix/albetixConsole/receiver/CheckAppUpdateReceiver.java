package com.albetix.albetixConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albetix.albetixConsole.net.RequestSender;

/**
 * Broadcast receiver that requests a check for app updates
 * <pre>
 *     /version
 * </pre>
 */
public class CheckAppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Posts to /version with an empty parameter string, using the receiver's context as given.
        RequestSender.postRequest(context, "/version", "");
    }
}
