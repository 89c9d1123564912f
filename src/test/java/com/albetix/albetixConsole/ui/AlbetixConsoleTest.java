/*
 * Robolectric tests of the main console activity: login, order actions, the order date filter, the
 * delivery map, printer status, the manager PIN, logout, options and forced update, each run
 * against a console server started in setUp. Tests act the way a user does, by clicking views and
 * the dialogs found through ShadowDialog and ShadowAlertDialog. They then wait with awaitCompleted
 * for a named request path, whose returned intent carries the status and URL-parameter extras,
 * before checking the server's order data or the stored preferences. Order lists are filled by
 * sending the scheduled CheckNewOrderReceiver alarm by hand, since Robolectric's AlarmManager only
 * records alarms. The default locale is saved per instance and restored in tearDown because one
 * test switches to German.
 */
package com.albetix.albetixConsole.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.ConsoleTestSupport.await;
import static testsupport.ConsoleTestSupport.awaitCompleted;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.receiver.CheckNewOrderReceiver;
import com.albetix.albetixConsole.receiver.CheckPrinterConnectionReceiver;

import consoleserver.ConsoleServer;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.settings.AppPreferences;
import printing.PrinterPrefs;
import testsupport.ConsoleTestSupport;

@RunWith(RobolectricTestRunner.class)
public class AlbetixConsoleTest {
    private Application app;
    private ConsoleServer server;

