/*
 * Runs the console's main screen around broadcasts: onStart registers one receiver for nine
 * actions sharing the BROADCAST_ prefix, onStop removes it, and onBroadcast strips the prefix to
 * pick a handler. Requests go out through RequestSender and come back as POST_REQUEST_COMPLETED,
 * which onRequestCompleted dispatches by URI, reading results from AppPreferences and redrawing
 * the store name or the order list. Successful order actions trigger postOrders, and an
 * /App/Orders reply advances the last sync time before the list is rebuilt. The login dialog opens
 * when the location id or key is empty, when location details are refused, or after CLEAR_DATA.
 */
package com.albetix.albetixConsole.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;
import com.albetix.albetixConsole.printer.bluetooth.BluetoothPrinterWorker;
import com.albetix.albetixConsole.receiver.CheckAppUpdateReceiver;
import com.albetix.albetixConsole.receiver.CheckLocationDetailsReceiver;
import com.albetix.albetixConsole.receiver.CheckNewOrderReceiver;
import com.albetix.albetixConsole.receiver.CheckPrinterConnectionReceiver;
import com.albetix.albetixConsole.ui.order.ExpandableListViewCustom;
import com.albetix.albetixConsole.ui.order.Order;
import com.albetix.albetixConsole.ui.order.OrderListAdapter;

import io.sentry.Sentry;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import app.core.AppUtils;
import app.core.DeviceUtils;
import app.core.HttpStatusMessages;
import app.manager.ManagerOptionsDialog;
import app.menu.OrderDatePickerFragment;
import app.settings.AppPreferences;
import app.settings.StoreInfo;
import update.UpdateDialog;

/**
 * The console's start screen: it sets the request thread, the wake lock thread, the printer watcher
 * and the polling alarms going, lists the stored orders and acts on the app's broadcasts.
 */
public class AlbetixConsole extends Activity {
    /**
     * onBroadcast cuts exactly this many characters off each action, so every registered action
     * must start with this prefix.
     */
    private static final String ACTION = "com.albetix.albetixConsole.BROADCAST_";
    /**
     * Prefix of every extra key read from the broadcasts.
     */
    private static final String EXTRA = "com.albetix.albetixConsole.BROADCAST_EXTRA_";

    /**
     * Created in onCreate and refilled by showOrders on each rebuild.
     */
    private OrderListAdapter adapter;
    /**
     * Tab 0 lists all orders and tab 1 lists only pending ones; selectTab and showOrders both rely
     * on these indexes.
     */
    private TabHost tabHost;
    /**
     * The login dialog shown last; showLogin dismisses it before creating another, so at most one
     * is open.
     */
    private LoginDialog loginDialog;

