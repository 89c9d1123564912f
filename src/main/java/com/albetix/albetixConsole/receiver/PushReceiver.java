/*
 * Turns push broadcasts that carry an "Event" extra into a system notification plus a popup
 * activity that is launched at once. onReceive passes the event to handleEvent, which ignores it
 * unless its LocationId matches the stored location. For a match, handleEvent builds the popup
 * intent from the event's extras and a fresh notification id, calls showNotification, then starts
 * the activity. showNotification picks a sound, creates a channel per sound on Android 8.0 and
 * later, and wraps the popup intent in a PendingIntent. postNotification posts the result from a
 * new thread, then pauses the caller for one second.
 */
package com.albetix.albetixConsole.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.ui.AlbetixAdvancedOrderPopupWindow;
import com.albetix.albetixConsole.ui.AlbetixCurbsidePopupWindow;
import com.albetix.albetixConsole.ui.AlbetixCustomPopupWindow;
import com.albetix.albetixConsole.ui.AlbetixNotificationPopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import popup.PopupData;

import app.core.DeviceUtils;
import app.core.ReminderSound;
import app.core.RingtoneSound;
import app.settings.AppPreferences;

/**
 * Handle the push notification events that need to launch or update the user via a popup
 */
public final class PushReceiver extends BroadcastReceiver {

    /**
     * The notification is cancelled first, so posting with the same id replaces the earlier one
     * rather than adding another.
     */
    private void showNotification(
            Context context, int notifyID, Intent intent, String title, String text,
            String channelId, int soundRaw
    ) {
        Context appContext = context.getApplicationContext();
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        manager.cancel(notifyID);

        // A soundRaw of 0 selects the device's default notification sound. Any other value becomes
        // an android.resource URI that points at that raw resource in this package.
        Uri notificationSound = soundRaw != 0
            ? Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + soundRaw)
            : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ;

        // A channel's sound cannot change after creation, and a deleted channel comes back with
        // its old settings: each sound gets a channel of its own.
        channelId = channelId + "_" + soundRaw;

