/*
 * Front door for all console requests: it checks location credentials, looks up the path's rule,
 * and refuses restricted requests with a RESTRICTED broadcast when a manager PIN is set. Any other
 * request becomes a RequestData handed to the single shared RequestThread. startRequestThread must
 * be called first. Until then, and after stopRequestThread, accepted requests are dropped without
 * any broadcast.
 */
package com.albetix.albetixConsole.net;

import android.content.Context;
import android.content.Intent;

import app.core.DeviceUtils;

import app.settings.AppPreferences;

public abstract class RequestSender {

    private static RequestThread requestThread;

    /**
     * This never overrides a restriction. Whether the request is sent as GET or POST comes from
     * the path's rule, not from this method's name.
     */
    public static void postRequest(Context context, String uri, String params) {
        RequestSender.sendRequest(context, uri, params, false);
    }

    public static void sendRequest(Context context, String uri, String params, Boolean overrideRestriction) {
        Intent intent;
        // If the location id or key is empty, the request is dropped silently, with no broadcast.
        if (AppPreferences.getLocationId(context).equals("") || AppPreferences.getLocationKey(context).equals("")) {
            return;
        }
        // A null params is turned into an empty string, so nothing extra is appended to the URL.
        if (params == null) {
            params = "";
        }
        Boolean isPost = RequestRules.getRule(uri).post;
        Boolean managerPinSet = false;
        // Store info that is null counts as having no manager PIN.
        if (AppPreferences.getStoreInfo() != null && !AppPreferences.getStoreInfo().managerPin.equals("")) {
            managerPinSet = true;
        }
        // A request is refused with a RESTRICTED broadcast only when there is no override, the
        // rule is restricted, and a manager PIN is set.
        if (!(overrideRestriction || !RequestRules.getRule(uri).restricted || !managerPinSet)) {
            intent = new Intent();
            intent.setAction("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_RESTRICTED");
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS", params);
            intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI", uri);
            context.sendBroadcast(intent);
            return;
        }
        if (requestThread != null) {
            requestThread.enqueue(new AlbetixConnectionWorker.RequestData(context, params, uri, isPost));
        }
    }

    public static void stopRequestThread() {
        try {
            if (requestThread != null) {
                // A RequestData with a null context is the stop marker. The thread is then given
                // 500 ms to act on it, and requestThread is cleared in the finally block even if
                // the sleep throws.
                requestThread.enqueue(new AlbetixConnectionWorker.RequestData(null, null, null, false));
                DeviceUtils.sleepQuietly(500L);
            }
        } finally {
            requestThread = null;
        }
    }

    public static void startRequestThread(Context context) {
        RequestSender.installThread(new RequestThread(context));
    }

    /**
     * Only the first thread is kept and started. A thread passed in while another is installed is
     * ignored and never started.
     */
    static void installThread(RequestThread requestThread) {
        if (RequestSender.requestThread == null) {
            RequestSender.requestThread = requestThread;
            RequestSender.requestThread.start();
        }
    }
}
