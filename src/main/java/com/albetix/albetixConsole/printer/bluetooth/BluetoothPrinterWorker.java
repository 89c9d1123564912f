package com.albetix.albetixConsole.printer.bluetooth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.DeviceUtils;
import app.settings.AppPreferences;

import com.albetix.albetixConsole.printer.settings.PrinterSettingDatabase;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.List;

import receiptprinter.OrderValidator;
import receiptprinter.PrinterSearcher;
import receiptprinter.PrinterSearcherFactory;

import printing.PrinterPrefs;

import printerdb.Printer2;

/**
 * Prints one receipt to the printers saved in settings and, when enabled, to the Bluetooth
 * printer.
 */
public class BluetoothPrinterWorker extends Worker {
    public BluetoothPrinterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Get the input data
        Data inputData = getInputData();
        String orderData    = inputData.getString("printData");
        int orderId         = inputData.getInt("orderId", 0);
        boolean testReceipt = inputData.getBoolean("TestReceipt", false);

        Data outputData    = null;
        Context context    = getApplicationContext();
        String printerData = null;
        String error       = null;

        // Test receipts skip the saved printers, which leaves sendToBluetooth to render orderData
        // itself.
        if (!testReceipt) {
            printerData = dispatchToPrinters(context, orderData);
        }

        if (AppPreferences.isBluetoothPrinterAvailable(context) && orderData != null) {
            error = sendToBluetooth(context, printerData, orderData);
        } else if (printerData != null) {
            // Without Bluetooth the saved printers that printed make the job a success.
            error = "";
        }

        // Only an empty string counts as success. Null means no printer got the data or no data
        // came in.
        if (error == null || !error.isEmpty()) {
            if (error == null) error = "No data passed";
            outputData = new Data.Builder()
                    .putString("error", error)
                    .build();
        } else if (orderId != 0) {
            // orderId defaults to 0 when the key is missing, and 0 skips validation.
            OrderValidator.markPrinted(orderId);
        }

        // Return the result
        return (outputData == null) ? Result.success() : Result.failure(outputData);
    }

    /**
     * Resolves the text to print from the passed print data
     * @param data The print data
     * @return The text to print
     */
    public String processData(String data) throws IOException {
        return DeviceUtils.readTextOrDefault(data, data);
    }

    /**
     * Dispatches the receipt data to Settings-stored printers
     * @param context The application context
     * @param orderData The receipt data
     * @return The processed receipt content, or null if none was generated
     */
    String dispatchToPrinters(Context context, String orderData) {
        String printData = null;
        try {
            PrinterSettingDatabase database = PrinterSettingDatabase.getInstance(context);
            List<Printer2> printers = database.getPrinterSettingDao().getAllList();

            // The data is processed again for each printer. A printer that throws is reported and
            // the remaining printers still print.
            for (Printer2 printer : printers) {
                try {
                    PrinterSearcher searcher = PrinterSearcherFactory.createPrinter(printer.getBrand(), context);

                    if (searcher != null && orderData != null) {
                        printData = processData(orderData);
                        searcher.print(printer, printData);
                    }
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return printData;
    }

    /**
     * Sends print data to a Bluetooth printer
     * @param context Application context
     * @param printData Processed receipt text
     * @param orderData Original receipt data
     * @return Error message, or an empty string if everything went smoothly
     */
    String sendToBluetooth(Context context, String printData, String orderData) {
        String errorString;
        try {
            String toPrint = printData == null ? processData(orderData) : printData;
            errorString = PrinterPrefs.send(context, toPrint);
        } catch (IOException e) {
            // getMessage may return null, which doWork then reports as "No data passed".
            errorString = e.getMessage();
            Sentry.captureException(e);
        } finally {
            // This runs on success and on failure, so orderData cannot be read afterwards.
            // dispatchToPrinters must therefore run before this call.
            DeviceUtils.deletePath(orderData);
        }

        return errorString;
    }
}
