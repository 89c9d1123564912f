package com.albetix.albetixConsole.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.sentry.Sentry;

import java.util.concurrent.SynchronousQueue;

import app.core.DeviceUtils;
import printing.PrinterPrefs;

/**
 * Broadcast receiver that asks the watcher thread to connect the bonded printer.
 */
public class CheckPrinterConnectionReceiver extends BroadcastReceiver {
    /**
     * Thread that waits for signals: true starts a connection check
     * for the bonded printer, false or an interrupt ends the thread.
     */
    static class PrinterConnectionWatcher extends Thread {
        /**
         * Written by the watcher thread and read by offer on the caller's thread.
         */
        private volatile boolean isChecking = false;
        private volatile Thread watcherThread = null;

        /**
         * Signals handed to the watcher thread
         */
        private volatile SynchronousQueue queue = new SynchronousQueue();

        PrinterConnectionWatcher() {
            super();
            setName(getClass().getSimpleName());
        }

        /**
         * Hands a signal to the watcher thread.
         *
         * <p>While a check is running, true is ignored and false
         * interrupts the watcher thread.
         *
         * @param check true to check the connection, false to stop
         */
        void offer(boolean check) {
            // Local copy, because shutdown may null the field during this call.
            SynchronousQueue currentQueue = queue;
            if (currentQueue != null) {
                try {
                    if (!isChecking) {
                        // SynchronousQueue holds nothing, so put blocks the caller until the
                        // watcher takes the signal.
                        currentQueue.put(check);
                    } else if (!check) {
                        Thread thread = watcherThread;
                        if (thread != null) {
                            // The interrupt ends the loop once the current take or connect reacts
                            // to it.
                            thread.interrupt();
                        }
                    }
                } catch (InterruptedException e) {
                    Sentry.captureException(e);
                }
            }
        }

        /**
         * Unassign resources
         */
        void shutdown() {
            SynchronousQueue currentQueue = queue;
            if (currentQueue != null) {
                watcherThread = null;
                currentQueue.clear();
                queue = null;
            }
        }

        /**
         * Connect to the current bonded printer
         */
        void connectPrinter() {
            BluetoothAdapter bluetoothAdapter = DeviceUtils.getBluetoothAdapter();
            if (bluetoothAdapter != null
                    && bluetoothAdapter.isEnabled()
                    && bluetoothAdapter.getBondedDevices().size() > 0) {
                PrinterPrefs.connect();
            }
        }

        /**
         * Waits for signals and connects the bonded printer on each true one.
         * A false signal or an interrupt ends the loop.
         */
        @Override
        public void run() {
            watcherThread = Thread.currentThread();
            boolean stopped = false;
            while (!stopped) {
                try {
                    try {
                        // Blocks until offer hands over a signal.
                        boolean check = (boolean) queue.take();
                        if (check) {
                            isChecking = true;
                            connectPrinter();
                            // Keeps looping; the finally block still clears isChecking.
                            continue;
                        }
                    } catch (Exception e) {
                        Sentry.captureException(e);
                        // Any other failure is logged and the loop waits for the next signal. Only
                        // an interrupt stops it.
                        if (!(e instanceof InterruptedException)) {
                            continue;
                        }
                    }
                    stopped = true;
                } finally {
                    isChecking = false;
                }
            }
            // Queue becomes null, so later offers are dropped.
            shutdown();
        }
    }

    /**
     * The running watcher, if any
     */
    private static PrinterConnectionWatcher connectionWatcher = null;

    public static void stopWatcher() {
        if (connectionWatcher != null) {
            // Sends a stop signal, then waits 500 ms on the calling thread for the watcher to end.
            connectionWatcher.offer(false);
            DeviceUtils.sleepQuietly(500L);
        }
    }

    public static void startWatcher() {
        startThread(new PrinterConnectionWatcher());
    }

    /**
     * Start the connection watcher thread
     * @param watcher thread to set only if no watcher is running
     */
    static void startThread(PrinterConnectionWatcher watcher) {
        // A watcher that has ended, as stopWatcher ends it, is replaced; a running one
        // stays.
        if (connectionWatcher == null || !connectionWatcher.isAlive()) {
            connectionWatcher = watcher;
            connectionWatcher.start();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectionWatcher != null) {
            // May block this thread until the watcher takes the signal. Ignored while a check is
            // running.
            connectionWatcher.offer(true);
        }
    }
}
