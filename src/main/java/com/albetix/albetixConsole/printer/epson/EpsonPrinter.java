/*
 * Drives Epson receipt printers through the Epos2 SDK. It finds TCP printers and reports each
 * known model as a Printer2 record, and it prints receipt text by rendering it into bitmaps. print
 * and runTestPrint store the text, and preparePrint builds a fresh Printer from the record's
 * series and language. doPrint then runs on the executor, where it buffers images, feed and cut,
 * and sendToPrinter connects, opens a transaction, checks status and sends. The driver's
 * onPtrReceive ends the transaction and disconnects. Driver failures are wrapped by step through
 * toEpsonException before going to Sentry, and messages for the user go to the callback's
 * onTestPrintMessage.
 */
package com.albetix.albetixConsole.printer.epson;

import static com.albetix.albetixConsole.printer.epson.EpsonPrinterExceptions.ExceptionType.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.printer.epson.EpsonPrinterExceptions.EpsonPrinterException;
import com.albetix.albetixConsole.printer.epson.EpsonPrinterExceptions.ExceptionType;

import app.settings.AppPreferences;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import receiptprinter.PrinterBrand;
import receiptprinter.PrinterSearchCallback;
import receiptprinter.PrinterSearcher;
import receiptprinter.ReceiptRenderer;
import receiptprinter.StatusMessages;

import series.PrinterSeriesLookup;

import printerdb.Printer2;

/**
 * One instance drives one Epos2 Printer at a time. The callback comes from runTestPrint or search,
 * and print keeps whichever callback was set last.
 */
public class EpsonPrinter implements PrinterSearcher, ReceiveListener {
    /**
     * onDiscovery casts this to Activity to reach runOnUiThread, so search needs an Activity
     * context; the print path only reads strings and preferences from it and passes it to the
     * Printer constructor.
     */
    private final Context context;
    /**
     * Runs doPrint and the post-print cleanup from onPtrReceive, so print and runTestPrint return
     * before anything reaches the printer.
     */
    private final ExecutorService executor;
    /**
     * Null until the first print; initPrinter replaces it on every print, and doPrint on the
     * executor reads whichever instance is current when it runs.
     */
    private Printer printer                 = null;
    private PrinterSearchCallback callback;
    /**
     * Read by buildReceipt only when the queued doPrint runs, so it holds the text of the latest
     * print or runTestPrint call at that moment.
     */
    private String receiptData;
    private final String brandName          = PrinterBrand.EPSON.getLabel();
    /**
     * Stored as the string "0" on discovered items; initPrinter parses it back with
     * Integer.parseInt when that item is printed to.
     */
    private final String printerLanguage    = String.valueOf(0);

    private final DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    String deviceName = deviceInfo.getDeviceName();
                    // Returns -1 for a device name the lookup does not know, and such devices are
                    // not reported; a found index is stored as a string and later parsed back as
                    // the Printer series.
                    int idx = PrinterSeriesLookup.indexOf(deviceName);

