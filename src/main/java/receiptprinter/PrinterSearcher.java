package receiptprinter;

import model.Printer2;

/**
 * Brand-specific discovery and connection, obtained from PrinterSearcherFactory.
 */
public interface PrinterSearcher{

    public void setListener(PrinterSearchCallback callback);

    public void connect(Printer2 printer, String deviceValue);

    public void disconnect();

    public void discover(Printer2 printer, PrinterSearchCallback callback);

}
