/*
 * Provides a dialog where the user lists, adds and deletes periods during which the store, or only
 * its delivery, is shut off. It has three tabs: a quick offset from the moment the dialog was
 * created, a single whole day, and a start-to-end range. Each confirm button validates the fields
 * and then asks for confirmation; confirming sends a request through RequestSender. Replies arrive
 * as broadcasts to postReceiver, which is registered in onStart and removed in onStop. Those
 * replies rebuild the store and delivery lists or show a result message, and every add or delete
 * triggers a fresh load of both lists.
 */
package app.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestRules;
import com.albetix.albetixConsole.net.RequestSender;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppUtils;
import app.core.FontHelper;
import app.core.HttpStatusMessages;
import app.settings.AppPreferences;

/**
 * Also listens to the quick-time spinner, whose position sets quickOffsetMillis.
 */
public class ShutOffDialog extends Dialog implements AdapterView.OnItemSelectedListener {
    private final Context context;
    /**
     * The three formatters use the US locale, so month names and AM/PM stay in English on every
     * device; dateTimeFormat is the form sent to the server.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mma", Locale.US);
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US);
    private Button allDayButton;
    private Button startTimeButton;
    private Button endTimeButton;
    private Spinner quickTimeSpinner;
    /**
     * Quick shut-off length in milliseconds, written by onItemSelected; 0 means no duration is
     * chosen.
     */
    private int quickOffsetMillis;
    /**
     * Captured once in onCreate. It is the default picker day, the lower bound for all-day dates
     * and the start of a quick shut-off.
     */
    private Date today;
    private Date allDayDate;
    private Date startTime;
    private Date endTime;
    /**
     * Set from the constructor flag. While true, onCreate leaves the dates null and shows prompts,
     * and the all-day and range confirms refuse. Any completed pick clears it.
     */
    private boolean placeholderMode;

    /**
     * Held so that showMessage and showConfirmDialog can dismiss a previous dialog before opening
     * a new one; at most one of each is open.
     */
    private AlertDialog messageDialog;
    private AlertDialog confirmDialog;

    public ShutOffDialog(Context context, boolean cancelled) {
        super(context);
        this.context = context;
        this.placeholderMode = cancelled;
    }

    /**
     * type follows the one used in populateShutOffs: 0 deletes a store shut-off, anything else a
     * delivery one.
     */
    private void confirmDelete(final int type, String label, ShutOffTime shutoff, View view) {
        // The shut-off id goes in as a query string. The reply reaches postReceiver, which reloads
        // both lists.
        String url = (type == 0) ? "/App/DeleteShutOff" : "/App/DeleteDeliveryShutOff";
        showConfirmDialog(
                context.getString(R.string.confirm),
                context.getString(R.string.delete_shutoff_for, label),
                url,
                "?id=" + shutoff.id
        );
    }

    private void onDatePicked(DatePicker datePicker, final Dialog dialog, View view) {
        // readDate keeps the current clock time, so startOfDay moves the value to 12:00AM. The
        // all-day check and the stop time both assume midnight.
        Calendar d = this.readDate(datePicker);
        this.allDayDate = this.startOfDay(d.getTime());
        this.allDayButton.setText(this.dateFormat.format(this.allDayDate));
        this.placeholderMode = false;
        dialog.dismiss();
    }

