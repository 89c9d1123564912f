/*
 * Each time the broadcast arrives, asks the server for this location's details by posting a
 * request with empty parameters to the location-details path, using the application context.
 */
package com.albetix.albetixConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.albetix.albetixConsole.net.RequestSender;

/**
 * Broadcast receiver that requests the location details
 */
public class CheckLocationDetailsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RequestSender.postRequest(context.getApplicationContext(), "/App/LocationDetails", "");
    }
}
