package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.albetix.albetixConsole.net.RequestSender;

import consoleserver.ConsoleServer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import me.pushy.sdk.Pushy;

import org.robolectric.RuntimeEnvironment;

import app.settings.AppPreferences;

/**
 * Does for a test what the device does for the app: starts WorkManager, and points the app and the
 * Pushy SDK at the server stand-in on loopback.
 */
public final class ConsoleTestSupport {
    public static final String LOCATION_ID = "1042";
    public static final String LOCATION_KEY = "K7QX2M9PLR4TWB8NZC3V";
    private static final Map<Intent, Boolean> consumed = new IdentityHashMap<>();

    private ConsoleTestSupport() {
    }

    /**
     * Starts the stand-in and points the app at it. The app's process-wide settings start empty,
     * as in a new process.
     */
    public static ConsoleServer start() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        ConsoleServer server = ConsoleServer.start(0, null);
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.WAKE_LOCK",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.RECEIVE_BOOT_COMPLETED",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.POST_NOTIFICATIONS");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslSocketFactory());
        Pushy.setEnterpriseConfig(server.pushyUrl(), server.pushyUrl(), app);
        AppPreferences.setBaseConsoleUrl(app, server.baseUrl());
        AppPreferences.setStoreInfo(null);
        AppPreferences.setMenuCode("");
        AppPreferences.setOrders(new ArrayList());
        AppPreferences.setLastSyncTime(0);
        AppPreferences.setDeviceId("");
        AppPreferences.setOrderDate("");
        consumed.clear();
        return server;
    }

    /** Stores the stand-in's location id and key, as a finished login does. */
    public static void logIn(Context context) {
        AppPreferences.setLocationId(context, LOCATION_ID);
        AppPreferences.setLocationKey(context, LOCATION_KEY);
    }

    public static void stop(ConsoleServer server) {
        RequestSender.stopRequestThread();
        server.stop();
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the next COMPLETED broadcast of uri that no earlier call returned, lets the
     * receivers act on it, and returns it.
     */
    public static Intent awaitCompleted(String uri) {
        Intent[] found = new Intent[1];
        await(() -> {
            ArrayList<Intent> sent;
            try {
                sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
            } catch (java.util.ConcurrentModificationException e) {
                return false;
            }
            for (Intent intent : sent) {
                if ("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED".equals(intent.getAction())
                        && uri.equals(intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI"))
                        && !consumed.containsKey(intent)) {
                    consumed.put(intent, true);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // The sender records the broadcast a moment before it queues its delivery.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }
}
