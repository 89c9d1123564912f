package receiptprinter;

import printerdb.Printer2;

/**
 * Brand-specific discovery and connection, obtained from PrinterSearcherFactory. Nothing in the
 * app calls the first four, so implementations need not override them.
 */
public interface PrinterSearcher{

    public default void setListener(PrinterSearchCallback callback) {}

    public default void connect(Printer2 printer, String deviceValue) {}

    public default void disconnect() {}

    public default void discover(Printer2 printer, PrinterSearchCallback callback) {}

    /**
     * Reports found printers through callback.onPrintersFound.
     */
    void search(PrinterSearchCallback callback);

    void stopDiscovery();

    /**
     * Prints the test receipt; messages go to callback.onTestPrintMessage.
     */
    void runTestPrint(Printer2 printer, PrinterSearchCallback callback);

    void print(Printer2 printer, String receiptData);

}