        /* Channel for Android 8.0 or greater */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the notification appear as heads-up on Android 8.0 and later.
            // Older versions rely instead on the builder's priority, sound and vibration below.
            manager.createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManager.IMPORTANCE_HIGH)
                    .setName("Acme")
                    .setLightsEnabled(true)
                    .setSound(notificationSound, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                    .build()
            );
        }

        // Using notifyID as the request code keeps each notification's PendingIntent separate.
        // FLAG_CANCEL_CURRENT replaces an earlier one that has the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyID, intent, pendingIntentFlags());
        // The vibration pattern waits 0 ms, vibrates for 500 ms, then pauses for 1000 ms.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.noticon)
            .setVibrate(new long[] {0, 500, 1000})
            .setSound(notificationSound, AudioManager.STREAM_NOTIFICATION)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);

        postNotification(manager, builder, notifyID);
    }

    /**
     * Posts a notification from a background thread
     */
    private static final class NotificationPoster implements Runnable {
        private final NotificationManagerCompat notificationManager;
        private final int notificationId;
        private final Notification notification;

        @Override
        public void run() {
            notificationManager.notify(notificationId, notification);
        }

        private NotificationPoster(NotificationManagerCompat notificationManager, int notificationId, Notification notification) {
            this.notificationManager = notificationManager;
            this.notificationId = notificationId;
            this.notification = notification;
        }
    }

    void postNotification(NotificationManagerCompat manager, NotificationCompat.Builder builder, int id) {
        Notification notification = builder.build();
        // FLAG_ONLY_ALERT_ONCE plays sound and vibration only the first time this id is shown, not
        // when it is updated.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // With a null manager nothing is posted and there is no wait.
        if (manager != null) {
            (new Thread(new NotificationPoster(manager, id, notification))).start();
            // wait 1sec before continuing
            DeviceUtils.sleepQuietly(1000L);
        }
    }

    /**
     *
     * @return hopefully unique notification id
     */
    public int generateNotificationId() {
        // The id is the day, hour, minute and second as digits. For example, the 5th at 14:03:09
        // formats as "05140309", which parses to 5140309. The largest value, 31235959, fits in an
        // int. Two calls within the same second return the same id.
        Date today = new Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(today));
    }

    /**
     * @return the right pending intent flags
     */
    int pendingIntentFlags() {
        // From Android 12 a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
        // added there. Earlier versions get only FLAG_CANCEL_CURRENT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_CANCEL_CURRENT;
    }

    private void handleEvent(Context context, Intent intent, String event) {
        // Events that match no case are ignored.
        switch (event) {
            case "ALBETIX_ORDER_ALERT":
                int locationId1 = intent.getIntExtra("LocationId", 0);
                // An empty stored location id drops the event. Otherwise the stored string is
                // parsed and compared with the LocationId extra, which defaults to 0.
                if (!AppPreferences.getLocationId(context).equals("") && locationId1 == Integer.parseInt(AppPreferences.getLocationId(context)))
                {
                    int notifyId = generateNotificationId();
                    int orderId = intent.getIntExtra("OrderId", 0);
                    Intent go2nextIntent = new Intent(context.getApplicationContext(), AlbetixNotificationPopupWindow.class);
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // Unlike the other three events, this one does not clear an existing task.
                    go2nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    go2nextIntent.putExtra("OrderId", orderId);
                    go2nextIntent.putExtra("LocationId", locationId1);
                    go2nextIntent.putExtra("NotifID", notifyId);

                    showNotification(
                            context, notifyId, go2nextIntent, "New Acme Order",
                            "Tap here to view Acme Order " + orderId + ".",
                            "ALBETIX_ORDER_NOTIFICATION1",
                            RingtoneSound.fromIndex(AppPreferences.getNotificationSound(context)).rawResId
                    );
                    // The popup opens at once, and tapping the notification opens it again.
                    context.getApplicationContext().startActivity(go2nextIntent);
                }
                break;
            case "ALBETIX_POPUP_ALERT":
                int locationId2 = intent.getIntExtra("LocationId", 0);
                if (!AppPreferences.getLocationId(context).equals("") && locationId2 == Integer.parseInt(AppPreferences.getLocationId(context))){
                    int notifyId = generateNotificationId();
                    PopupData albetixPopupData = new PopupData();
                    // Missing extras become empty strings, so the popup data never carries null
                    // text.
                    albetixPopupData.title = intent.getStringExtra("Title") != null ? intent.getStringExtra("Title") : "";
                    albetixPopupData.message = intent.getStringExtra("Message") != null ? intent.getStringExtra("Message") : "";
                    albetixPopupData.ctaButton = intent.getStringExtra("CTAButton") != null ? intent.getStringExtra("CTAButton") : "";
                    albetixPopupData.cancelButton = intent.getStringExtra("CancelButton") != null ? intent.getStringExtra("CancelButton") : "";
                    albetixPopupData.ctaUrl = intent.getStringExtra("CTAURL") != null ? intent.getStringExtra("CTAURL") : "";
                    Intent go2nextIntent = new Intent(context.getApplicationContext(), AlbetixCustomPopupWindow.class);
                    go2nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    go2nextIntent.putExtra("ALBETIX_POPUP_DATA", albetixPopupData);
                    go2nextIntent.putExtra("NotifID", notifyId);
                    showNotification(
                            context, notifyId, go2nextIntent,
                            albetixPopupData.title,
                            albetixPopupData.message,
                            "ALBETIX_ALERT_NOTIFICATION1",
                            0
                    );
                    context.getApplicationContext().startActivity(go2nextIntent);
                }
                break;
            case "ALBETIX_REMINDER_ALERT":
                int locationId3 = intent.getIntExtra("LocationId", 0);
                if (!AppPreferences.getLocationId(context).equals("") && locationId3 == Integer.parseInt(AppPreferences.getLocationId(context))){
                    int notifyId = generateNotificationId();
                    Intent go2nextIntent = new Intent(context.getApplicationContext(), AlbetixAdvancedOrderPopupWindow.class);
                    go2nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    go2nextIntent.putExtra("LocationId", locationId3);
                    go2nextIntent.putExtra("OrderId", intent.getIntExtra("OrderId", 0));
                    // Title and message are passed through unchanged, without the empty-string
                    // defaults used for the custom popup.
                    go2nextIntent.putExtra("PopupTitle", intent.getStringExtra("Title"));
                    go2nextIntent.putExtra("PopupMessage", intent.getStringExtra("Message"));
                    go2nextIntent.putExtra("OrderHtml", intent.getStringExtra("OrderHtml"));
                    go2nextIntent.putExtra("Reminder", intent.getStringExtra("Reminder"));
                    go2nextIntent.putExtra("NotifID", notifyId);
                    showNotification(
                            context, notifyId, go2nextIntent,
                            intent.getStringExtra("Title"),
                            intent.getStringExtra("Message"),
                            "ALBETIX_REMINDER_NOTIFICATION1",
                            ReminderSound.fromIndex(AppPreferences.getAdvancedOrderPopupSound(context)).rawResId
                    );
                    context.getApplicationContext().startActivity(go2nextIntent);
                }
                break;
            case "ALBETIX_CURBSIDE_ARRIVAL_ALERT":
                int locationId4 = intent.getIntExtra("LocationId", 0);
                if(!AppPreferences.getLocationId(context).equals("") && locationId4 == Integer.parseInt(AppPreferences.getLocationId(context))){
                    int notifyId = generateNotificationId();
                    Intent go2nextIntent = new Intent(context.getApplicationContext(), AlbetixCurbsidePopupWindow.class);
                    go2nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    go2nextIntent.putExtra("LocationId", locationId4);
                    go2nextIntent.putExtra("OrderId", intent.getIntExtra("OrderId", 0));
                    // IsOrderComplete defaults to false when the extra is absent.
                    go2nextIntent.putExtra("IsOrderComplete", intent.getBooleanExtra("IsOrderComplete", false));
                    go2nextIntent.putExtra("PopupTitle", intent.getStringExtra("Title"));
                    go2nextIntent.putExtra("PopupMessage", intent.getStringExtra("Message"));
                    go2nextIntent.putExtra("NotifID", notifyId);
                    showNotification(
                            context, notifyId, go2nextIntent,
                            intent.getStringExtra("Title"),
                            intent.getStringExtra("Message"),
                            "ALBETIX_CURBSIDE_NOTIFICATION",
                            ReminderSound.fromIndex(AppPreferences.getCurbsidePopupSound(context)).rawResId
                    );
                    context.getApplicationContext().startActivity(go2nextIntent);
                }
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the main data and start the appropriate popup window
        String event = intent.getStringExtra("Event");
        // Broadcasts without an Event extra are ignored.
        if (event != null)
            handleEvent(context, intent, event);
    }
}
