/*
 * Builds brand-specific printer searchers that share one lazily created single-thread executor, so
 * their background tasks run one at a time until shutdownExecutor is called.
 */
package receiptprinter;

import android.content.Context;

import com.albetix.albetixConsole.printer.epson.EpsonPrinter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import star.StarPrinter;

public abstract class PrinterSearcherFactory {

    private static ExecutorService executor;

    public static void shutdownExecutor(){
        if(executor != null){
            executor.shutdown();
            executor = null;
        }
    }

    public static PrinterSearcher createPrinter(String printerBrand, Context context) {

        ensureExecutor();

        // The brand name is matched without regard to case, so "epson" becomes EPSON. A name that
        // matches no brand makes valueOf throw IllegalArgumentException before the null return is
        // reached.
        if(PrinterBrand.valueOf(printerBrand.toUpperCase()) == PrinterBrand.STAR){
            return new StarPrinter(context, executor);
        }else if (PrinterBrand.valueOf(printerBrand.toUpperCase()) == PrinterBrand.EPSON){
            return new EpsonPrinter(context, executor);
        }

        return null;

    }

    public static void ensureExecutor(){
        if(executor == null){
            executor = Executors.newSingleThreadExecutor();
        }
    }
}
