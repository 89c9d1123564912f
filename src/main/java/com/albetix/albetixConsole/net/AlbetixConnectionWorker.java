/*
 * Sends one HTTP request to the console server and reports its progress to the app through
 * package-local broadcasts. enqueueRequest either runs the request at once on the calling thread
 * or schedules it as WorkManager work. For scheduled work, the request's Context waits in a shared
 * synchronized map under a random nonzero id, and doWork later takes it back out by that id.
 * performRequest broadcasts BEGAN, builds the URL from the stored base console URL, uri and query
 * string, and sends a GET or POST with the authorization and user-agent headers. It reads the body
 * and broadcasts COMPLETED with the status and result.
 */
package com.albetix.albetixConsole.net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.settings.AppPreferences;

import ssl.Tls12SocketFactory;

import com.albetix.albetixConsole.ui.order.Order;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import me.pushy.sdk.Pushy;

public class AlbetixConnectionWorker extends Worker {

    /**
     * Seeded with the current time in milliseconds; used only to draw request ids.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Maps each Integer request id to the Context that doWork will use. It is synchronized because
     * enqueueRequest and WorkManager's doWork run on different threads. Entries are added in
     * enqueueRequest and removed either by doWork or by clearPendingContexts.
     */
    private static final Map pendingContexts = Collections.synchronizedMap(new HashMap());

    public AlbetixConnectionWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Any work still pending afterwards finds no context and ends with the failure result.
     */
    public static void clearPendingContexts() {
        pendingContexts.clear();
    }

    /**
     * A null workContext runs performRequest directly on the caller's thread, which blocks until
     * the request and both broadcasts finish. A non-null one only schedules the work and returns.
     */
    public static void enqueueRequest(Context workContext, Context requestContext, String queryString, String uri, Boolean isPost) {
        if (workContext != null) {
            int requestId = AlbetixConnectionWorker.generateRequestId();
            // doWork reads these same four keys back, and the id travels under
            // "broadcastReceiver".
            Data inputData = new Data.Builder().putInt("broadcastReceiver", requestId).putString("AddURLQueryString", queryString).putString("UriString", uri).putBoolean("IsPOS", isPost).build();
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(AlbetixConnectionWorker.class).setInputData(inputData);
            OneTimeWorkRequest workRequest = requestBuilder.build();
            // The context is stored before the work is enqueued so that doWork can find it even if
            // the work starts at once.
            pendingContexts.put(requestId, requestContext);
            WorkManager.getInstance(workContext).enqueue(workRequest);
        } else {
            AlbetixConnectionWorker.performRequest(requestContext, queryString, uri, isPost);
        }
    }

    // Never returns 0, since 0 marks a missing request id
    private static int generateRequestId() {
        int id;
        // id starts at 0, so the empty loop draws at least once and draws again whenever it gets
        // 0.
        for (id = 0; id == 0; id = random.nextInt()) {
        }
        return id;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = this.getInputData();
        // A missing id reads as 0, which generateRequestId never produces, so no map lookup is
        // made.
        int requestId = inputData.getInt("broadcastReceiver", 0);
        Context context = null;
        ListenableWorker.Result result = null;
        if (requestId != 0) {
            // Each id is used once, so its context is released as it is taken.
            context = (Context) pendingContexts.remove(requestId);
        }
        if (context != null) {
            String queryString = inputData.getString("AddURLQueryString");
            String uri = inputData.getString("UriString");
            boolean isPost = inputData.getBoolean("IsPOS", false);
            // A missing query string or uri skips the request and also ends with the failure result.
            if (queryString != null && uri != null) {
                AlbetixConnectionWorker.performRequest(context, queryString, uri, isPost);
                result = ListenableWorker.Result.success();
            }
        }
        // The failure result carries the input data back as its output data.
        return result == null ? ListenableWorker.Result.failure(inputData) : result;
    }

