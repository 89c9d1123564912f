/*
 * Turns a list of paired device names into list rows, each showing the name, a green or red
 * connection dot and a test-print button. Tapping a row asks for confirmation; on yes it
 * broadcasts the row position for removal, and the adapter itself never changes the list. The test
 * button shows a toast and broadcasts the test receipt JSON so it can be printed.
 */
package receiptprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.albetix.albetixConsole.R;

import java.util.ArrayList;

import printing.PrinterPrefs;

/**
 * Custom Adapter for listing previously paired Devices.
 */
public class PairedDeviceAdapter extends ArrayAdapter {

    private final Context context;
    /**
     * This is the same list object handed to the ArrayAdapter. Each entry is read back as a String
     * device name.
     */
    private final ArrayList devices;

    public PairedDeviceAdapter(Context context, int textViewResourceId, ArrayList pairedDevices) {
        super(context, textViewResourceId, pairedDevices);
        this.context = context;
        devices = pairedDevices;
    }

    /**
     * Ask if they want to remove device from the list.
     */
    private void confirmRemove(final String deviceName, final int position, final View v) {
        // Yes broadcasts the removal request for this row; No closes the dialog with no effect.
        new AlertDialog.Builder(this.context)
                .setTitle(context.getString(R.string.remove_device))
                .setMessage(context.getString(R.string.are_you_sure_remove_printer, deviceName))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> broadcastRemoveDevice(position, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> ignoreClick(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Simple no-Operation.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {

    }

    /**
     * Broadcast that the device at this position should be removed from the list.
     */
    private void broadcastRemoveDevice(int position, DialogInterface dialog, int which) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.albetix.albetixConsole.BROADCAST_REMOVE_BT_DEVICE");
        // Receivers get only the row index, so they must resolve it against the same list order
        // this adapter shows.
        intentBroadcast.putExtra("DevicePosition", position);
        context.sendBroadcast(intentBroadcast);
    }

    /**
     * Broadcast a test receipt to be printed.
     */
    private void sendTestPrint(View v) {
        Toast.makeText(context,context.getString(R.string.sending_test_print), Toast.LENGTH_SHORT).show();

        // try to print
        Intent intentPRBroadcast = new Intent();
        intentPRBroadcast.setAction("com.albetix.albetixConsole.BROADCAST_PRINT_RECEIPT");
        // The test receipt travels as JSON text in this extra, the same string ReceiptRenderer
        // supplies.
        intentPRBroadcast.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT", ReceiptRenderer.getTestReceiptJson());
        this.context.sendBroadcast(intentPRBroadcast);
        // Redraws the rows, which reruns the connection check for every status dot.
        notifyDataSetChanged();
    }

    /**
     * for scrollable list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        // Recycled rows are reused as they are; text, dot and listeners are set again below for
        // the new position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated with no parent, so the root layout parameters in the row layout are not
                // applied.
                rowView = inflater.inflate(R.layout.paired_device_list, null);
            }
        } else {
            rowView = convertView;
        }

        // With no inflater service there is no row, and null is returned.
        if (rowView != null) {
            final String deviceName =  (String)devices.get(position);
            ((TextView) rowView.findViewById(R.id.DeviceTitle)).setText(deviceName);
            ImageView statusDot = rowView.findViewById(R.id.ImageDot);

            // The connection check takes no device argument, so every row's dot comes from the
            // same call.
            if (PrinterPrefs.isPrinterConnected(false)) {
                statusDot.setImageResource(R.drawable.dot_green);
            }
            else {
                statusDot.setImageResource(R.drawable.dot_red);
            }

            rowView.setOnClickListener(view -> confirmRemove(deviceName, position, view));

            Button testPrint = rowView.findViewById(R.id.TestPrinter);
            testPrint.setOnClickListener(view -> sendTestPrint(view));

        }
        return rowView;
    }
}
