/*
 * Robolectric tests that send the app's push receiver broadcasts shaped like incoming pushes, then
 * check the outcome of each event: which popup activity starts, which sound new notifications use,
 * and how many receipts reach the print worker. Each test starts the console server and logs in
 * first, and stops the server afterwards. The push helper builds and delivers the broadcast and
 * returns the started activity, which the test then builds with Robolectric. Print counts are read
 * from WorkManager by the worker's tag, so tests that print first wait for the receipt request to
 * complete.
 */
package com.albetix.albetixConsole.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkManager;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;
import com.albetix.albetixConsole.ui.AlbetixAdvancedOrderPopupWindow;
import com.albetix.albetixConsole.ui.AlbetixCurbsidePopupWindow;
import com.albetix.albetixConsole.ui.AlbetixCustomPopupWindow;
import com.albetix.albetixConsole.ui.AlbetixNotificationPopupWindow;

import consoleserver.ConsoleServer;

import java.util.Comparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.OrderReminderMode;
import app.core.RingtoneSound;
import app.settings.AppPreferences;
import testsupport.ConsoleTestSupport;

/**
 * RobolectricTestRunner supplies the Android framework, so broadcasts, activities, notifications
 * and WorkManager run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private Application app;
    /**
     * Started in setUp and stopped in tearDown around each test.
     */
    private ConsoleServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = ConsoleTestSupport.start();
        // The tests expect pushes for location 1042 to be acted on and pushes for location 7 to be
        // ignored, which rests on the location this login stores.
        ConsoleTestSupport.logIn(app);
    }

    @After
    public void tearDown() {
        ConsoleTestSupport.stop(server);
    }

    /** Sends a push as the Pushy SDK hands it on, and returns the activity it starts, if any. */
    private Intent push(String event, int locationId, Intent extras) {
        // The caller's extras go in first and Event, LocationId and OrderId are set after them, so
        // those three replace any extras with the same names; every push names order 5001.
        Intent intent = new Intent("pushy.me").setPackage(app.getPackageName()).putExtras(extras)
                .putExtra("Event", event).putExtra("LocationId", locationId).putExtra("OrderId", 5001);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the started activity is read.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the push started nothing, and consumes the intent, so each call sees
        // only the activity its own push started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void orderAlertOpensThePopupOfItsLocationOnly() {
        // Location 7 is not the logged-in location, so this push must start no activity.
        assertNull(push("ALBETIX_ORDER_ALERT", 7, new Intent()));

        Intent started = push("ALBETIX_ORDER_ALERT", 1042, new Intent());
        assertEquals(AlbetixNotificationPopupWindow.class.getName(), started.getComponent().getClassName());
        // The popup must receive the order id from the push, not from the receiver.
        assertEquals(5001, started.getIntExtra("OrderId", 0));
    }

    private int printJobCount() {
        try {
            // getWorkInfosByTag returns a future, and get blocks until it resolves; the count
            // covers work in any state, so it rises with each receipt handed over.
            return WorkManager.getInstance(app).getWorkInfosByTag("AlbetixPrintJobWorker").get().size();
        } catch (Exception e) {
            // Checked exceptions from the future are rethrown as AssertionError so that the test
            // fails instead of needing a throws clause.
            throw new AssertionError(e);
        }
    }

    /** Waits for atLeast receipts at the print worker and for the threads handing them on, then counts them. */
    private int printJobs(int atLeast) throws InterruptedException {
        ConsoleTestSupport.await(() -> printJobCount() >= atLeast);
        // The pause gives a duplicate job time to be enqueued, so a receipt printed twice raises
        // the count instead of slipping past the check.
        Thread.sleep(300);
        return printJobCount();
    }

    @Test
    public void orderPopupTurnsTheScreenOnAndPrintsEachReceiptOnceAfterTheScreenWasOff() throws Exception {
        // The request thread sends the popup's receipt request; without it GetReceipt never
        // completes.
        RequestSender.startRequestThread(app);
        Intent started = push("ALBETIX_ORDER_ALERT", 1042, new Intent());
        // setup runs create, start and resume on the popup, with the intent from the push.
        ActivityController<AlbetixNotificationPopupWindow> controller = Robolectric.buildActivity(AlbetixNotificationPopupWindow.class, started).setup();
        // getTurnScreenOn reports whether the activity asked to turn the screen on when it showed.
        assertTrue(shadowOf(controller.get()).getTurnScreenOn());

        ConsoleTestSupport.awaitCompleted("/App/GetReceipt");
        // One job for order 5001 after the first receipt request.
        assertEquals(1, printJobs(1));

        // The screen goes off and on, then the next order comes in while the popup shows.
        controller.pause().stop().restart().resume();
        // newIntent hands order 5002 to the popup that is already running. The copy keeps the
        // Event and LocationId of the first push.
        controller.newIntent(new Intent(started).putExtra("OrderId", 5002));
        ConsoleTestSupport.awaitCompleted("/App/GetReceipt");
        // Two jobs, not three: the first receipt is not printed again after the resume, and the
        // second order prints once.
        assertEquals(2, printJobs(2));
    }

    @Test
    public void orderAlertRingsTheSoundChosenSinceTheLastOne() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The first push uses whatever sound was stored before the test; Chimes is chosen only
        // between the two pushes.
        push("ALBETIX_ORDER_ALERT", 1042, new Intent());
        AppPreferences.setNotificationSound(app, RingtoneSound.Chimes.index);
        push("ALBETIX_ORDER_ALERT", 1042, new Intent());

        // Each notification is posted from a thread of its own.
        ConsoleTestSupport.await(() -> shadowOf(manager).getAllNotifications().size() == 2);
        // Taking the notification with the largest when finds the one posted last, because the two
        // threads give the list no order that can be relied on.
        Notification latest = shadowOf(manager).getAllNotifications().stream().max(Comparator.comparingLong(n -> n.when)).get();
        // The sound is read from the notification's channel, where channel-based Android keeps it.
        // Chimes must map to the raw resource ring3.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring3),
                manager.getNotificationChannel(latest.getChannelId()).getSound());
    }

    @Test
    public void popupAlertShowsItsTitleAndButtons() {
        // A popup push carries its own title, message, button labels and link as extras.
        Intent started = push("ALBETIX_POPUP_ALERT", 1042, new Intent().putExtra("Title", "Menu update")
                .putExtra("Message", "New items").putExtra("CTAButton", "Open").putExtra("CancelButton", "Later")
                .putExtra("CTAURL", "http://127.0.0.1/news"));
        // Building the activity runs onCreate, which shows the dialog that getLatestAlertDialog
        // picks up.
        Robolectric.buildActivity(AlbetixCustomPopupWindow.class, started).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Menu update", shadowOf(dialog).getTitle().toString());
        // The call-to-action label goes on the positive button and the cancel label on the
        // negative one.
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void printReminderHandsItsReceiptToThePrintWorker() throws Exception {
        // Print mode must print the reminder without showing it.
        AppPreferences.setAdvancedOrderReminderType(app, OrderReminderMode.Print.index);
        Intent started = push("ALBETIX_REMINDER_ALERT", 1042, new Intent().putExtra("Reminder", "Order 5001 at 6:25PM"));
        AlbetixAdvancedOrderPopupWindow popup = Robolectric.buildActivity(AlbetixAdvancedOrderPopupWindow.class, started).setup().get();

        // The count is read without waiting and no request thread is started, so the job must be
        // queued during setup, as the popup finishes itself.
        assertTrue(popup.isFinishing());
        assertEquals(1, printJobCount());
    }

    @Test
    public void reminderPopupPrintsItsReceiptOnceAfterTheScreenWasOff() throws Exception {
        RequestSender.startRequestThread(app);
        // Popup mode shows the reminder, and printing waits for the button.
        AppPreferences.setAdvancedOrderReminderType(app, OrderReminderMode.Popup.index);
        Intent started = push("ALBETIX_REMINDER_ALERT", 1042, new Intent().putExtra("OrderHtml", "<b>Order 5001</b>"));
        ActivityController<AlbetixAdvancedOrderPopupWindow> controller = Robolectric.buildActivity(AlbetixAdvancedOrderPopupWindow.class, started).setup();

        // The screen goes off and on before the print button is pressed.
        controller.pause().stop().restart().resume();
        // The button id is used as it is spelled in the resources.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.advnacedOrderReminderPrintBtn).performClick();
        ConsoleTestSupport.awaitCompleted("/App/GetReceipt");
        // Exactly one job, so the pause and resume do not print the reminder a second time.
        assertEquals(1, printJobs(1));
    }

    @Test
    public void curbsideArrivalWarnsOfACompletedOrder() {
        // IsOrderComplete marks the arrival as belonging to an order that is already complete.
        Intent started = push("ALBETIX_CURBSIDE_ARRIVAL_ALERT", 1042, new Intent().putExtra("IsOrderComplete", true)
                .putExtra("Title", "Customer arrived").putExtra("Message", "Blue hatchback"));
        Robolectric.buildActivity(AlbetixCurbsidePopupWindow.class, started).setup();

        // The warning is checked with contains because the dialog message also holds the push's
        // own text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(app.getString(R.string.order_complete_warning)));
    }
}
