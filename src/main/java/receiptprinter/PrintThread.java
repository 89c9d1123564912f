/*
 * Runs one Star print job on its own thread while holding the caller's lock, so jobs that share
 * the lock reach the printer one at a time. It opens the port, reports the first status, wraps the
 * write in a checked block and then releases the port. Before each stage it sets the result it
 * would fail with, so a StarIOPortException leaves that stage's error. Messages are posted to the
 * main thread and skipped when there is no callback.
 */
package receiptprinter;

import static receiptprinter.StatusMessages.getResultMessage;
import static receiptprinter.StatusMessages.getStarStatusMessage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.albetix.albetixConsole.R;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import io.sentry.Sentry;

class PrintThread extends Thread {
    private final byte[] commandBytes;
    private final String portName;
    private final int timeoutMillis;
    private final Context context;
    private final Object lock;
    /**
     * Set only inside run and cleared after release, so each job opens its own port.
     */
    private StarIOPort port;
    private final String portSettings;
    private final PrintDispatcher.ResultCallback callback;

    /**
     * Jobs for the same printer must share one lock object, or they will not wait for each other.
     */
    PrintThread(final Object lock,
                final byte[] commandBytes,
                String portName,
                String portSettings,
                int timeoutMillis,
                Context context,
                PrintDispatcher.ResultCallback callback) {
        this.portSettings = portSettings;
        this.callback = callback;
        this.commandBytes = commandBytes;
        this.portName = portName;
        this.timeoutMillis = timeoutMillis;
        this.context = context;
        this.lock = lock;
    }

    private void deliverStatus(final StarPrinterStatus status) {
        this.callback.onResult(getStarStatusMessage(status, this.context));
    }

    private void deliverResult(final PrintDispatcher.PrintResult result) {
        this.callback.onResult(getResultMessage(result, this.context));
    }

    private void postStatus(final StarPrinterStatus status) {
        if(this.callback != null) {
            // The message is built and handed to the callback later, on the main thread, not on
            // this print thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> deliverStatus(status));

        }
    }

    private void postResult(final PrintDispatcher.PrintResult result) {
        if(this.callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> deliverResult(result));
        }
    }

    @Override
    public void run() {
        // Starts as the open-port error, so a null name, a null port or an exception from getPort
        // all report ErrorOpenPort.
        PrintDispatcher.PrintResult result = PrintDispatcher.PrintResult.ErrorOpenPort;
        synchronized (lock) {
            try {
                if (port == null) {
                    if (portName == null) {
                        // Returning inside synchronized still releases the lock for the next job.
                        this.postResult(result);
                        return;
                    }
                    port = StarIOPort.getPort(portName, this.portSettings, timeoutMillis, context);
                }

                if (port == null) {
                    this.postResult(result);
                    return;
                }

                if (callback != null) {
                    // This first status is posted even when it shows a problem; only the checks
                    // below stop the print.
                    postStatus(port.retreiveStatus());
                }

                result = PrintDispatcher.PrintResult.ErrorBeginCheckedBlock;

                // Begin the checked block; an offline printer aborts the print.
                StarPrinterStatus status = port.beginCheckedBlock();

                // When the printer is offline, the status is posted and the throw skips the write,
                // so ErrorBeginCheckedBlock becomes the final result.
                if (status.offline) {
                    this.postStatus(status);
                    throw new StarIOPortException(context.getResources().getString(R.string.err_offline));
                }

                result = PrintDispatcher.PrintResult.ErrorWritePort;

                // Write the receipt data to the port.
                port.writePort(this.commandBytes, 0, this.commandBytes.length);

                result = PrintDispatcher.PrintResult.ErrorEndCheckedBlock;

                // End checked block
                port.setEndCheckedBlockTimeoutMillis(30000);// Modification of communication time-out at print completion

                // An open cover, empty paper or offline printer at the end counts as a failed print.
                StarPrinterStatus status2 = port.endCheckedBlock();

                // Any one of these flags fails the job. The status is posted, the thrown text
                // comes from getStarStatusMessage, and ErrorEndCheckedBlock stays as the result.
                if (status2.coverOpen || status2.receiptPaperEmpty || status2.offline) {
                    this.postStatus(status2);
                    throw new StarIOPortException(getStarStatusMessage(status2, context));
                }

                result = PrintDispatcher.PrintResult.Success;
            } catch (StarIOPortException e) {
                // The failure is sent to Sentry and swallowed; the callback sees the result set
                // before the failing stage.
                Sentry.captureException(e);
            }

            // The port is released on success and failure alike, before the final result is
            // posted.
            if (port != null && portName != null) try {

                StarIOPort.releasePort(port);

            } catch (StarIOPortException e){
                // release failures are ignored
            } finally {
                // Cleared even when release throws, so no released port is kept.
                port = null;
            }

            this.postResult(result);
        }
    }
}
