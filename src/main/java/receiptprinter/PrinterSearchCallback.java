package receiptprinter;

import model.Printer2;

import java.util.List;

/**
 * Receives discovery progress and the printers found, as Printer2 values.
 */
public interface PrinterSearchCallback {

    public void onStart();

    void onError(String message);

    void onFinish();

    void onCancel();

    void onPrinterAdded(Printer2 foundPrinter);

    void onPrinterRemoved(Printer2 removedPrinter);

    void onPrinterChanged(Printer2 changedPrinter);

    void onPrintersListed(List<Printer2> printers);

}
