package printing;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.albetix.albetixConsole.R;

import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import app.settings.AppPreferences;
import receiptprinter.ReceiptEncoder;

/**
 * The Bluetooth receipt printer: the first bonded device of a class that OptionsDialog lists as a
 * printer, reached through one RFCOMM socket that stays open between receipts.
 */
public abstract class PrinterPrefs {

    // Serial Port Profile, the service Bluetooth receipt printers offer.
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothSocket socket = null;
    /**
     * Both stay null until the first connect, so their readers return the default they are given.
     */
    private static volatile Boolean printerConnected = null;
    private static volatile Boolean printerAdded = null;

    @SuppressLint("MissingPermission")
    private static BluetoothDevice findPrinter() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.getBondedDevices() != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                if (deviceClass != null && (deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)) {
                    return device;
                }
            }
        }
        return null;
    }

    private static void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // the socket is dropped either way
        }
        socket = null;
        printerConnected = false;
    }

    /**
     * Opens the socket to the bonded printer unless it is open already. Returns whether it is open.
     */
    @SuppressLint("MissingPermission")
    public static synchronized boolean connect() {
        if (socket != null && socket.isConnected()) {
            return true;
        }
        if (socket != null) {
            closeSocket();
        }
        BluetoothDevice device = findPrinter();
        printerAdded = device != null;
        printerConnected = false;
        if (device != null) {
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
                printerConnected = true;
            } catch (IOException e) {
                Sentry.captureException(e);
                if (socket != null) {
                    closeSocket();
                }
            }
        }
        return printerConnected;
    }

    /**
     * Returns "" once the receipt is written, else the error text to show.
     */
    public static synchronized String send(Context context, String receipt) {
        if (!connect()) {
            return context.getString(R.string.printer_not_connected);
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(encode(context, receipt));
            out.flush();
            return "";
        } catch (IOException e) {
            Sentry.captureException(e);
            closeSocket();
            return context.getString(R.string.printer_problem_reconnect);
        }
    }

    /**
     * ESC/POS bytes of the receipt. A bold or double type of 0 styles all text; any other type
     * styles only the "*** title ***" markers.
     */
    static byte[] encode(Context context, String receipt) throws IOException {
        boolean boldAll = AppPreferences.getBoldReceiptText(context) && AppPreferences.getBoldReceiptTextType(context) == 0;
        boolean boldTitles = AppPreferences.getBoldReceiptText(context) && !boldAll;
        boolean doubleAll = AppPreferences.getDoubleReceiptTextSizeNew(context) && AppPreferences.getDoubleReceiptTextSizeType(context) == 0;
        boolean doubleTitles = AppPreferences.getDoubleReceiptTextSizeNew(context) && !doubleAll;

        String text = ReceiptEncoder.replaceHtmlTags(receipt);
        if (boldTitles && doubleTitles) {
            text = ReceiptEncoder.boldDoubleStars(text);
        } else if (boldTitles) {
            text = ReceiptEncoder.boldStars(text);
        } else if (doubleTitles) {
            text = ReceiptEncoder.doubleStars(text);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ReceiptEncoder.INIT_PRINTER);
        if (AppPreferences.isCharEncodingSet(context)) {
            out.write(ReceiptEncoder.CHINESE_MODE);
        }
        if (boldAll) {
            out.write(ReceiptEncoder.BOLD_ON);
        }
        if (doubleAll) {
            out.write(ReceiptEncoder.DOUBLE_ON);
        }
        out.write(text.getBytes(AppPreferences.getCharEncodingName(context)));
        if (AppPreferences.getAddReceiptPadding(context)) {
            for (int i = 0; i < AppPreferences.getAddReceiptPaddingAmount(context); i++) {
                out.write(ReceiptEncoder.LINE_FEED);
            }
        }
        if (AppPreferences.getPrinterCutReceipt(context)) {
            out.write(ReceiptEncoder.CUT_PAPER);
        }
        return out.toByteArray();
    }

    public static boolean isPrinterConnected(boolean defaultValue) {
        return printerConnected == null ? defaultValue : printerConnected;
    }

    public static void setPrinterAdded(boolean added) {
        printerAdded = added;
    }

    public static boolean shouldShowPrintButton(Boolean defaultValue) {
        return printerAdded == null ? defaultValue : printerAdded;
    }
}