    /**
     * queryString is appended straight after uri with no separator, so any query part must bring
     * its own leading "?".
     */
    static void performRequest(Context context, String queryString, String uri, Boolean isPost) {
        Intent beganIntent = new Intent();
        beganIntent.setAction("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_BEGAN");
        beganIntent.setPackage(context.getPackageName());
        context.sendBroadcast(beganIntent);
        String deviceId = AppPreferences.getDeviceId();
        String urlParams;
        // Without a stored device id, location details are requested with a freshly registered push id
        if (uri.equals("/App/LocationDetails") && deviceId.equals("")) {
            try {
                String registeredId = Pushy.register(context.getApplicationContext());
                AppPreferences.setDeviceId(registeredId);
                // The given queryString is replaced entirely here, so any caller parameters are
                // not sent.
                urlParams = "?deviceId=" + registeredId;
            } catch (Exception exception) {
                Sentry.captureException(exception);
                // If push registration fails, the request still goes out with the caller's own
                // parameters.
                urlParams = queryString;
            }
        } else {
            urlParams = queryString;
        }
        StringBuilder response = new StringBuilder();
        // status stays 0 if the URL, the connection or the response code fails, and COMPLETED then
        // reports 0.
        int status = 0;
        try {
            String serverUrl = AppPreferences.getBaseConsoleUrl(context);
            // The base URL, path and parameters are joined exactly as stored, with nothing added
            // between them.
            URL url = new URL(serverUrl + uri + urlParams);
            HttpURLConnection connection;
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                connection = httpsConnection;
                try {
                    // Only API 19 and below get Tls12SocketFactory. If setting it fails, the failure
                    // is reported and the default factory stays.
                    if (Build.VERSION.SDK_INT <= 19) {
                        httpsConnection.setSSLSocketFactory(new Tls12SocketFactory());
                    }
                } catch (Exception exception) {
                    Sentry.captureException(exception);
                }
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            if (connection != null) {
                // Both the connect and the read time out after 15 seconds.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                if (isPost) {
                    connection.setRequestMethod("POST");
                } else {
                    connection.setRequestMethod("GET");
                }
                connection.setRequestProperty("Authorization", AppPreferences.getAuthorizationHeader(context));
                connection.setRequestProperty("User-Agent", "AlbetixConsoleApp/v" + AppPreferences.getAppVersion(context));
                connection.setUseCaches(false);
                connection.setDoInput(true);
                // Output only for a POST: on Android an output-enabled GET is sent as a POST.
                connection.setDoOutput(isPost);
                // The status is read first because getInputStream throws for error codes such as
                // 404. In that case status keeps the code and the response stays empty.
                // The streams close and the connection is released on failures too.
                try {
                    status = connection.getResponseCode();
                    try (InputStream inputStream = connection.getInputStream();
                         InputStreamReader streamReader = new InputStreamReader(inputStream);
                         BufferedReader bufferedReader = new BufferedReader(streamReader)) {
                        // The body is read in 16384-char chunks until read returns -1 at end of
                        // stream. A return of 0 also stops the loop.
                        char[] buffer = new char[16384];
                        while (true) {
                            int read = bufferedReader.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            response.append(buffer, 0, read);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            }
        } catch (Exception exception) {
            // Any failure is passed to Sentry.captureException and still ends in the COMPLETED broadcast.
            Sentry.captureException(exception);
        }
        // Orders are stored here and only "OK" is broadcast
        if (status == 200 && uri.equals("/App/Orders")) {
            AppPreferences.setOrders(Order.parseOrders(response.toString()));
            response = new StringBuilder("OK");
        }
        Intent completedIntent = new Intent();
        completedIntent.setAction("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED");
        completedIntent.setPackage(context.getPackageName());
        completedIntent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", status);
        completedIntent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT", response.toString());
        completedIntent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI", uri);
        // This is the caller's queryString, not the urlParams actually sent, so a LocationDetails
        // request with a freshly registered id still reports the original parameters.
        completedIntent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS", queryString);
        context.sendBroadcast(completedIntent);
    }

    /**
     * Immutable holder that RequestSender passes to RequestThread. A null context is the stop
     * marker that ends the thread in both of its modes.
     */
    static class RequestData {
        final Context context;
        final String params;
        final String uri;
        final Boolean isPost;

        RequestData(Context context, String params, String uri, Boolean isPost) {
            this.context = context;
            this.params = params;
            this.uri = uri;
            this.isPost = isPost;
        }
    }
}