    /**
     * Forwards everything to onBroadcast. It is registered only between onStart and onStop, so
     * broadcasts sent while the activity is stopped are not seen.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.console);

        RequestSender.startRequestThread(getApplicationContext());
        AppUtils.startWakeThread(this);
        CheckPrinterConnectionReceiver.startWatcher();

        // The list is passed to hasAllPermissions and then used as the request list, so that call
        // fills it with the permissions to ask for. Runtime requests exist only from API 23.
        ArrayList permissions = new ArrayList();
        if (DeviceUtils.hasAllPermissions(permissions, this)) {
            DeviceUtils.initBluetoothAdapter(this);
        } else if (Build.VERSION.SDK_INT >= 23) {
            // Request code 1; onRequestPermissionsResult ignores the code and checks all
            // permissions again.
            requestPermissions((String[]) permissions.toArray(new String[0]), 1);
        }

        // RTC alarms, as the first trigger is the wall-clock time now.
        AppUtils.scheduleRepeatingAlarm(this, CheckNewOrderReceiver.class, AlarmManager.RTC_WAKEUP, 60000);
        // New orders are polled every 60 s and may wake the device. Location details are polled
        // every 5 min, the printer every minute and updates hourly; plain RTC alarms do not wake
        // the device.
        AppUtils.scheduleRepeatingAlarm(this, CheckLocationDetailsReceiver.class, AlarmManager.RTC, 300000);
        AppUtils.scheduleRepeatingAlarm(this, CheckPrinterConnectionReceiver.class, AlarmManager.RTC, 60000);
        AppUtils.scheduleRepeatingAlarm(this, CheckAppUpdateReceiver.class, AlarmManager.RTC, AlarmManager.INTERVAL_HOUR);

        ExpandableListViewCustom orderList = findViewById(R.id.orderList);
        // Starts empty; showOrders fills it further down.
        adapter = new OrderListAdapter(this, new ArrayList());
        orderList.setAdapter(adapter);

        tabHost = findViewById(R.id.orderTabs);
        tabHost.setup();
        // Both tabs show the same list view; the tab only changes which orders showOrders puts in
        // it.
        tabHost.addTab(tabHost.newTabSpec("all").setIndicator(getString(R.string.all_orders)).setContent(R.id.orderList));
        tabHost.addTab(tabHost.newTabSpec("pending").setIndicator(getString(R.string.pending_orders)).setContent(R.id.orderList));
        // Switching tabs rebuilds the list with the new filter.
        tabHost.setOnTabChangedListener(tabId -> showOrders());

        findViewById(R.id.optionsBtn).setOnClickListener(v -> new OptionsDialog(this).show());
        findViewById(R.id.managerBtn).setOnClickListener(v -> new ManagerOptionsDialog(this).show());
        findViewById(R.id.orderDateBtn).setOnClickListener(v -> new OrderDatePickerFragment().show(getFragmentManager(), "orderDate"));

        // Must come after the tab setup, because it sets the current tab, and before showOrders,
        // which reads that tab.
        selectTab(getIntent());
        showStore();
        showOrders();

        // Without both credentials the login dialog opens and nothing is sent. Otherwise location
        // details are fetched, and their reply is handled in onRequestCompleted.
        if (AppPreferences.getLocationId(this).equals("") || AppPreferences.getLocationKey(this).equals("")) {
            showLogin();
        } else {
            RequestSender.postRequest(this, "/App/LocationDetails", "");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a new intent to the running activity switch to the pending tab through the
        // SelectPendingTab extra.
        selectTab(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Each name here gets the ACTION prefix, and onBroadcast's switch needs a case for a name
        // before it does anything.
        for (String action : new String[] { "POST_REQUEST_COMPLETED", "POST_REQUEST_RESTRICTED", "SHOW_AMOUNT_POPUP",
                "SHOW_TIP_POPUP", "SHOW_VOID_POPUP", "PRINT_RECEIPT", "SET_ORDER_TIME", "CLEAR_DATA", "SHOW_UPDATE_ERROR" }) {
            filter.addAction(ACTION + action);
        }
        // From Android 13 the NOT_EXPORTED flag keeps other apps from delivering these actions;
        // older versions register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes null instead of a list because nothing is requested again here. Bluetooth is set
        // up only once every permission is held.
        if (DeviceUtils.hasAllPermissions(null, this)) {
            DeviceUtils.initBluetoothAdapter(this);
        }
    }

    private void selectTab(Intent intent) {
        // Index 1 is the pending tab; without the extra the all-orders tab is shown.
        tabHost.setCurrentTab(intent.getBooleanExtra("SelectPendingTab", false) ? 1 : 0);
    }

    private void showStore() {
        StoreInfo store = AppPreferences.getStoreInfo();
        ((TextView) findViewById(R.id.storeName)).setText(store != null ? store.name : "");
    }

    /**
     * One group per stored order; the pending tab keeps the orders not yet acknowledged.
     */
    private void showOrders() {
        // Reads the tab that is current now, whether selectTab or the user chose it.
        boolean pendingOnly = tabHost.getCurrentTab() == 1;
        ArrayList groups = new ArrayList();
        for (Object item : AppPreferences.getOrders()) {
            Order order = (Order) item;
            Order.OrderGroup group = new Order.OrderGroup();
            group.orderId = order.orderId;
            group.title = "#" + order.orderId + "  " + order.orderType + "  " + order.contactName + "  " + order.waitText;
            group.acknowledged = order.acknowledged;
            // pending is the inverse of acknowledged, and it is what the pending tab filters on.
            group.pending = !order.acknowledged;
            group.thumbsDown = order.thumbsDown;
            group.order = order;
            group.orderDate = order.locationFulfillDate;
            // Set to the time of this rebuild.
            group.referenceDate = new Date();
            // Dates are shown only for advanced orders that have a fulfil date.
            group.showDates = order.advanced && order.locationFulfillDate != null;
            if (!pendingOnly || group.pending) {
                groups.add(group);
            }
        }
        adapter.setOrders(groups);
        adapter.notifyDataSetChanged();
    }

