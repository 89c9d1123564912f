/*
 * Draws receipt text into white bitmaps of the printer's image width, one per "***" segment, and
 * maps Star emulation types to and from the integer codes 0 to 6. Text size and weight come from
 * app preferences read on every call, so a changed setting affects the next render. It also
 * supplies the built-in test receipt as JSON and as plain text.
 */
package receiptprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import com.starmicronics.starioextension.StarIoExt.Emulation;

import app.settings.AppPreferences;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReceiptRenderer {
    private static final Typeface regularTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

    /**
     * Used only to read the receipt text preferences.
     */
    private final Context context;

    public ReceiptRenderer(Context context) {
        this.context = context;
    }

    /**
     * Wraps the text at imageWidth with StaticLayout, so the bitmap is exactly that wide and as
     * tall as the wrapped lines need. textSize is in pixels.
     */
    private static Bitmap renderText(String text, int textSize, Typeface typeface, int imageWidth) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        TextPaint textPaint = new TextPaint(paint);

        StaticLayout textLayout;

        // Before Android P the older constructor is used, with line spacing multiplier 1, no extra
        // spacing and no font padding. Later versions use the builder's defaults.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            textLayout = new StaticLayout(text, textPaint, imageWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        } else {
            textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, imageWidth).build();
        }

        // Create bitmap
        Bitmap b = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(), Bitmap.Config.ARGB_8888);

        // Create canvas
        Canvas c = new Canvas(b);
        // Filling with white first keeps the areas the text leaves untouched from staying
        // transparent in the ARGB bitmap.
        c.drawColor(Color.WHITE);

        c.translate(0, 0);
        textLayout.draw(c);

        return b;
    }

    public static String getTestReceiptText() {
        // Returned when the JSON cannot be parsed or its Receipt field is null; a parse error is
        // sent to Sentry.
        String receiptText = "PRINT ERROR";

        try {
            JSONObject joReceipt = new JSONObject(getTestReceiptJson());
            if (! joReceipt.isNull("Receipt"))
                receiptText = joReceipt.getString("Receipt");
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return receiptText;
    }

    public static String getTestReceiptJson() {
        // The Receipt text starts with "*** THIS IS A TEST PRINT! ***". renderSegments skips the
        // empty piece before it, draws "THIS IS A TEST PRINT!" as a title, and sends the body that
        // follows through renderScaledBitmap.
        return "{\"Receipt\":\"*** THIS IS A TEST PRINT! ***\n\nTest Restaurant\nordering.example\n555-555-0100\n--------------------------------\nDelivery 11/24/14 11:46AM\nPayment:  PREPAID (Paid Online)\nApprox. 45 to 60 min wait.\nID: TEST-ID\nCard: XXXX-XXXX-XXXX-5555\nContact: Test User   555-555-0100\n42 Sample Dr., Springfield, ST 00000\n--------------------------------\n\n*** Fried Rice: 884. Shrimp Fried Rice ***\nSize: Small\nAdd Extra Shrimp ($2.00)\nSelect Side: Crab Rangoon (Default)\n1 x $6.95 = $6.95\nComments: 2 crab rangoon please - ok to charge extra for one.\n\n\n*** Singapore Chow Mai Fun 星洲炒米粉 ***\n1 x $3.25 = $3.25\n\n\nTip: $5.92\nSubtotal: $20.20\nTax: $0.90\nRestaurant Total: $27.02\n\n-- Customer Details --\nOnline Charge: $1.25\nPaid Online: $28.27\n\n\nAdditional Tip: $5.92 + ______\n\n\nX: ____________________________\n\nI agree to pay the above amount according to the card issuer agreement.\n\n*** THIS IS A TEST PRINT! ***\",\"TestReceipt\":\"true\"}";
    }

    /**
     * One bitmap per segment of the receipt. Segments are separated by "***", and empty ones are
     * skipped; "a******b" yields "a" and "b". One leading and one trailing space mark a padded
     * title, drawn by renderBitmap with both stripped: " Total " renders "Total".
     */
    public List<Bitmap> renderSegments(String receiptData, int imageWidth) {
        List<Bitmap> bitmaps = new ArrayList<>();
        // split drops trailing empty strings but keeps a leading one, which the isEmpty check
        // skips when the text starts with "***".
        for (String data : receiptData.split("\\*\\*\\*")) {
            if (data.isEmpty()) continue;

            if (data.startsWith(" ") && data.endsWith(" ")) {
                bitmaps.add(renderBitmap(data.substring(1, data.length() - 1), imageWidth));
            } else {
                bitmaps.add(renderScaledBitmap(data, imageWidth));
            }
        }
        return bitmaps;
    }

    public Bitmap renderScaledBitmap(String text, int imageWidth) {
        // Body text is 24 px and grows to 34 px only when the double-size preference is on and its
        // type is 0. Bold likewise needs both the flag and type 0.
        int textSize = 24; // medium size
        if (AppPreferences.getDoubleReceiptTextSizeNew(context) && AppPreferences.getDoubleReceiptTextSizeType(context) == 0) {
            textSize = 34;
        }
        Typeface typeface = regularTypeface;
        if (AppPreferences.getBoldReceiptText(context) && AppPreferences.getBoldReceiptTextType(context) == 0) {
            typeface = boldTypeface;
        }
        return renderText(text, textSize, typeface, imageWidth);
    }

    public Bitmap renderBitmap(String text, int imageWidth) {
        // Title text ignores the type settings: the double-size and bold flags alone choose 34 px
        // and the bold face.
        int textSize = 24; // medium size
        if (AppPreferences.getDoubleReceiptTextSizeNew(context)) {
            textSize = 34;
        }
        Typeface typeface = regularTypeface;
        if (AppPreferences.getBoldReceiptText(context)) {
            typeface = boldTypeface;
        }
        return renderText(text, textSize, typeface, imageWidth);
    }

    /**
     * Fixed code table; emulationForCode and codeForEmulation scan it linearly in opposite
     * directions.
     */
    private static final List<Pair<Emulation, Integer>> emulationCodes = new ArrayList<Pair<Emulation, Integer>>() {{
        add(new Pair<>(Emulation.StarPRNT, 0));
        add(new Pair<>(Emulation.StarLine, 1));
        add(new Pair<>(Emulation.StarGraphic, 2));
        add(new Pair<>(Emulation.StarDotImpact, 3));
        add(new Pair<>(Emulation.EscPos, 4));
        add(new Pair<>(Emulation.EscPosMobile, 5));
        add(new Pair<>(Emulation.None, 6));
    }};

    public Emulation emulationForCode(int code) {
        for (Pair<Emulation, Integer> pair : emulationCodes) {
            if (code == pair.second) {
                return pair.first;
            }
        }
        // Unknown codes map to None, the same as code 6: emulationForCode(9) gives None, which
        // codeForEmulation turns back into 6.
        return Emulation.None;
    }

    public int codeForEmulation(Emulation emulation) {
        for (Pair<Emulation, Integer> pair : emulationCodes) {
            if (emulation == pair.first) {
                return pair.second;
            }
        }
        // Only an emulation that is not in the table, such as null, gives -1.
        return -1;
    }
}
