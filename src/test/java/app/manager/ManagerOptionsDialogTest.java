/*
 * Drives the manager options dialog against the console server under Robolectric. Each test clicks
 * a button in the dialog, takes the sub-dialog that click opened and fills it in. It then checks
 * both the values the server stored and what the app caches through AppPreferences. Requests go
 * out on the request thread started in setUp, so every check first waits for the matching path to
 * complete. setUp logs in and loads the location details before it builds the dialog.
 */
package app.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import consoleserver.ConsoleServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings.AppPreferences;
import testsupport.ConsoleTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ManagerOptionsDialogTest {
    /**
     * The Robolectric application is the Context for the dialogs and RequestSender, and
     * shadowOf(app) reads the broadcasts recorded on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ConsoleServer server;
    private ManagerOptionsDialog managerDialog;

    @Before
    public void setUp() {
        server = ConsoleTestSupport.start();
        ConsoleTestSupport.logIn(app);
        RequestSender.startRequestThread(app);
        // Fills AppPreferences' store info before the dialog exists; the wait times test expects
        // the carryout maximum field to open already showing 25.
        refreshStore();
        managerDialog = new ManagerOptionsDialog(app);
        managerDialog.show();
    }

    @After
    public void tearDown() {
        ConsoleTestSupport.stop(server);
    }

    /** What the launcher does with the location details. */
    private void refreshStore() {
        RequestSender.postRequest(app, "/App/LocationDetails", "");
        // The completed Intent carries the raw response JSON in its result extra, and
        // parseStoreInfo caches it for AppPreferences.getStoreInfo.
        AppPreferences.parseStoreInfo(ConsoleTestSupport.awaitCompleted("/App/LocationDetails")
                .getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT"));
    }

    /**
     * ShadowDialog.getLatestDialog returns the most recently shown dialog, which is the one this
     * click opened as long as nothing else opens in between.
     */
    private Dialog open(int buttonId) {
        managerDialog.findViewById(buttonId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void managerPinIsSetThenClearedWithIt() throws Exception {
        Dialog setDialog = open(R.id.set_manager_pin_btn);
        ((EditText) setDialog.findViewById(R.id.manager_pin_input)).setText("4321");
        setDialog.findViewById(R.id.set_pin_btn).performClick();
        ConsoleTestSupport.awaitCompleted("/App/SetManagerPIN");
        assertEquals("4321", server.store().getString("ManagerPIN"));
        // Polled rather than asserted once, since the closing follows the request's completion on
        // another thread.
        ConsoleTestSupport.await(() -> !setDialog.isShowing());
        // Setting the PIN is followed by a LocationDetails fetch; parsing its result refreshes the
        // cached managerPin, which RequestSender checks before it sends restricted requests.
        AppPreferences.parseStoreInfo(ConsoleTestSupport.awaitCompleted("/App/LocationDetails")
                .getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT"));
        assertEquals("4321", AppPreferences.getStoreInfo().managerPin);

        // Now clearing is refused until the launcher has asked for the PIN and sent it again.
        Dialog clearDialog = open(R.id.set_manager_pin_btn);
        clearDialog.findViewById(R.id.clear_pin_btn).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The clear click broadcasts instead of sending, so the newest broadcast Intent is the
        // restricted request to replay.
        Intent restricted = sent.get(sent.size() - 1);
        assertEquals("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_RESTRICTED", restricted.getAction());
        // Replays the broadcast's URI and parameters with the final argument true; that call is
        // what gets /App/ClearManagerPIN through to the server.
        RequestSender.sendRequest(app, restricted.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI"),
                restricted.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS"), true);
        ConsoleTestSupport.awaitCompleted("/App/ClearManagerPIN");
        // A cleared PIN is stored as an empty string, and the key is still present, since
        // getString would throw on a missing key.
        assertEquals("", server.store().getString("ManagerPIN"));
        ConsoleTestSupport.await(() -> !clearDialog.isShowing());
    }

    @Test
    public void waitTimesAreSaved() throws Exception {
        Dialog waitDialog = open(R.id.waitTimesBtn);
        EditText carryoutMax = waitDialog.findViewById(R.id.carryout_max_wait);
        // The carryout maximum is prefilled with 25 from the loaded store info before it is
        // changed to 35.
        assertEquals("25", carryoutMax.getText().toString());
        carryoutMax.setText("35");
        ((EditText) waitDialog.findViewById(R.id.delivery_min_wait)).setText("40");
        waitDialog.findViewById(R.id.save_wait_times_btn).performClick();
        ConsoleTestSupport.awaitCompleted("/App/SetCurrentWaitTime");
        JSONObject store = server.store();
        // One string compares all four stored minutes in order. Carryout min 15 and delivery max
        // 45 keep their loaded values, carryout max went from 25 to 35, and delivery min was set
        // to 40.
        assertEquals("15 35 40 45", store.getInt("CurrentCarryoutMinWait") + " " + store.getInt("CurrentCarryoutMaxWait")
                + " " + store.getInt("CurrentDeliveryMinWait") + " " + store.getInt("CurrentDeliveryMaxWait"));
        ConsoleTestSupport.await(() -> !waitDialog.isShowing());
        // Saving also triggers a LocationDetails refresh; waiting for it lets that request finish
        // before tearDown stops the server.
        ConsoleTestSupport.awaitCompleted("/App/LocationDetails");
    }

    @Test
    public void ordersReportOfTheChosenDateIsShownAndPrinted() throws Exception {
        // What the launcher does when a date is chosen in OrderDatePickerFragment.
        AppPreferences.setOrderDate("12/16/2025");
        // %2F is the URL-encoded slash, so the query carries the same 12/16/2025 that setOrderDate
        // stored.
        RequestSender.postRequest(app, "/App/Orders", "?date=12%2F16%2F2025");
        ConsoleTestSupport.awaitCompleted("/App/Orders");
        // The dialog is rebuilt so its report button is created after the order date and the
        // orders are loaded; the label checked below reads that date.
        managerDialog.dismiss();
        managerDialog = new ManagerOptionsDialog(app);
        managerDialog.show();

        Button reportButton = managerDialog.findViewById(R.id.view_orders_report);
        assertEquals("View order sales report for Dec 16, 2025", reportButton.getText().toString());
        Dialog reportDialog = open(R.id.view_orders_report);
        String shown = ((TextView) reportDialog.findViewById(R.id.mainText)).getText().toString();
        // Columns are padded with non-breaking spaces; line index 2 is the row for order 5002, and
        // index 5 is the total line, where 3 orders sum to 75.25 and 8.00.
        assertEquals("5002\u00a0\u00a0\u00a0Delivery\u00a0\u00a0\u00a0\u00a0\u00a0\u00a036.75\u00a0\u00a05.00", shown.split("\n")[2]);
        assertEquals("Total\u00a0\u00a03\u00a0orders\u00a0\u00a0\u00a0\u00a0\u00a0\u00a075.25\u00a0\u00a08.00", shown.split("\n")[5]);

        reportDialog.findViewById(R.id.printBtn).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent print = sent.get(sent.size() - 1);
        assertEquals("com.albetix.albetixConsole.BROADCAST_PRINT_RECEIPT", print.getAction());
        String receipt = new JSONObject(print.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT")).getString("Receipt");
        // The printed text equals the output of a fresh ReceiptBuilder's buildOrdersReport, which
        // takes no arguments and so builds from the orders already loaded.
        assertEquals(new app.reports.ReceiptBuilder().buildOrdersReport(), receipt);
    }
}
