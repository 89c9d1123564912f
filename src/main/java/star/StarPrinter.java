package star;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.albetix.albetixConsole.R;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import app.settings.AppPreferences;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import printerdb.Printer2;
import receiptprinter.PrintDispatcher;
import receiptprinter.PrinterBrand;
import receiptprinter.PrinterSearchCallback;
import receiptprinter.PrinterSearcher;
import receiptprinter.ReceiptRenderer;

/**
 * Star network printers through the StarIO SDK. Searching and building the commands run on the
 * executor; printing runs on a PrintThread.
 */
public class StarPrinter implements PrinterSearcher {
    /**
     * Shared by every Star job, so jobs print one after another.
     */
    private static final Object printLock = new Object();
    private final Context context;
    private final ExecutorService executor;
    private final String brandName = PrinterBrand.STAR.getLabel();

    public StarPrinter(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    private void searchPorts(PrinterSearchCallback callback) {
        ArrayList<Printer2> deviceList = new ArrayList<>();
        try {
            for (PortInfo portInfo : StarIOPort.searchPrinter("TCP:", context)) {
                Printer2 item = new Printer2();
                item.setName(portInfo.getModelName());
                item.setModelName(portInfo.getModelName());
                item.setBrand(brandName);
                item.setTarget(portInfo.getPortName());
                item.setAddress(portInfo.getMacAddress());
                deviceList.add(item);
            }
        } catch (StarIOPortException e) {
            Sentry.captureException(e);
        }
        // The callback updates the screen, so it runs on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> reportSearch(callback, deviceList));
    }

    private static void reportSearch(PrinterSearchCallback callback, List<Printer2> deviceList) {
        callback.onPrintersFound(deviceList);
        callback.onStarSearchDone();
    }

    /**
     * Renders the receipt's segments as Epson does.
     */
    byte[] buildReceipt(String receiptData, int emulationCode) {
        ReceiptRenderer renderer = new ReceiptRenderer(context);
        ICommandBuilder builder = StarIoExt.createCommandBuilder(renderer.emulationForCode(emulationCode));
        builder.beginDocument();

        for (Bitmap b : renderer.renderSegments(receiptData, 576)) {
            builder.appendBitmap(b, false);
            b.recycle();
        }

        if (AppPreferences.getAddReceiptPadding(context)) {
            builder.appendLineFeed(AppPreferences.getAddReceiptPaddingAmount(context) / 2);
        }

        if (AppPreferences.getPrinterCutReceipt(context)) {
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        }

        builder.endDocument();
        return builder.getCommands();
    }

    private void startPrint(Printer2 dataSource, String receiptData, PrintDispatcher.ResultCallback resultCallback) {
        byte[] commands;
        try {
            commands = buildReceipt(receiptData, dataSource.getEmulation());
        } catch (Exception e) {
            // As with Epson, a receipt that cannot be built is reported as unexpected.
            Sentry.captureException(e);
            if (resultCallback != null) {
                resultCallback.onResult(context.getString(R.string.err_unexpected));
            }
            return;
        }
        PrintDispatcher.startPrint(printLock, commands, dataSource.getTarget(), "", 10000, context, resultCallback);
    }

    @Override
    public void search(PrinterSearchCallback callback) {
        executor.execute(() -> searchPorts(callback));
    }

    @Override
    public void stopDiscovery() {
        // A StarIO search cannot be cancelled; it ends on its own.
    }

    @Override
    public void runTestPrint(Printer2 dataSource, PrinterSearchCallback callback) {
        // The test print uses a fixed test receipt instead of order data.
        executor.execute(() -> startPrint(dataSource, ReceiptRenderer.getTestReceiptText(), callback::onTestPrintMessage));
    }

    @Override
    public void print(Printer2 dataSource, String receiptData) {
        executor.execute(() -> startPrint(dataSource, receiptData, null));
    }
}
