package app.menu;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker fragment class which sets the date when a user is viewing browsed orders.
 */
public class OrderDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        // The picker opens on today's date.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Broadcast an intent with the entered date
        Intent setTimeIntent = new Intent();
        setTimeIntent.setAction("com.albetix.albetixConsole.BROADCAST_SET_ORDER_TIME");
        // DatePicker months start at 0, hence the +1. Month 0 and day 5 give "1/5/" followed by
        // the year.
        String enteredDate = (month+1)+"/"+day+"/"+year;
        setTimeIntent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_DATE", enteredDate);
        // The broadcast carries only an action, so any receiver registered for that action gets
        // it.
        view.getContext().sendBroadcast(setTimeIntent);
    }
}
