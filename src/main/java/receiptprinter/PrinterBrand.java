/*
 * Supported printer brands, each holding the display label passed to its constructor.
 */
package receiptprinter;

public enum PrinterBrand {

    STAR("Star"),
    EPSON("Epson");

    private final String labelName;

    PrinterBrand(String label){
        this.labelName = label;
    }

    public String getLabel(){
        return this.labelName;
    }


}