    /**
     * JUnit creates a new instance for each test, so this holds the locale from before that test
     * ran.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Unlike the push tests, setUp does not log in. Tests that need a location call logIn
        // themselves; the others start at the login dialog.
        server = ConsoleTestSupport.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        ConsoleTestSupport.stop(server);
    }

    private AlbetixConsole launch() {
        // setup runs create, start and resume, so the login dialog and the alarms the console
        // schedules exist when this returns.
        return Robolectric.buildActivity(AlbetixConsole.class).setup().get();
    }

    /** Fires the launcher's repeating alarm of that receiver, as AlarmManager does when it is due. */
    private void fireAlarm(Class<?> receiver) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Every scheduled alarm whose PendingIntent targets the receiver is sent. If none matches,
        // nothing happens and the later waits are the ones that fail.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // getSavedIntent gives the Intent wrapped by the PendingIntent, whose component names
            // the receiver class.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarm.operation.send();
            }
        }
    }

    /** Logs in, launches, and waits until the polling alarm has listed the stand-in's orders. */
    private ExpandableListView launchWithOrders() throws Exception {
        ConsoleTestSupport.logIn(app);
        AlbetixConsole console = launch();
        // Location details are awaited first so the polling alarm runs for a logged-in console.
        awaitCompleted("/App/LocationDetails");
        fireAlarm(CheckNewOrderReceiver.class);
        // The alarm first asks whether there are new orders, and only then is the order list
        // fetched.
        awaitCompleted("/App/HasNewOrders");
        awaitCompleted("/App/Orders");
        ExpandableListView list = console.findViewById(R.id.orderList);
        // The server provides three orders, one group each; later tests use group 0 for order 5001
        // and group 1 for order 5002.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        return list;
    }

    /** Clicks as the user does, and lets the broadcasts the click sends arrive. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View orderView(ExpandableListView list, int group) {
        // Builds a fresh child view through the adapter instead of using the one on screen. Its
        // buttons act on that group's order, and each call reflects the latest data.
        return list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
    }

    private void typeKey(Dialog login, String key) {
        // The key is split over five fields of four characters each.
        int[] fields = { R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4 };
        for (int i = 0; i < fields.length; i++) {
            ((EditText) login.findViewById(fields[i])).setText(key.substring(Math.min(4 * i, key.length()), Math.min(4 * i + 4, key.length())));
        }
    }

    @Test
    public void startAsksForTheNotificationPermission() {
        // With the permission denied, launching must request it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlbetixConsole console = launch();
        assertTrue(Arrays.asList(shadowOf(console).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void logsInWithLocationIdAndKey() {
        AlbetixConsole console = launch();
        Dialog login = ShadowDialog.getLatestDialog();
        // Switches the dialog from the web login to the location-id-and-key form.
        login.findViewById(R.id.loginwithlocid_btn).performClick();
        ((EditText) login.findViewById(R.id.username_input)).setText(ConsoleTestSupport.LOCATION_ID);
        // One character short of the full key: the error text shows and no location is stored.
        typeKey(login, ConsoleTestSupport.LOCATION_KEY.substring(0, 19));
        login.findViewById(R.id.login_btn).performClick();

        TextView error = login.findViewById(R.id.errorText);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.login_error_text), error.getText().toString());
        assertEquals("", AppPreferences.getLocationId(app));

        // A wrong key of the right length: the server refuses it and the login opens again.
        typeKey(login, "AAAABBBBCCCCDDDDEEEE");
        login.findViewById(R.id.login_btn).performClick();
        // The failure comes back as status 403 in the completed request's extras.
        assertEquals(403, awaitCompleted("/App/LocationDetails").getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0));
        // A new login dialog opens after the refusal, so the reference is fetched again.
        login = ShadowDialog.getLatestDialog();

        typeKey(login, ConsoleTestSupport.LOCATION_KEY);
        login.findViewById(R.id.login_btn).performClick();
        // The dialog closes as soon as the right key is submitted, before the details request
        // completes.
        assertFalse(login.isShowing());
        awaitCompleted("/App/LocationDetails");
        assertEquals("Test Kitchen", ((TextView) console.findViewById(R.id.storeName)).getText().toString());
        assertNotEquals("", server.deviceId());
        // The device id the server received must be the one the app stored, and not empty.
        assertEquals(AppPreferences.getDeviceId(), server.deviceId());
    }

    @Test
    public void webLoginOffersEachLocationItSends() throws Exception {
        launch();
        Dialog login = ShadowDialog.getLatestDialog();
        // Manager login opens a WebView inside an alert dialog.
        login.findViewById(R.id.loginwithmanager_btn).performClick();
        WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webview);
        // Robolectric's WebView loads no pages, so the page-start callback is called directly with
        // a management URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://manage.tabletop.example/locations", null);
        // The page reaches the app through the JavaScript interface registered under this name.
        LoginDialog.LoginJsBridge bridge = (LoginDialog.LoginJsBridge) shadowOf(web).getJavascriptInterface("AlbetixConsole");

        // The WebView calls the bridge on a thread of its own.
        Thread bridgeThread = new Thread(() -> bridge.sendKeys("[{\"name\":\"Other Kitchen\",\"id\":7,\"key\":\"AAAABBBBCCCCDDDDEEEE\"},"
                + "{\"name\":\"Test Kitchen\",\"id\":1042,\"key\":\"" + ConsoleTestSupport.LOCATION_KEY + "\"}]"));
        bridgeThread.start();
        // Joining makes sure the keys are delivered before the main looper is idled, which then
        // shows the location chooser the bridge posted.
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The items follow the JSON order, so item 1 is location 1042 with the valid key.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("1042", AppPreferences.getLocationId(app));
        assertEquals(ConsoleTestSupport.LOCATION_KEY, AppPreferences.getLocationKey(app));
        assertFalse(login.isShowing());
        // Choosing a location logs in with its key, and the server accepts it with status 200.
        assertEquals(200, awaitCompleted("/App/LocationDetails").getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0));
    }

    @Test
    public void orderActionsChangeTheOrder() throws Exception {
        ExpandableListView list = launchWithOrders();

        // Each action waits for its own request and then for the list refresh, so the next click
        // sees the updated order.
        click(orderView(list, 0).findViewById(R.id.OrderCompleteBtn));
        awaitCompleted("/App/CompleteOrder");
        assertTrue(server.order(5001).getBoolean("IsComplete"));
        awaitCompleted("/App/Orders");

        // The acknowledge button sits in the group header, not the child view.
        click(list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.AcknowledgeOrderBtn));
        // Acknowledging also expands the group.
        assertTrue(list.isGroupExpanded(0));
        awaitCompleted("/App/AcknowledgeOrder");
        assertTrue(server.order(5001).getBoolean("Acknowledged"));
        awaitCompleted("/App/Orders");

        click(orderView(list, 0).findViewById(R.id.AddTipBtn));
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.AmountInput)).setText("2");
        amount.findViewById(R.id.amount_ok_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The tip is added to the existing one: 3.0 already set plus 2 entered gives 5.0, which
        // the confirmation shows and the server stores.
        assertEquals(app.getString(R.string.tip_exist, 3.0, 2.0, 5.0), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCompleted("/App/Adjust");
        assertEquals(5.0, server.order(5001).getDouble("Tip"), 0.001);
        awaitCompleted("/App/Orders");

        // A tablet whose language writes a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        click(orderView(list, 0).findViewById(R.id.RefundBtn));
        amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.AmountInput)).setText("4.5");
        amount.findViewById(R.id.amount_ok_btn).performClick();
        awaitCompleted("/App/RefundOrder");
        assertEquals(4.5, server.order(5001).getDouble("RefundAmount"), 0.001);
        awaitCompleted("/App/Orders");

        click(orderView(list, 0).findViewById(R.id.VoidBtn));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        awaitCompleted("/App/VoidOrder");
        assertTrue(server.order(5001).getBoolean("IsVoided"));

        click(orderView(list, 0).findViewById(R.id.PrintReceiptBtn));
        awaitCompleted("/App/GetReceipt");
        // Printing a receipt queues one job for the print worker.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("AlbetixPrintJobWorker").get().size());

        click(orderView(list, 1).findViewById(R.id.RefundBtn));
        amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.AmountInput)).setText("999");
        amount.findViewById(R.id.amount_ok_btn).performClick();
        awaitCompleted("/App/RefundOrder");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith(app.getString(R.string.something_went_wrong)));
    }

    @Test
    public void deliveryOrderOpensItsMapAndCarryoutHasNone() throws Exception {
        // Setting the flag before launch makes the map caption begin with the notice about a
        // location changed by the customer.
        server.order(5002).put("IsPointManual", true);
        ExpandableListView list = launchWithOrders();
        // Order 5001 in group 0 is carry-out, so its map button is hidden.
        assertEquals(View.GONE, orderView(list, 0).findViewById(R.id.mapBtn).getVisibility());

        click(orderView(list, 1).findViewById(R.id.mapBtn));
        Dialog map = ShadowDialog.getLatestDialog();
        assertEquals("DeliveryMapDialog", map.getClass().getSimpleName());
        assertEquals("The location was modified by the customer. 48 Elm Road, Springfield",
                ((TextView) map.findViewById(R.id.captionText)).getText().toString());
        // The map loads a search URL built from the order's coordinates.
        assertEquals("https://www.google.com/maps/search/?api=1&query=39.7817,-89.6501",
                shadowOf((WebView) map.findViewById(R.id.mapView)).getLastLoadedUrl());
    }

    @Test
    public void pickedOrderDateListsThatDaysOrdersOnly() throws Exception {
        // Moving order 5003 to the 15th leaves two orders on the 16th and none on the 17th.
        server.order(5003).put("LocationOrderDate", "12/15/25 11:30AM");
        ConsoleTestSupport.logIn(app);
        AlbetixConsole console = launch();
        awaitCompleted("/App/LocationDetails");
        ExpandableListView list = console.findViewById(R.id.orderList);

        // No alarm is fired here; picking a date alone fetches that day's orders.
        for (int day : new int[] { 16, 17 }) {
            click(console.findViewById(R.id.orderDateBtn));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2025, Calendar.DECEMBER, day);
            click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
            // The date goes out as month/day/four-digit year with the slashes URL-encoded, for
            // example 12%2F16%2F2025 for the 16th.
            assertEquals("?date=12%2F" + day + "%2F2025", awaitCompleted("/App/Orders").getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS"));
            assertEquals(day == 16 ? 2 : 0, list.getExpandableListAdapter().getGroupCount());
        }
    }

    @Test
    public void printerWatcherShowsTheBondedPrinterConnectedUntilItsLinkDrops() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // A device of the imaging major class, built through reflection because BluetoothClass has
        // no public constructor.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        launch();
        // A watcher that was stopped is replaced when the console starts again.
        CheckPrinterConnectionReceiver.stopWatcher();
        // The first launch starts a watcher and stopWatcher ends it; the second launch must start
        // a new one for the alarm to drive.
        AlbetixConsole console = launch();

        fireAlarm(CheckPrinterConnectionReceiver.class);
        await(() -> PrinterPrefs.isPrinterConnected(false));
        console.findViewById(R.id.optionsBtn).performClick();
        ListView paired = ShadowDialog.getLatestDialog().findViewById(R.id.listViewPaired);
        // The printer's row in the paired list, rebuilt through the adapter, shows a green dot
        // while the link is up.
        ImageView dot = paired.getAdapter().getView(0, null, paired).findViewById(R.id.ImageDot);
        assertEquals(R.drawable.dot_green, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // The shadow hands every caller the device's one socket: the printer drops the link.
        printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        fireAlarm(CheckPrinterConnectionReceiver.class);
        await(() -> !PrinterPrefs.isPrinterConnected(true));
        // The row is built again so that it reads the new connection state.
        dot = paired.getAdapter().getView(0, null, paired).findViewById(R.id.ImageDot);
        assertEquals(R.drawable.dot_red, shadowOf(dot.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void restrictedRequestGoesOutWithTheManagerPin() throws Exception {
        // With a manager PIN on the store, voiding becomes a restricted request.
        server.store().put("ManagerPIN", "4321");
        ExpandableListView list = launchWithOrders();

        click(orderView(list, 1).findViewById(R.id.VoidBtn));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The PIN prompt does not appear the moment the void is confirmed, so the test waits until
        // the latest alert carries its title.
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(app.getString(R.string.enter_manager_pin)));
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitCompleted("/App/VoidOrder");
        // Order 5002 is voided only once the request goes out again with the PIN.
        assertTrue(server.order(5002).getBoolean("IsVoided"));
    }

    @Test
    public void logOutClearsTheLocation() {
        ConsoleTestSupport.logIn(app);
        AlbetixConsole console = launch();
        awaitCompleted("/App/LocationDetails");

        console.findViewById(R.id.optionsBtn).performClick();
        // Options, then system settings, then logout, then confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.systemButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_btn).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Logging out finishes asynchronously, so the test waits for the cleared location before
        // checking the rest.
        await(() -> AppPreferences.getLocationId(app).equals(""));

        assertEquals("", AppPreferences.getLocationKey(app));
        assertEquals("", AppPreferences.getDeviceId());
        assertEquals(null, AppPreferences.getStoreInfo());
        // After logout the login dialog is the latest dialog again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void chosenOptionsAreStoredAndReadBack() {
        AlbetixConsole console = launch();
        console.findViewById(R.id.optionsBtn).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ((Spinner) options.findViewById(R.id.newOrderSoundDropdown)).setSelection(3);
        // The selection is stored asynchronously, so the test waits for it instead of reading it
        // at once.
        await(() -> AppPreferences.getNotificationSound(app) == 3);

        options.findViewById(R.id.systemButton).performClick();
        Dialog advanced = ShadowDialog.getLatestDialog();
        advanced.findViewById(R.id.enableBoldCheck).performClick();
        // Enabling bold and then choosing bold titles stores bold type 1.
        advanced.findViewById(R.id.boldTitlesRadio).performClick();
        // A padding amount too long for a number keeps the stored one.
        ((EditText) advanced.findViewById(R.id.ReceiptPaddingAmount)).setText("99999999999");
        // Dismissing the dialog is what stores the advanced values that are checked below.
        advanced.dismiss();

        assertTrue(AppPreferences.getBoldReceiptText(app));
        assertEquals(1, AppPreferences.getBoldReceiptTextType(app));
        // The too-long padding is not stored, and the amount stays at 12.
        assertEquals(12, AppPreferences.getAddReceiptPaddingAmount(app));
        console.findViewById(R.id.optionsBtn).performClick();
        // Reopening options must show the stored sound, read back from preferences.
        assertEquals(3, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.newOrderSoundDropdown)).getSelectedItemPosition());
    }

    @Test
    public void forcedUpdateDownloadsTheApp() {
        AlbetixConsole console = launch();
        console.findViewById(R.id.optionsBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.systemButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.forceUpdate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] install = new Intent[1];
        // The download runs in the background, so the test waits for the install activity;
        // getNextStartedActivity consumes each intent it returns.
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(app.getExternalFilesDir(null), "download/KitchenHub.apk");
        // The downloaded package file must exist and hold data.
        assertNotEquals(0, apk.length());
    }
}
