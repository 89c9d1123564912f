/*
 * Exercises the shut-off dialog against the console server. Tests add store or delivery closing
 * times through the quick, all-day and range controls and confirm in the alert that follows. They
 * then read back what the server stored and what the dialog lists. setUp shows the dialog and
 * waits for both shut-off lists to load before any test acts. Helpers confirm alerts, read the
 * newest alert's message, wait for a list row, and set date pickers to yesterday for the refusal
 * checks.
 */
package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import consoleserver.ConsoleServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ConsoleTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShutOffDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ConsoleServer server;
    private ShutOffDialog dialog;

    @Before
    public void setUp() {
        server = ConsoleTestSupport.start();
        ConsoleTestSupport.logIn(app);
        RequestSender.startRequestThread(app);
        dialog = new ShutOffDialog(app, false);
        dialog.show();
        // Showing the dialog fetches both lists; waiting for both keeps their responses from
        // arriving in the middle of a test.
        ConsoleTestSupport.awaitCompleted("/App/GetShutOffs");
        ConsoleTestSupport.awaitCompleted("/App/GetDeliveryShutOffs");
    }

    @After
    public void tearDown() {
        ConsoleTestSupport.stop(server);
    }

    /** Presses OK on the confirmation and returns its message. */
    private String confirm() {
        // The message is read before the positive button is pressed, while this alert is still the
        // newest one; pressing OK is what sends the add or delete request.
        AlertDialog confirmDialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(confirmDialog).getMessage().toString();
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    private String lastMessage() {
        // Returns the text of the most recent alert, which holds result and error messages that
        // need no answer.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private LinearLayout row(int listId) {
        LinearLayout list = dialog.findViewById(listId);
        // The row is built only after the server replies, so the list is polled until it holds
        // exactly one entry.
        ConsoleTestSupport.await(() -> list.getChildCount() == 1);
        return (LinearLayout) list.getChildAt(0);
    }

    /** Sets the picker the button opens to yesterday and presses its OK. */
    private void pickYesterday(int buttonId) {
        dialog.findViewById(buttonId).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Calendar.add rolls month and year, so on the first of a month yesterday is the previous
        // month's last day; Calendar.MONTH is zero-based, like the month that updateDate expects.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) picker.findViewById(R.id.pickDate)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.okBTN).performClick();
    }

    @Test
    public void quickStoreShutOffIsListedThenDeleted() throws Exception {
        assertEquals("No store closing times found", ((TextView) dialog.findViewById(R.id.store_close_loading)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.quick_time_spinner)).setSelection(2);
        // Spinner position 2 gives a 30-minute shut-off, as checked below; idling the main looper
        // runs any posted selection callback before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.turn_off_quick).performClick();
        assertTrue(confirm().startsWith("Turn off Store ordering from "));
        ConsoleTestSupport.awaitCompleted("/App/AddShutOff");
        // shutOffs(false) holds the store list and shutOffs(true) the delivery list, matching the
        // AddShutOff and AddDeliveryShutOff endpoints.
        JSONObject shutOff = server.shutOffs(false).getJSONObject(0);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US);
        // StartTime and StopTime use this pattern, and their parsed difference is 30 × 60000 =
        // 1,800,000 ms.
        assertEquals(30 * 60000, format.parse(shutOff.getString("StopTime")).getTime() - format.parse(shutOff.getString("StartTime")).getTime());

        // By the time the row appears, the success alert is the newest one.
        LinearLayout row = row(R.id.store_close_times_layout);
        assertEquals("Closing time added.", lastMessage());
        // The row's first child opens the delete confirmation for that closing time.
        row.getChildAt(0).performClick();
        assertTrue(confirm().startsWith("Delete the closing time "));
        ConsoleTestSupport.awaitCompleted("/App/DeleteShutOff");
        assertEquals(0, server.shutOffs(false).length());
    }

    @Test
    public void deliveryIsTurnedOffAllDay() throws Exception {
        ((CheckBox) dialog.findViewById(R.id.delivery_only)).setChecked(true);
        dialog.findViewById(R.id.turn_off_all_day).performClick();
        // The expected message formats today's date with the same MMM dd, yyyy pattern, so the
        // all-day date defaults to today.
        assertEquals("Turn off Delivery ordering all day on " + new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(Calendar.getInstance().getTime()) + "?", confirm());
        ConsoleTestSupport.awaitCompleted("/App/AddDeliveryShutOff");
        JSONObject shutOff = server.shutOffs(true).getJSONObject(0);
        // substring(9) drops the 8-character MM/dd/yy date and its space, leaving only the times;
        // all day runs from 12:00AM to 11:59PM.
        assertEquals("12:00AM 11:59PM", shutOff.getString("StartTime").substring(9) + " " + shutOff.getString("StopTime").substring(9));
        TextView label = (TextView) row(R.id.delivery_close_times_layout).getChildAt(1);
        assertTrue(label.getText().toString().endsWith(" All day"));
    }

    @Test
    public void storeIsTurnedOffForADayTimeRange() throws Exception {
        // With the pickers untouched, the range is stored as exactly 3600000 ms, one hour; the
        // confirmation text is not checked.
        dialog.findViewById(R.id.turn_off_range).performClick();
        confirm();
        ConsoleTestSupport.awaitCompleted("/App/AddShutOff");
        JSONObject shutOff = server.shutOffs(false).getJSONObject(0);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US);
        assertEquals(3600000, format.parse(shutOff.getString("StopTime")).getTime() - format.parse(shutOff.getString("StartTime")).getTime());
        // Range shut-offs are labelled with a start " to " end form, unlike the " All day" suffix.
        TextView label = (TextView) row(R.id.store_close_times_layout).getChildAt(1);
        assertTrue(label.getText().toString().contains(" to "));
    }

    @Test
    public void pastDatesAreRefused() {
        // An end date of yesterday puts the end before the default start, and the dialog answers
        // with an alert instead of a confirmation.
        pickYesterday(R.id.range_end_time);
        dialog.findViewById(R.id.turn_off_range).performClick();
        assertEquals("The end time cannot be before the start time.", lastMessage());

        // The all-day date is checked on its own: a closing date before today gets a different
        // message.
        pickYesterday(R.id.All_day_time);
        dialog.findViewById(R.id.turn_off_all_day).performClick();
        assertEquals("The closing date cannot be before today.", lastMessage());
    }
}