    private void showLogin() {
        // Dismissing the earlier dialog keeps repeated refusals or CLEAR_DATA from stacking login
        // dialogs.
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        loginDialog = new LoginDialog(this);
        loginDialog.show();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setNeutralButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void postOrders() {
        // An empty stored date posts /App/Orders with no parameters; otherwise the date is
        // URL-encoded as ?date=...
        String date = AppPreferences.getOrderDate();
        try {
            RequestSender.postRequest(this, "/App/Orders", date.equals("") ? "" : "?date=" + URLEncoder.encode(date, "UTF-8"));
        } catch (Exception e) {
            // On any exception, e.g. a null stored date, no request is sent and the error is
            // reported to Sentry.
            Sentry.captureException(e);
        }
    }

    /**
     * Hands a {"Receipt": ..., "id": ...} answer to the Bluetooth print worker, as the popups do. A
     * test print carries "TestReceipt".
     */
    private void printReceipt(String result) {
        // These defaults go to the printer when the answer lacks a key or is not JSON: the text
        // PRINT ERROR, order id 0 and no test print.
        String receipt = "PRINT ERROR";
        int orderId = 0;
        boolean testReceipt = false;
        try {
            JSONObject json = new JSONObject(result);
            if (!json.isNull("Receipt")) {
                receipt = json.getString("Receipt");
            }
            if (!json.isNull("id")) {
                orderId = json.getInt("id");
            }
            // optBoolean gives false when the key is absent.
            testReceipt = json.optBoolean("TestReceipt");
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        Data data = new Data.Builder().putString("printData", receipt).putInt("orderId", orderId).putBoolean("TestReceipt", testReceipt).build();
        // Enqueued even when parsing failed, so a bad answer still prints PRINT ERROR.
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(BluetoothPrinterWorker.class)
                .setInputData(data).addTag("AlbetixPrintJobWorker").build());
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0.
     */
    static boolean isNewerVersion(String offered, String installed) {
        // split takes a regex, hence the escaped dot. A part that is not a number makes parseInt
        // throw, and the caller's catch reports it.
        String[] a = offered.split("\\.");
        String[] b = installed.split("\\.");
        // Runs to the longer length. For example, offered 1.10 against installed 1.9 has equal
        // first parts, then 10 > 9 gives true. 1.2 against 1.2.0 finds no difference and reaches
        // the end.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal versions do not count as newer.
        return false;
    }

    private void onRequestCompleted(Intent intent) {
        int status = intent.getIntExtra(EXTRA + "STATUS", 0);
        String result = intent.getStringExtra(EXTRA + "RESULT");
        String uri = intent.getStringExtra(EXTRA + "POST_URI");
        // Every URI below counts only exactly 200 as success.
        boolean ok = status == HttpURLConnection.HTTP_OK;
        try {
            // A null uri makes the switch throw, which the catch below reports like any other
            // failure. URIs without a case are ignored.
            switch (uri) {
                case "/App/LocationDetails":
                    // A 403, or a 200 whose body parseSuccess rejects, means the stored
                    // credentials were refused.
                    if (status == HttpURLConnection.HTTP_FORBIDDEN || (ok && !AppUtils.parseSuccess(result))) {
                        // The refused request did not deliver the push id: the next one registers again.
                        AppPreferences.setDeviceId("");
                        showLogin();
                        // showLogin runs first, so loginDialog is the new dialog. The stored id
                        // and key are filled in so only the wrong one needs retyping.
                        loginDialog.fillFields(AppPreferences.getLocationId(this), AppPreferences.getLocationKey(this));
                        String error = AppUtils.parseErrorMessage(result);
                        // The server's message is shown when there is one; an empty message falls
                        // back to the text for the status code.
                        loginDialog.showError(error.equals("") ? HttpStatusMessages.getMessage(status) : error);
                    } else if (ok && AppPreferences.parseStoreInfo(result)) {
                        showStore();
                    }
                    break;
                case "/App/HasNewOrders":
                    // For a poll reply, only a true HasNewOrders triggers a full order fetch.
                    if (ok && new JSONObject(result).optBoolean("HasNewOrders")) {
                        postOrders();
                    }
                    break;
                case "/App/Orders":
                    // The body must be exactly OK; the orders themselves are then read from
                    // AppPreferences.
                    if (ok && result.equals("OK")) {
                        long newest = AppPreferences.getLastSyncTime();
                        for (Object order : AppPreferences.getOrders()) {
                            // The sync time only moves forward: it becomes the largest orderTicks
                            // seen, and never drops below the stored value.
                            newest = Math.max(newest, ((Order) order).orderTicks);
                        }
                        AppPreferences.setLastSyncTime(newest);
                        showOrders();
                    }
                    break;
                case "/App/GetReceipt":
                    if (ok) {
                        // Receipts fetched by request print the same way as PRINT_RECEIPT
                        // broadcasts.
                        printReceipt(result);
                    }
                    break;
                case "/version":
                    String version = AppPreferences.getAppVersion(this);
                    // A null installed version skips the check. A reply without a Version key
                    // throws into the catch below.
                    if (ok && version != null && isNewerVersion(new JSONObject(result).getString("Version"), version)) {
                        new UpdateDialog(this);
                    }
                    break;
                case "/App/AcknowledgeOrder":
                case "/App/CompleteOrder":
                case "/App/DropOffComplete":
                case "/App/CustomerArrived":
                case "/App/VoidOrder":
                case "/App/UnvoidOrder":
                case "/App/RefundOrder":
                case "/App/Adjust":
                case "/App/IssueCredit":
                    // On success, each of these order actions refreshes the list. A refused action
                    // shows the server's message, and any other status shows the status text.
                    if (ok && AppUtils.parseSuccess(result)) {
                        postOrders();
                    } else if (ok) {
                        showError(getString(R.string.something_went_wrong) + " " + AppUtils.parseErrorMessage(result));
                    } else {
                        showError(getString(R.string.something_went_wrong) + " " + HttpStatusMessages.getMessage(status));
                    }
                    break;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    /**
     * The PIN is compared on the device with managerPin from the stored store info, and only a
     * match resends the request with true as the last argument. A wrong PIN or missing store info
     * closes the dialog without a message.
     */
    private void askManagerPin(String uri, String params) {
        EditText input = new EditText(this);
        // Number keyboard with the digits masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.enter_manager_pin))
                .setView(input)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    StoreInfo store = AppPreferences.getStoreInfo();
                    if (store != null && input.getText().toString().equals(store.managerPin)) {
                        RequestSender.sendRequest(this, uri, params, true);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void onBroadcast(Intent intent) {
        // Strips the shared prefix so the switch compares short names; for example, the prefix
        // plus PRINT_RECEIPT becomes PRINT_RECEIPT.
        String action = intent.getAction().substring(ACTION.length());
        String title = intent.getStringExtra(EXTRA + "POPUP_TITLE");
        String message = intent.getStringExtra(EXTRA + "POPUP_MESSAGE");
        String postRequest = intent.getStringExtra(EXTRA + "POST_REQUEST");
        String params = intent.getStringExtra(EXTRA + "URL_PARAMS");
        // Extras a case does not use stay null or 0; each case reads only what its dialog needs.
        int orderId = intent.getIntExtra(EXTRA + "ORDER_ID", 0);
        switch (action) {
            case "POST_REQUEST_COMPLETED":
                onRequestCompleted(intent);
                break;
            case "POST_REQUEST_RESTRICTED":
                askManagerPin(intent.getStringExtra(EXTRA + "POST_URI"), params);
                break;
            case "SHOW_AMOUNT_POPUP":
                // Passes 0 where the tip popup passes the order's tip.
                new EnterAmountDialog(this, title, message, orderId, 0, postRequest, params).show();
                break;
            case "SHOW_TIP_POPUP":
                new EnterAmountDialog(this, title, message, orderId, intent.getDoubleExtra(EXTRA + "ORDER_TIP", 0), postRequest, params).show();
                break;
            case "SHOW_VOID_POPUP":
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> RequestSender.postRequest(this, postRequest, "/" + orderId))
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .show();
                break;
            case "PRINT_RECEIPT":
                printReceipt(intent.getStringExtra(EXTRA + "RESULT"));
                break;
            case "SET_ORDER_TIME":
                // Kept where the manager's orders report reads its date.
                AppPreferences.setOrderDate(intent.getStringExtra(EXTRA + "DATE"));
                // The new date takes effect at once, because orders are fetched again for it.
                postOrders();
                break;
            // Forgets the location and all cached data, redraws an empty screen and asks for login
            // again.
            case "CLEAR_DATA":
                AppPreferences.setLocationId(this, "");
                AppPreferences.setLocationKey(this, "");
                AppPreferences.setOrders(new ArrayList());
                AppPreferences.setLastSyncTime(0);
                AppPreferences.setStoreInfo(null);
                AppPreferences.setMenuCode("");
                AppPreferences.setDeviceId("");
                showStore();
                showOrders();
                // Runs last, so the login dialog opens over the cleared screen.
                showLogin();
                break;
            case "SHOW_UPDATE_ERROR":
                Toast.makeText(this, getString(R.string.error_downloading_apk), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