    private static void closeDatePicker(final Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void closeDateTimePicker(final Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onDateTimePicked(DatePicker datePicker, TimePicker timePicker, int startOrEnd, final Dialog dialog, View view) {
        // Year through minute come from the pickers; the clock's seconds and millis that readDate
        // keeps are cleared, so equal picks give equal times.
        Calendar d = this.readDate(datePicker);
        // The DatePicker month is zero-based like Calendar's, and readTimePicker writes
        // HOUR_OF_DAY in the 0–23 range.
        this.readTimePicker(d, timePicker);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        // startOrEnd is 0 for the start button and 1 for the end button, as passed from
        // onStartTimeClicked and onEndTimeClicked.
        if (startOrEnd == 0) {
            this.startTime = d.getTime();
            this.startTimeButton.setText(this.context.getString(R.string.turn_off_start_time, dateFormat.format(this.startTime), timeFormat.format(this.startTime)));
        } else if (startOrEnd == 1) {
            this.endTime = d.getTime();
            this.endTimeButton.setText(this.context.getString(R.string.turn_off_end_time, dateFormat.format(this.endTime), timeFormat.format(this.endTime)));
        }
        this.placeholderMode = false;
        dialog.dismiss();
    }

    private void onCancelClicked(View view) {
        this.dismiss();
    }

    private void onAllDayClicked(View view) {
        // Opens on the current choice, or on the dialog's creation day when there is none yet
        // (placeholder mode).
        if (this.allDayDate == null) {
            this.showDatePicker(this.today);
        } else {
            this.showDatePicker(this.allDayDate);
        }

    }

    private void onConfirmAllDay(View view) {
        if (!this.placeholderMode && this.allDayDate != null) {
            // Compares against midnight of today, so today itself is allowed. If today is 3:40PM,
            // any day from today's 12:00AM on passes, and yesterday fails.
            if (this.allDayDate.getTime() >= this.startOfDay(this.today).getTime()) {
                this.submitShutOff(0);
            } else {
                showMessage(
                        this.context.getString(R.string.error),
                        this.context.getString(R.string.closing_date_cannot_be_before_today));

            }
        } else {
            showMessage(
                    this.context.getString(R.string.oops),
                    this.context.getString(R.string.please_select_a_date));
        }
    }

    private void onStartTimeClicked(View view) {
        // Defaults to today's date and time when no start has been picked.
        if (this.startTime == null) {
            this.showDateTimePicker(this.today, 0);
        } else {
            this.showDateTimePicker(this.startTime, 0);
        }

    }

    private void onEndTimeClicked(View view) {
        if (this.endTime == null) {
            this.showDateTimePicker(this.today, 1);
        } else {
            this.showDateTimePicker(this.endTime, 1);
        }

    }

    private void onConfirmRange(View view) {
        if (!this.placeholderMode && this.endTime != null && this.startTime != null) {
            // The end must be strictly after the start. Equal times are rejected, and because
            // seconds are cleared, two picks of the same minute count as equal.
            if (this.endTime.getTime() > this.startTime.getTime()) {
                this.submitShutOff(1);
            } else {
                showMessage(
                        this.context.getString(R.string.error),
                        this.context.getString(R.string.end_time_cannot_be_set_before_start_time));
            }
        } else {
            showMessage(
                    this.context.getString(R.string.oops),
                    this.context.getString(R.string.please_select_a_start_and_end_date));
        }
    }

    private void onConfirmQuick(View view) {
        // Position 0 is the spinner's prompt entry. The offset check also guards against an offset
        // that onItemSelected has never set.
        if (this.quickTimeSpinner.getSelectedItemPosition() > 0 && this.quickOffsetMillis != 0) {
            this.submitShutOff(2);
        } else {
            showMessage(
                    this.context.getString(R.string.oops), "Please select a time from the dropdown above.");
        }
    }

    private void postConfirmed(String url, String params, DialogInterface confirmDialog, int which) {
        // Sends the confirmed add or delete. The outcome comes back asynchronously through
        // postReceiver, not here.
        RequestSender.postRequest(this.context, url, params);
        confirmDialog.cancel();
    }

    private static void cancelConfirm(DialogInterface confirmDialog, int which) {
        confirmDialog.cancel();
    }

    private static void dismissMessage(DialogInterface messageDialog, int which) {
        messageDialog.cancel();
    }

    /**
     * setHour/setMinute exist from API 23 (M); older devices need the deprecated setters.
     */
    private void initTimePicker(Calendar c, TimePicker timePicker) {
        // getCurrentHour and getCurrentMinute also return Integer, so the deprecated and the new
        // getters and setters both work in the 24-hour range of HOUR_OF_DAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        } else {
            timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(c.get(Calendar.MINUTE));
        }

    }

    /**
     * Writes only hour and minute into c. The caller clears seconds and milliseconds afterwards.
     */
    private void readTimePicker(Calendar c, TimePicker timePicker) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        } else {
            c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            c.set(Calendar.MINUTE, timePicker.getMinute());
        }
    }

    private void showConfirmDialog(String title, String message, String url, String params) {
        // Replacing rather than stacking dialogs means a second confirm never leaves an older OK
        // button able to post a stale request.
        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }

        this.confirmDialog = (new AlertDialog.Builder(this.getContext())).create();
        this.confirmDialog.setTitle(title);
        this.confirmDialog.setMessage(message);
        this.confirmDialog.setCancelable(true);

        // The url and params are captured per dialog, so OK posts exactly what this message
        // described.
        this.confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                this.context.getString(R.string.ok),
                (dialog, which) -> ShutOffDialog.this.postConfirmed(url, params, dialog, which));

        this.confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                this.context.getString(R.string.cancel),
                ShutOffDialog::cancelConfirm);

        this.confirmDialog.show();
    }

    private void showMessage(String title, String message) {
        // A new message, such as a broadcast result arriving during an error, replaces the one on
        // screen.
        if (this.messageDialog != null) {
            this.messageDialog.dismiss();
            this.messageDialog = null;
        }

        this.messageDialog = (new AlertDialog.Builder(this.context)).create();
        this.messageDialog.setTitle(title);
        this.messageDialog.setMessage(message);
        this.messageDialog.setCancelable(true);

        this.messageDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                this.context.getString(R.string.ok),
                ShutOffDialog::dismissMessage);

        this.messageDialog.show();
    }

    /**
     * type 0 is the store list and 1 the delivery list, as dispatched by postReceiver. A null or
     * empty result leaves the list and its loading text untouched.
     */
    private void populateShutOffs(String result, int type) {
        if (result != null && !result.equals("")) {
            ArrayList<ShutOffTime> shutoffTimes = new ArrayList<>();

            try {
                JSONObject json = new JSONObject(result);
                // A missing or null ShutOffTimes key gives an empty list, which shows the "none
                // found" text below. Missing Id, StartTime or StopTime fields become 0 or "".
                if (!json.isNull("ShutOffTimes")) {
                    JSONArray shutoffArray = json.getJSONArray("ShutOffTimes");
                    int num = shutoffArray.length();

                    for (int i = 0; i < num; ++i) {
                        JSONObject shutoffJson = shutoffArray.getJSONObject(i);
                        ShutOffTime shutOff = new ShutOffTime();
                        shutOff.id = shutoffJson.isNull("Id") ? 0 : shutoffJson.getInt("Id");
                        shutOff.startTime = shutoffJson.isNull("StartTime") ? "" : shutoffJson.getString("StartTime");
                        shutOff.stopTime = shutoffJson.isNull("StopTime") ? "" : shutoffJson.getString("StopTime");
                        shutoffTimes.add(shutOff);
                    }
                }
            } catch (Exception ex) {
                // A parse error is reported to Sentry and does not stop the method. Entries read
                // before the failure are still shown, and the rows below are rebuilt from them.
                Sentry.captureException(ex);
            }

            LinearLayout storeShutoffLayout = findViewById(R.id.store_close_times_layout);
            LinearLayout deliveryShutoffLayout = findViewById(R.id.delivery_close_times_layout);
            // Only the list being refreshed is cleared, so the store and delivery replies can
            // arrive in either order without wiping each other.
            if (type == 0) {
                storeShutoffLayout.removeAllViews();
            } else {
                deliveryShutoffLayout.removeAllViews();
            }

            if (shutoffTimes.size() > 0) {
                for (ShutOffTime shutoffTime : shutoffTimes) {
                    LinearLayout hLayout = new LinearLayout(this.getContext());
                    hLayout.setOrientation(LinearLayout.HORIZONTAL);
                    float density = this.getContext().getResources().getDisplayMetrics().density;
                    // Padding is in pixels, so 5 dp is scaled by density; at density 2.0 that is
                    // 10 px.
                    hLayout.setPadding((int) (5 * density), 0, 0, 0);

                    Date startDate = shutoffTime.getStartDate();
                    Date stopDate = shutoffTime.getStopDate();

                    // For example, a start at 12:00AM with a stop at 11:59PM of the same day shows
                    // "date all day". A stop at 11:58PM shows as a range.
                    String label;
                    // Matches the stop submitShutOff sends for an all-day shut-off: one calendar
                    // day less a minute after the start, i.e. 12:00AM to 11:59PM, also on a day
                    // the clock changes. Any other span is shown as a range.
                    if (stopDate.getTime() == this.allDayStop(startDate).getTime()) {
                        label = this.dateFormat.format(startDate) + " "
                                + this.context.getString(R.string.all_day);
                    } else {
                        label = this.dateFormat.format(startDate) + " " + this.timeFormat.format(startDate)
                                + " " + this.context.getString(R.string.to) + " "
                                + this.dateFormat.format(stopDate) + " " + this.timeFormat.format(stopDate);
                    }

                    Button deleteBtn = new Button(this.getContext());
                    deleteBtn.setText(this.context.getString(R.string.fa_trash));
                    FontHelper.applyTypeface(deleteBtn, FontHelper.loadTypeface(this.context, "fonts/fontawesome-webfont.ttf"));

                    // The button is added first because addView gives it layout params; before
                    // that getLayoutParams would have none to resize. The button is then set to 40
                    // dp square.
                    hLayout.addView(deleteBtn);
                    deleteBtn.getLayoutParams().width = (int) (40.0F * density);
                    deleteBtn.getLayoutParams().height = (int) (40.0F * density);

                    // label is assigned in two branches, so it is copied into an effectively final
                    // local for the lambda.
                    String finalLabel = label;
                    deleteBtn.setOnClickListener(v -> ShutOffDialog.this.confirmDelete(type, finalLabel, shutoffTime, v));

                    TextView shutoffTextView = new TextView(this.getContext());
                    shutoffTextView.setTextColor(Color.DKGRAY);
                    shutoffTextView.setTypeface(null, Typeface.BOLD);
                    shutoffTextView.setText(label);
                    hLayout.addView(shutoffTextView);

                    if (type == 0) {
                        storeShutoffLayout.addView(hLayout);
                    } else if (type == 1) {
                        deliveryShutoffLayout.addView(hLayout);
                    }
                }

                // Hides the loading or "none found" text once at least one row exists.
                if (type == 0) {
                    TextView storeTitle = findViewById(R.id.store_close_loading);
                    storeTitle.setVisibility(View.GONE);
                } else if (type == 1) {
                    TextView deliveryTitle = findViewById(R.id.delivery_close_loading);
                    deliveryTitle.setVisibility(View.GONE);
                }
            } else {
                if (type == 0) {
                    TextView storeTitle = findViewById(R.id.store_close_loading);
                    storeTitle.setVisibility(View.VISIBLE);
                    storeTitle.setText(this.context.getString(R.string.no_store_close_times_found));
                } else if (type == 1) {
                    TextView deliveryTitle = findViewById(R.id.delivery_close_loading);
                    deliveryTitle.setText(this.context.getString(R.string.no_delivery_close_times_found));
                    // The delivery "none found" text is shown only when store info says delivery
                    // orders are accepted, matching the hiding done in onCreate.
                    if (AppPreferences.getStoreInfo() != null && AppPreferences.getStoreInfo().acceptsDeliveryOrders) {
                        deliveryTitle.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void requestShutOffs() {
        // Both lists are requested together. Each reply is told apart by its URI in postReceiver.
        RequestSender.postRequest(this.context, "/App/GetShutOffs", "");
        RequestSender.postRequest(this.context, "/App/GetDeliveryShutOffs", "");
    }

    /**
     * minDate is only the preselected day; no lower bound is put on the picker.
     */
    private void showDatePicker(Date minDate) {
        Calendar minDateCal = Calendar.getInstance();
        minDateCal.setTime(minDate);

        Dialog dateDialog = new Dialog(this.context);
        dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dateDialog.setContentView(R.layout.date_picker);

        final DatePicker datePicker = dateDialog.findViewById(R.id.pickDate);
        // The month from Calendar is zero-based, which is what DatePicker.init expects. No change
        // listener is attached, so the value is read only on OK.
        datePicker.init(minDateCal.get(Calendar.YEAR), minDateCal.get(Calendar.MONTH), minDateCal.get(Calendar.DAY_OF_MONTH), null);

        Button okButton = dateDialog.findViewById(R.id.okBTN);
        // OK stores the day through onDatePicked and Cancel only closes the picker. Either way the
        // main dialog stays open.
        okButton.setOnClickListener(v -> ShutOffDialog.this.onDatePicked(datePicker, dateDialog, v));

        Button cancelButton = dateDialog.findViewById(R.id.cancelBTN);
        cancelButton.setOnClickListener(v -> ShutOffDialog.closeDatePicker(dateDialog, v));

        dateDialog.show();
    }

    /**
     * Same layout pattern as showDatePicker plus a TimePicker. minDate is only the preset value,
     * and startOrEnd decides which field OK fills.
     */
    private void showDateTimePicker(Date minDate, int startOrEnd) {
        Calendar minDateCal = Calendar.getInstance();
        minDateCal.setTime(minDate);

        Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.date_and_time_picker);

        final DatePicker datePicker = dialog.findViewById(R.id.pickDate);
        datePicker.init(minDateCal.get(Calendar.YEAR), minDateCal.get(Calendar.MONTH), minDateCal.get(Calendar.DAY_OF_MONTH), null);

        TimePicker timePicker = dialog.findViewById(R.id.pickTime);
        this.initTimePicker(minDateCal, timePicker);

        Button okButton = dialog.findViewById(R.id.okBTN);
        okButton.setOnClickListener(v -> ShutOffDialog.this.onDateTimePicked(
                datePicker, timePicker, startOrEnd, dialog, v));

        Button cancelButton = dialog.findViewById(R.id.cancelBTN);
        cancelButton.setOnClickListener(v -> ShutOffDialog.closeDateTimePicker(dialog, v));

        dialog.show();
    }

    /**
     * Used for the all-day value and the "not before today" check. Midnight in the device's
     * default time zone is the reference for both.
     */
    private Date startOfDay(Date date) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        return startCal.getTime();
    }

    /**
     * The next midnight less a minute: 11:59PM of the day that starts at start, also on a day the
     * clock changes. submitShutOff sends it and populateShutOffs reads it as all day.
     */
    private Date allDayStop(Date start) {
        Calendar stopCal = Calendar.getInstance();
        stopCal.setTime(start);
        stopCal.add(Calendar.DATE, 1);
        stopCal.add(Calendar.MINUTE, -1);
        return stopCal.getTime();
    }

    // 0 = allDay, 1 = range, 2 = quick
    private void submitShutOff(int shutoffType) {
        // By default the shut-off covers the whole store. The delivery_only checkbox switches both
        // the wording in the confirm text and the endpoint.
        String storeType = this.context.getString(R.string.store);
        String url = "/App/AddShutOff";

        if (((CheckBox) this.findViewById(R.id.delivery_only)).isChecked()) {
            storeType = this.context.getString(R.string.delivery);
            url = "/App/AddDeliveryShutOff";
        }

        String confirmMessage;
        if (shutoffType == 0) { // All day
            try {
                // URLEncoder turns the format's characters into query-safe ones: "12:00AM" becomes
                // "12%3A00AM", the space becomes "+" and "/" becomes "%2F".
                String startParam = URLEncoder.encode(this.dateTimeFormat.format(this.allDayDate), "UTF-8");
                // Stop is 11:59PM on the same day. populateShutOffs recognizes this stop as all day.
                Date stopDate = this.allDayStop(this.allDayDate);
                String stopParam = URLEncoder.encode(this.dateTimeFormat.format(stopDate), "UTF-8");

                confirmMessage = this.context.getString(R.string.confirm_turn_off_all_day,
                        storeType, this.dateFormat.format(this.allDayDate));

                String params = "?startTime=" + startParam + "&stopTime=" + stopParam;
                this.showConfirmDialog(this.context.getString(R.string.confirm), confirmMessage, url, params);
            } catch (UnsupportedEncodingException ex) {
                Sentry.captureException(ex);
            }
        } else if (shutoffType == 1) { // Range
            try {
                // Both values are whole minutes from the pickers, or the defaults set in onCreate
                // when nothing was picked.
                String startParam = URLEncoder.encode(this.dateTimeFormat.format(this.startTime), "UTF-8");
                String stopParam = URLEncoder.encode(this.dateTimeFormat.format(this.endTime), "UTF-8");

                confirmMessage = this.context.getString(R.string.confirm_turn_off_with_range,
                        storeType,
                        this.dateFormat.format(this.startTime),
                        this.timeFormat.format(this.startTime),
                        this.dateFormat.format(this.endTime),
                        this.timeFormat.format(this.endTime));

                String params = "?startTime=" + startParam + "&stopTime=" + stopParam;
                this.showConfirmDialog(this.context.getString(R.string.confirm), confirmMessage, url, params);
            } catch (UnsupportedEncodingException ex) {
                Sentry.captureException(ex);
            }
        } else if (shutoffType == 2) { // Quick
            try {
                // The start is the moment onCreate ran, not the click. The stop is that moment
                // plus the offset, so a 30-minute choice made at 3:40PM ends at 4:10PM.
                String startParam = URLEncoder.encode(this.dateTimeFormat.format(this.today), "UTF-8");
                Calendar stopCal = Calendar.getInstance();
                stopCal.setTimeInMillis(this.today.getTime() + this.quickOffsetMillis);
                Date stopDate = stopCal.getTime();
                String stopParam = URLEncoder.encode(this.dateTimeFormat.format(stopDate), "UTF-8");

                String quickMessage = this.context.getString(R.string.confirm_turn_off_with_range,
                        storeType,
                        this.dateFormat.format(this.today),
                        this.timeFormat.format(this.today),
                        this.dateFormat.format(stopDate),
                        this.timeFormat.format(stopDate));

                String params = "?startTime=" + startParam + "&stopTime=" + stopParam;
                this.showConfirmDialog(this.context.getString(R.string.confirm), quickMessage, url, params);
            } catch (UnsupportedEncodingException ex) {
                Sentry.captureException(ex);
            }
        }
    }

    /**
     * Calendar.getInstance starts at the current time, so the result has the picked day with the
     * present hour, minute and second. Each caller overwrites or clears those fields.
     */
    private static Calendar readDate(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        Calendar dateCal = Calendar.getInstance();
        dateCal.set(year, month, day);
        return dateCal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.set_shutdown_times);

        TabHost tabs = findViewById(R.id.main_tab_host_shutoff);
        // setup() is required before adding tabs to a TabHost that is not hosted by a TabActivity.
        tabs.setup();

        TabHost.TabSpec spec0 = tabs.newTabSpec("quickoff");
        spec0.setContent(R.id.Quick_Turn_Off);
        spec0.setIndicator(this.context.getString(R.string.quick_hour));
        tabs.addTab(spec0);

        TabHost.TabSpec spec1 = tabs.newTabSpec("allday");
        spec1.setContent(R.id.Turn_Off_All_Day);
        spec1.setIndicator(this.context.getString(R.string.single_day));
        tabs.addTab(spec1);

        TabHost.TabSpec spec2 = tabs.newTabSpec("rangeday");
        spec2.setContent(R.id.Turn_Off_Range);
        spec2.setIndicator(this.context.getString(R.string.day_time_range));
        tabs.addTab(spec2);

        Button cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // One timestamp feeds every default and check in the dialog, so all of them agree on
        // "now".
        this.today = new Date(System.currentTimeMillis());

        String allDayString;
        if (this.placeholderMode) {
            allDayString = this.context.getString(R.string.select_date);
        } else {
            // Without placeholder mode the all-day tab starts on today, which passes the confirm
            // check as is.
            this.allDayDate = this.startOfDay(this.today);
            allDayString = this.dateFormat.format(this.allDayDate);
        }

        this.allDayButton = findViewById(R.id.All_day_time);
        this.allDayButton.setText(allDayString);
        this.allDayButton.setOnClickListener(this::onAllDayClicked);

        Button turnOffAllDay = findViewById(R.id.turn_off_all_day);
        turnOffAllDay.setOnClickListener(this::onConfirmAllDay);

        String startTimeString;
        if (this.placeholderMode) {
            startTimeString = this.context.getString(R.string.start_select_date);
        } else {
            this.startTime = this.today;
            startTimeString = this.context.getString(R.string.turn_off_start_time,
                    this.dateFormat.format(this.startTime),
                    this.timeFormat.format(this.startTime));
        }

        this.startTimeButton = findViewById(R.id.rang_start_time);
        this.startTimeButton.setText(startTimeString);
        this.startTimeButton.setOnClickListener(this::onStartTimeClicked);

        String endDateString;
        if (this.placeholderMode) {
            endDateString = this.context.getString(R.string.end_select_date);
        } else {
            // Default range is one hour starting now, which satisfies the end-after-start check
            // without any pick.
            this.endTime = new Date(this.startTime.getTime() + TimeUnit.HOURS.toMillis(1));
            endDateString = this.context.getString(R.string.turn_off_end_time,
                    this.dateFormat.format(this.endTime),
                    this.timeFormat.format(this.endTime));
        }

        this.endTimeButton = findViewById(R.id.range_end_time);
        this.endTimeButton.setText(endDateString);
        this.endTimeButton.setOnClickListener(this::onEndTimeClicked);

        Button turnOffRange = findViewById(R.id.turn_off_range);
        turnOffRange.setOnClickListener(this::onConfirmRange);

        TextView deliveryCloseTextView = findViewById(R.id.delivery_close_title);
        TextView deliveryCloseTV = findViewById(R.id.delivery_close_loading);

        // Both list loads are sent on creation. Their rows appear when the broadcasts arrive.
        this.requestShutOffs();
        // If the store doesn't have delivery enabled, hide the things related to it
        if (AppPreferences.getStoreInfo() != null && !AppPreferences.getStoreInfo().acceptsDeliveryOrders) {
            deliveryCloseTV.setVisibility(View.GONE);
            deliveryCloseTextView.setVisibility(View.GONE);
            this.findViewById(R.id.delivery_only).setVisibility(View.GONE);
            this.findViewById(R.id.delivery_close_times_layout).setVisibility(View.GONE);
        }

        // Quick Minute Setup
        this.quickTimeSpinner = findViewById(R.id.quick_time_spinner);
        this.quickTimeSpinner.setOnItemSelectedListener(this);

        // The spinner entries come from the quick_times array resource, and their positions must
        // line up with the offsets in onItemSelected.
        ArrayAdapter<CharSequence> quickTimeAdapter = ArrayAdapter.createFromResource(this.context,
                R.array.quick_times, android.R.layout.simple_spinner_item);
        quickTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.quickTimeSpinner.setAdapter(quickTimeAdapter);

        Button turnOffQuick = findViewById(R.id.turn_off_quick);
        turnOffQuick.setOnClickListener(this::onConfirmQuick);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Positions 1 to 3 are quarter hours, 15 to 45 minutes. From 4 on, each step adds an hour:
        // position 4 is 3,600,000 ms (1 hour) and position 5 is 2 hours.
        if (position == 0) {
            this.quickOffsetMillis = 0;
        } else if (position == 1) {
            this.quickOffsetMillis = (int) Math.round(3600000 * 0.25D); // 15 minutes
        } else if (position == 2) {
            this.quickOffsetMillis = (int) Math.round(3600000 * 0.5D); // 30 minutes
        } else if (position == 3) {
            this.quickOffsetMillis = (int) Math.round(3600000 * 0.75D); // 45 minutes
        } else {
            this.quickOffsetMillis = Math.round((position - 3) * 3600000);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    /**
     * Handles replies to every posted request, not only this dialog's. Only the shut-off URIs are
     * acted on.
     */
    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED")) {
                // A missing status defaults to 0, which is neither 200 nor 403, so it takes the
                // error branch.
                int status = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
                String result = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
                String postUri = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");

                if (status == 200 && result != null && !result.equals("")) {
                    boolean processResponse = true;
                    RequestRules.RequestRule rule = RequestRules.getRule(postUri);
                    // For URIs whose rule allows offline use, the body's own success flag decides
                    // whether to act. Other URIs are processed on any 200 with a body.
                    if (Objects.requireNonNull(rule).offlineAllowed) {
                        processResponse = AppUtils.parseSuccess(result);
                    }

                    if (processResponse && postUri != null) {
                        switch (postUri) {
                            case "/App/GetShutOffs":
                                populateShutOffs(result, 0);
                                break;
                            case "/App/GetDeliveryShutOffs":
                                populateShutOffs(result, 1);
                                break;
                            case "/App/AddShutOff":
                            case "/App/AddDeliveryShutOff":
                                showMessage(ShutOffDialog.this.context.getString(R.string.complete), ShutOffDialog.this.context.getString(R.string.shutoff_added_successfully));
                                // After a change, both lists are reloaded and the location details
                                // are requested again.
                                requestShutOffs();
                                RequestSender.postRequest(ShutOffDialog.this.context, "/App/LocationDetails", "");
                                break;
                            case "/App/DeleteShutOff":
                            case "/App/DeleteDeliveryShutOff":
                                showMessage(ShutOffDialog.this.context.getString(R.string.complete), ShutOffDialog.this.context.getString(R.string.shutoff_removed_successfully));
                                requestShutOffs();
                                RequestSender.postRequest(ShutOffDialog.this.context, "/App/LocationDetails", "");
                                break;
                        }
                    }
                } else if (status == 403) {
                    showMessage(ShutOffDialog.this.context.getString(R.string.error), ShutOffDialog.this.context.getString(R.string.you_need_to_log_in_your_device));
                } else {
                    // This branch also covers a 200 with an empty body. Error text is shown only
                    // for the shut-off URIs, so failures of other screens' requests stay silent
                    // here.
                    if (postUri != null) {
                        switch (postUri) {
                            case "/App/GetShutOffs":
                            case "/App/GetDeliveryShutOffs":
                            case "/App/AddShutOff":
                            case "/App/AddDeliveryShutOff":
                            case "/App/DeleteShutOff":
                            case "/App/DeleteDeliveryShutOff":
                                showMessage(ShutOffDialog.this.context.getString(R.string.error), ShutOffDialog.this.context.getString(R.string.something_went_wrong) + " " + HttpStatusMessages.getMessage(status) + " (" + status + ")");
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The filter matches the action that postReceiver itself checks.
        IntentFilter postFilter = new IntentFilter("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the flagged form is used, and RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts sent by this app.
            getContext().registerReceiver(this.postReceiver, postFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(this.postReceiver, postFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.postReceiver != null) {
            // Pairs with the registration in onStart, so replies after the dialog stops are not
            // handled.
            getContext().unregisterReceiver(this.postReceiver);
        }
        // Requests the banner message as the dialog leaves the screen. Its reply is no longer
        // received here.
        RequestSender.postRequest(this.context, "/App/GetBannerMessage", "");
    }
}
