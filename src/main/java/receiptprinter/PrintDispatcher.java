/*
 * Entry point for Star port printing: each startPrint call builds and starts a new PrintThread,
 * and StatusMessages turns the stage it reports into text.
 */
package receiptprinter;

import android.content.Context;

public abstract class PrintDispatcher {

    public enum PrintResult {
        Success,
        ErrorUnknown,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock,
        ErrorWritePort,
        ErrorReadPort
    }

    public interface ResultCallback {
        void onResult(String message);
    }

    // Prints on a background thread; messages are delivered to the callback on the main thread.
    public static void startPrint(final Object lock, final byte[] commandBytes, String portName, String portSettings, int timeoutMillis, Context context, ResultCallback callback) {
        // Jobs run one after another only when they pass the same lock object. A null callback
        // means nothing is reported.
        final PrintThread printThread = new PrintThread(lock, commandBytes, portName, portSettings, timeoutMillis, context, callback);
        printThread.start();
    }
}
