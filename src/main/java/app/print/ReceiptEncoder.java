package app.print;

import org.json.JSONObject;

/**
 * Prepares receipt text for a JSON string literal.
 */
public abstract class ReceiptEncoder {

    /**
     * The text with quotes, backslashes and control characters escaped as JSON requires, without
     * the surrounding quotes.
     */
    public static String encode(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }
}