                    if (idx != -1) {
                        ArrayList<Printer2> deviceList = new ArrayList<>();
                        Printer2 item = new Printer2();
                        item.setSeries(String.valueOf(idx));
                        item.setName(deviceName);
                        item.setModelName(deviceName);
                        item.setBrand(brandName);
                        item.setLanguage(printerLanguage);
                        item.setTarget(deviceInfo.getTarget());

                        // The address prefers the MAC, then the Bluetooth address, then the IP; if
                        // all three are empty the item keeps no address, and printing still works
                        // because connect uses the target.
                        if (!TextUtils.isEmpty(deviceInfo.getMacAddress())) {
                            item.setAddress(deviceInfo.getMacAddress());
                        }
                        else  if (!TextUtils.isEmpty(deviceInfo.getBdAddress())) {
                            item.setAddress(deviceInfo.getBdAddress());
                        }
                        else  if (!TextUtils.isEmpty(deviceInfo.getIpAddress())) {
                            item.setAddress(deviceInfo.getIpAddress());
                        }

                        deviceList.add(item);
                        // Each device is reported on its own, so resetSearchTimeout fires once
                        // per device.
                        callback.onPrintersFound(deviceList);
                        callback.resetSearchTimeout();
                    }
                }
            });
        }
    };

    public EpsonPrinter(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    private void addBitmap(Bitmap bitmap) throws EpsonPrinterException {
        try {
            // Adds the whole bitmap starting at its top-left corner, with the remaining options
            // left at their defaults.
            printer.addImage(bitmap,0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    Printer.PARAM_DEFAULT,
                    0,
                    0,
                    Printer.PARAM_DEFAULT,
                    2);
        } catch (Epos2Exception e) {
            // The cast holds because toEpsonException always turns a raw Epos2Exception into an
            // EpsonPrinterException when given a non-null type.
            throw (EpsonPrinterException) toEpsonException(e, Epos2AddBitmapExceptionType);
        }
    }

    /**
     * Driver errors reach Sentry as the step-specific subclass with the driver exception as cause;
     * any other exception is sent unchanged.
     */
    static void reportError(Exception e, ExceptionType type) {
        Exception exception = toEpsonException(e, type);
        Sentry.captureException(exception);
    }

    /**
     * Returns true only when both connect and beginTransaction succeed. On any false return the
     * printer is left not connected, and the user is told unless the printer was null.
     */
    private boolean connectPrinter(Printer2 dataSource) {
        if (printer == null) {
            return false;
        }

        try {
            printer.connect(dataSource.getTarget(), Printer.PARAM_DEFAULT);
        } catch (Epos2Exception e) {
            reportError(e, Epos2ConnectPrinterConnectExceptionType);
            notifyError(StatusMessages.getEpsonErrorMessage(e, context));
            return false;
        }

        boolean isBeginTransaction = false;

        try {
            printer.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            reportError(e, Epos2ConnectPrinterBeginTransactionExceptionType);
            notifyError(StatusMessages.getEpsonErrorMessage(e, context));
        }

        // A connection without a transaction is closed here so the next print can connect again.
        if (!isBeginTransaction) {
            try {
                printer.disconnect();
            } catch (Epos2Exception e) {
                reportError(e, Epos2ConnectPrinterDisconnectExceptionType);
            }
            return false;
        }

        return true;
    }
    /**
     * Detaching the listener stops the discarded Printer from calling onPtrReceive once the field
     * points at a new instance.
     */
    private void releasePrinter() {
        if (printer == null) {
            return;
        }
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        printer = null;
    }

    private void notifyError(String message) {
        if(callback != null) {
            callback.onTestPrintMessage(message);
        }
    }

    private boolean initPrinter(Printer2 dataSource) {
        try {
            if (printer != null) {
                try {
                    // The old instance may never have connected, so a failed disconnect is
                    // expected and ignored.
                    printer.disconnect();
                } catch (Exception ignored) {
                    // Ignore
                }
                releasePrinter();
            }

            // A series or language that is not a number throws NumberFormatException; that is not
            // an Epos2Exception, so it is reported as it stands and initPrinter returns false.
            printer = new Printer(
                    Integer.parseInt(dataSource.getSeries()),
                    Integer.parseInt(dataSource.getLanguage()),
                    context);
        } catch (Exception e) {
            reportError(e, Epos2InitializeObjectExceptionType);
            notifyError(StatusMessages.getEpsonErrorMessage(e, context));
            return false;
        }

        // Needed so onPtrReceive fires after sendData and can end the transaction and disconnect.
        printer.setReceiveEventListener(this);
        return true;
    }

    static boolean isEpos2Exception(Exception e) {
        return e instanceof Epos2Exception;
    }
    static boolean isEpsonPrinterException(Exception e) {
        return e instanceof EpsonPrinterException;
    }
    static boolean isDriverException(Exception e) {
        // True only for a raw Epos2Exception, so an exception that is already wrapped is never
        // wrapped a second time.
        return !isEpsonPrinterException(e) && isEpos2Exception(e);
    }

    private boolean isPrinterOnline(PrinterStatusInfo status) {
        // A null status counts as offline, and so does a status where either the connection or the
        // online flag is Printer.FALSE.
        return status != null &&
                status.getConnection() != Printer.FALSE
                && status.getOnline() != Printer.FALSE;
    }

    /**
     * Runs on the executor; if building the buffered commands fails, nothing is connected or sent.
     */
    private void doPrint(Printer2 dataSource) {
        try {
            buildReceipt();
        } catch (Exception e) {
            reportError(e, Epos2SendPrintRequestExceptionType);
            notifyError(context.getString(R.string.err_unexpected));
            return;
        }

        sendToPrinter(dataSource);
    }

    static Exception toEpsonException(Exception e, EpsonPrinterExceptions.ExceptionType type) {
        // Non-driver exceptions and exceptions that are already wrapped are returned as the same
        // object.
        return isDriverException(e) ? EpsonPrinterExceptions.create(asEpos2Exception(e), type) : e;
    }

    private void preparePrint(Printer2 dataSource) {
        if (!initPrinter(dataSource)) {
            return;
        }

        if (printer == null) {
            notifyError(context.getString(R.string.printer_problem_reconnect));
            return;
        }

        // Only the command building and sending move to the executor; creating the Printer happens
        // on the calling thread.
        submitPrint(dataSource);
    }
    @Override
    public void onPtrReceive(Printer printer, int i, PrinterStatusInfo printerStatusInfo, String s) {
        // The job sendToPrinter sent has ended: its transaction ends and the printer disconnects,
        // on the executor rather than the driver's callback thread.
        executor.execute(() -> {
            try {
                printer.endTransaction();
            } catch (Epos2Exception e) {
                reportError(e, Epos2DisonnectPrinterEndTransactionExceptionType);
            }
            try {
                printer.disconnect();
            } catch (Epos2Exception e) {
                reportError(e, Epos2DisconnectPrinterExceptionType);
            }
        });
    }
    @Override
    public void stopDiscovery() {
        // Loops only while Discovery.stop reports ERR_PROCESSING, and reports each retry; any
        // other error, such as discovery not running, ends the loop silently.
        boolean retry = true;
        while(retry) {
            try {
                retry = false;
                Discovery.stop();
            }
            catch (Epos2Exception e) {
                if (e.getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                    retry = true;
                    reportError(e, Epos2DestroyExceptionType);
                }
            }
        }
    }

    @Override
    public void runTestPrint(Printer2 dataSource, PrinterSearchCallback callback) {
        // The test print uses a fixed test receipt instead of order data.
        this.receiptData    = ReceiptRenderer.getTestReceiptText();
        // Errors during this test print reach this callback, and later print calls keep using it.
        this.callback       = callback;
        preparePrint(dataSource);
    }

    @Override
    public void print(Printer2 dataSource, String receiptData) {
        // Returns once the work is queued; failures show up only through the stored callback and
        // Sentry.
        this.receiptData = receiptData;
        preparePrint(dataSource);
    }

    void buildReceipt() throws EpsonPrinterException {
        try {
            ReceiptRenderer renderer = new ReceiptRenderer(context);
            printer.addTextAlign(Printer.ALIGN_LEFT);

            // Receipts are rendered 576 pixels wide, and each segment bitmap is recycled as soon
            // as it is added, so it must not be used afterwards.
            for (Bitmap b : renderer.renderSegments(receiptData, 576)) {
                addBitmap(b);
                b.recycle();
            }

            if (AppPreferences.getAddReceiptPadding(context)) {
                // The stored padding amount is halved with integer division: an amount of 5 feeds
                // 2 lines, and an amount of 1 feeds none.
                printer.addFeedLine(AppPreferences.getAddReceiptPaddingAmount(context) / 2);
            }

            if (AppPreferences.getPrinterCutReceipt(context)) {
                printer.addCut(Printer.CUT_FEED);
            }
        } catch (Epos2Exception e) {
            throw (EpsonPrinterException) toEpsonException(e, Epos2CreateBitmapReceiptDataExceptionType);
        }
    }

    void submitPrint(Printer2 dataSource) {
        executor.execute(() -> doPrint(dataSource));
    }

    static Epos2Exception asEpos2Exception(Exception e) {
        return e instanceof Epos2Exception ? (Epos2Exception) e : null;
    }

    void sendToPrinter(Printer2 dataSource) {
        // Also reached when initPrinter has not produced a Printer by the time the queued work
        // runs.
        if (printer == null) {
            notifyError(context.getString(R.string.printer_not_connected));
            return;
        }

        if (!connectPrinter(dataSource)) {
            return;
        }

        // Status is read after the transaction opens; an offline printer is disconnected without
        // sending anything.
        PrinterStatusInfo status = printer.getStatus();
        if (!isPrinterOnline(status)) {
            notifyError(StatusMessages.getEpsonStatusMessage(status, context));
            try {
                printer.disconnect();
            } catch (Exception e) {
                reportError(e, Epos2PrintDataDisconnectExceptionType);
            }
            return;
        }

        try {
            // On success the connection and transaction stay open until the driver calls
            // onPtrReceive.
            printer.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            reportError(e, Epos2PrintDataSendDataExceptionType);
            notifyError(StatusMessages.getEpsonErrorMessage(e, context));

            try {
                printer.disconnect();
            } catch (Exception ignore) {
                // Ignore
            }
        }
    }

    @Override
    public void search(PrinterSearchCallback callback) {
        this.callback = callback;
        // Discovery is static in the SDK, so any earlier search is stopped before a new one
        // starts.
        stopDiscovery();

        try {
            FilterOption filterOption = new FilterOption();
            // Only TCP printers are searched for, even though onDiscovery can also take a MAC or
            // Bluetooth address as the item's address.
            filterOption.setPortType(Discovery.PORTTYPE_TCP);
            filterOption.setDeviceType(Discovery.TYPE_PRINTER);
            filterOption.setEpsonFilter(0);
            Discovery.start(this.context, filterOption, discoveryListener);
        } catch (Exception e) {
            reportError(e, Epos2SearchExceptionType);
            // Tells the caller the search is over when discovery cannot start, because in that
            // case onDiscovery will never run.
            this.callback.onEpsonSearchDone();
        }
    }
}
