/*
 * Converts marked-up receipt text into strings that carry printer command sequences. HTML-like
 * tags or "***" markers are swapped by regex replacement for the bold and double-size byte
 * sequences declared here.
 */
package receiptprinter;

/**
 * Encode String Receipts into ascii Byte code.
 */
public abstract class ReceiptEncoder {

    public static final byte[] INIT_PRINTER = new byte[]{0x1b,0x40};//Initializes the printer setting to the default value.
    public static final byte[] LINE_FEED = new byte[]{0x0a};
    public static final byte[] CUT_PAPER = new byte[]{0x1d, 0x56, 0x42, 0x00};
    public static final byte[] CHINESE_MODE = new byte[]{0x1C, 0x26};
    public static final byte[] BOLD_ON = new byte[]{0x1b, 0x45, 0x01};
    public static final byte[] BOLD_OFF = new byte[]{0x1b, 0x45, 0x00};
    public static final byte[] DOUBLE_ON = new byte[]{0x1d, 0x21, 0x01};
    public static final byte[] DOUBLE_OFF = new byte[]{0x1d, 0x21, 0x00};
    public static final byte[] ALIGN_CENTER = new byte[]{0x1b, 0x61, 0x01};
    /**
     * Each combined sequence is exactly BOLD_ON followed by DOUBLE_ON, or the two OFF sequences,
     * so one marker switches both modes.
     */
    public static final byte[] BOLD_DOUBLE_ON = new byte[]{0x1b, 0x45, 0x01, 0x1d, 0x21, 0x01};
    public static final byte[] BOLD_DOUBLE_OFF = new byte[]{0x1b, 0x45, 0x00, 0x1d, 0x21, 0x00};

    /**
     * Replace HTML tags from receipt.
     */
    public static String replaceHtmlTags(String text){

        // Replacements run in this order. Each tag becomes its command bytes, <br> becomes a
        // newline and &nbsp; a space.
        return text.replaceAll("<b>",new String(BOLD_ON))
                .replaceAll("</b>",new String(BOLD_OFF))
                .replaceAll("<big>",new String(DOUBLE_ON))
                .replaceAll("</big>",new String(DOUBLE_OFF))
                .replaceAll("<br>","\n")
                .replaceAll("&nbsp;"," ");
    }

    public static String boldStars(String receiptText) {
        // The opening form is replaced first, so a marker with spaces on both sides switches on:
        // "Total *** Due" becomes "Total ", then BOLD_ON, then "Due". "*** Tip ***" gives BOLD_ON,
        // "Tip", BOLD_OFF.
        String text = receiptText.replaceAll("\\*\\*\\* ", new String(BOLD_ON));
        text = text.replaceAll(" \\*\\*\\*", new String(BOLD_OFF));
        return text;
    }

    public static String doubleStars(String receiptText) {
        // Same two-pass marker rule as boldStars, using the double-size sequences.
        String text = receiptText.replaceAll("\\*\\*\\* ", new String(DOUBLE_ON));
        text = text.replaceAll(" \\*\\*\\*", new String(DOUBLE_OFF));
        return text;
    }

    public static String boldDoubleStars(String receiptText) {
        String text = receiptText.replaceAll("\\*\\*\\* ", new String(BOLD_DOUBLE_ON));
        text = text.replaceAll(" \\*\\*\\*", new String(BOLD_DOUBLE_OFF));
        return text;
    }
}
