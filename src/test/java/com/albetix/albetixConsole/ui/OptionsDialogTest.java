/*
 * A single Robolectric test that shows OptionsDialog in a plain activity, with one bonded
 * imaging-class device named "Pos Printer". The paired list must show that device as the printer
 * title asserted below. The row's test button must raise the sending toast and broadcast a
 * print-receipt intent carrying the renderer's test receipt JSON. The add-network-printer button
 * must start NetworkPrinters.
 */
package com.albetix.albetixConsole.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.printer.NetworkPrinters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import app.core.DeviceUtils;
import receiptprinter.ReceiptRenderer;

@RunWith(RobolectricTestRunner.class)
public class OptionsDialogTest {

    @Test
    public void bondedPrinterRowSendsTheTestReceiptAndNetworkPrintersOpens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BLUETOOTH_CONNECT is granted so the device's name and bonded state can be read on
        // versions that require it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Pos Printer");
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // The adapter is set up only after the bonded devices are configured, and before the
        // dialog is built, so the dialog lists the printer.
        DeviceUtils.initBluetoothAdapter(activity);

        OptionsDialog dialog = new OptionsDialog(activity);
        dialog.show();
        ListView paired = dialog.findViewById(R.id.listViewPaired);
        View row = paired.getAdapter().getView(0, null, paired);
        // The shown title differs from the device name set above, and the test asserts the shown
        // form.
        assertEquals("Albetix Printer (1234)", ((TextView) row.findViewById(R.id.DeviceTitle)).getText().toString());

        row.findViewById(R.id.TestPrinter).performClick();
        assertEquals(activity.getString(R.string.sending_test_print), ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The broadcast sent by the click is the last one recorded.
        Intent print = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.albetix.albetixConsole.BROADCAST_PRINT_RECEIPT", print.getAction());
        // The extra must hold exactly the renderer's test receipt JSON.
        assertEquals(ReceiptRenderer.getTestReceiptJson(), print.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT"));

        dialog.findViewById(R.id.add_network_printer_btn).performClick();
        assertEquals(NetworkPrinters.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
