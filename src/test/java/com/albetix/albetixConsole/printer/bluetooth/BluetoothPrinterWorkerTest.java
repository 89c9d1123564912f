package com.albetix.albetixConsole.printer.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.printer.settings.PrinterSettingDatabase;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.printer.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.settings.AppPreferences;
import printerdb.Printer2;
import receiptprinter.OrderValidator;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterWorkerTest {

    private ListenableWorker.Result print(Application app, String receipt, int orderId) throws Exception {
        Data input = new Data.Builder().putString("printData", receipt).putInt("orderId", orderId).build();
        BluetoothPrinterWorker worker = new BluetoothPrinterWorker(app, new WorkerParameters(UUID.randomUUID(), input,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null));
        // WorkManager runs a worker off the main thread, and Room refuses the main thread.
        return Executors.newSingleThreadExecutor().submit(worker::doWork).get();
    }

    @Test
    public void receiptArrivesEncodedInTheBondedPrinterSocketAndOnlyPrintedOrdersAreMarked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // The shadow hands every caller the device's one socket.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        AppPreferences.setBoldReceiptText(app, false);
        AppPreferences.setDoubleReceiptTextSizeNew(app, true);
        AppPreferences.setDoubleReceiptTextSizeType(app, 1);
        AppPreferences.setAddReceiptPadding(app, true);
        AppPreferences.setAddReceiptPaddingAmount(app, 2);
        AppPreferences.setPrinterCutReceipt(app, true);
        String receipt = "<b>Order 42</b><br>*** Fried Rice ***\n1 x $6.95";

        assertEquals(ListenableWorker.Result.success(), print(app, receipt, 42));
        assertFalse(OrderValidator.isNotPrinted(42));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] written = new byte[sink.available()];
        sink.read(written);
        // init, bold tags, double-size title markers, two padding feeds, cut
        String expected = "\u001b@\u001bE\u0001Order 42\u001bE\u0000\n\u001d!\u0001Fried Rice\u001d!\u0000\n1 x $6.95\n\n\u001dVB\u0000";
        assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), written);

        // The printer drops the link: the next receipt fails and its order stays unprinted.
        socket.close();
        ListenableWorker.Result failed = print(app, receipt, 43);
        assertEquals(app.getString(R.string.printer_not_connected), failed.getOutputData().getString("error"));
        assertTrue(OrderValidator.isNotPrinted(43));
    }

    @Test
    public void savedNetworkPrinterAloneMakesTheReceiptPrinted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Discovery.devices.add(new DeviceInfo("TM-T88V", "TCP:00:11:62:00:00:02", "", "00:11:62:00:00:02", ""));
        Printer2 saved = new Printer2();
        saved.setAddress("00:11:62:00:00:02");
        saved.setBrand("Epson");
        saved.setSeries("12");
        saved.setLanguage("0");
        saved.setTarget("TCP:00:11:62:00:00:02");
        // Room keeps its database for the whole process: the saved printer goes again at the end.
        Executors.newSingleThreadExecutor().submit(() -> PrinterSettingDatabase.getInstance(app).getPrinterSettingDao().insert(saved)).get();
        try {
            int sent = Printer.sent.size();

            // No Bluetooth printer is bonded.
            assertEquals(ListenableWorker.Result.success(), print(app, "Order 44", 44));
            assertFalse(OrderValidator.isNotPrinted(44));
            for (int i = 0; i < 500 && Printer.sent.size() == sent; i++) {
                Thread.sleep(10);
            }
            assertEquals(sent + 1, Printer.sent.size());
        } finally {
            Executors.newSingleThreadExecutor().submit(() -> PrinterSettingDatabase.getInstance(app).getPrinterSettingDao().delete(saved)).get();
        }
    }
}
