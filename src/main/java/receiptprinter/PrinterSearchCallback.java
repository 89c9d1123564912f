package receiptprinter;

import printerdb.Printer2;

import java.util.List;

/**
 * Receives discovery progress and the printers found, as Printer2 values, and the saved-list
 * actions. Nothing in the app calls the first eight, so implementations need not override them.
 */
public interface PrinterSearchCallback {

    public default void onStart() {}

    default void onError(String message) {}

    default void onFinish() {}

    default void onCancel() {}

    default void onPrinterAdded(Printer2 foundPrinter) {}

    default void onPrinterRemoved(Printer2 removedPrinter) {}

    default void onPrinterChanged(Printer2 changedPrinter) {}

    default void onPrintersListed(List<Printer2> printers) {}

    void onPrintersFound(List<Printer2> printers);

    void onStarSearchDone();

    void onEpsonSearchDone();

    /**
     * Called once per device found, so the search runs on while devices keep coming.
     */
    void resetSearchTimeout();

    void onTestPrintMessage(String message);

    void testPrint(Printer2 printer);

    void renamePrinter(Printer2 printer);

    void deletePrinter(Printer2 printer);

}
