/*
 * Background thread that delivers RequestData in one of two modes, chosen by whether it was built
 * with a Context. With a context, it runs as a HandlerThread: each request becomes message 10001
 * and is scheduled as WorkManager work through AlbetixConnectionWorker.enqueueRequest. Without a
 * context, run takes requests from a LinkedBlockingQueue and performs each one directly on this
 * thread. In both modes a null-context RequestData ends the thread, after which release drops the
 * queue, the worker's pending contexts and the stored context.
 */
package com.albetix.albetixConsole.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import io.sentry.Sentry;

import java.util.concurrent.LinkedBlockingQueue;

class RequestThread extends HandlerThread {

    /**
     * This context is passed to enqueueRequest as workContext, so null means requests run inline
     * on this thread.
     */
    private Context context;
    private LinkedBlockingQueue queue;
    /**
     * In queue mode this is set to false when a request is taken and to true after it has been
     * performed.
     */
    private boolean processing;
    private Handler handler;

    RequestThread(Context context) {
        super(RequestThread.class.getSimpleName());
        this.queue = null;
        this.processing = false;
        this.handler = null;
        this.context = context;
        this.setName(this.getClass().getSimpleName());
        // Without a context, requests are taken from a queue instead of a handler
        if (this.context == null) {
            this.queue = new LinkedBlockingQueue();
        }
    }

    private void processRequest(Context context, String params, String uri, Boolean isPost) {
        this.performRequest(context, params, uri, isPost);
        this.processing = true;
    }

    private void sendMessage(AlbetixConnectionWorker.RequestData requestData) {
        // A null context sends 10000 (quit). Anything else sends 10001 carrying the data.
        Message message = requestData.context == null ? Message.obtain(this.getHandler(), 10000) : Message.obtain(this.getHandler(), 10001, requestData);
        message.sendToTarget();
    }

    private boolean handleMessage(Message message) {
        if (message.what == 10000) {
            // Quitting ends the looper, so super.run returns in run and release follows.
            this.quit();
        } else if (message.what == 10001) {
            AlbetixConnectionWorker.RequestData requestData = (AlbetixConnectionWorker.RequestData) message.obj;
            this.performRequest(requestData.context, requestData.params, requestData.uri, requestData.isPost);
        }
        // Returning false lets the Handler's own handleMessage see the message as well, and the
        // plain Handler built here does nothing further with it.
        return false;
    }

    /**
     * getLooper waits until the thread has prepared its looper, so a request sent right after
     * start is not lost.
     */
    private synchronized Handler getHandler() {
        if (this.handler == null) {
            this.handler = new Handler(this.getLooper(), message -> this.handleMessage(message));
        }
        return this.handler;
    }

    @Override
    protected void onLooperPrepared() {
        // Only handler mode creates the Handler here. Queue mode never calls super.run, so it has
        // no looper.
        if (this.queue == null) {
            this.getHandler();
        }
    }

    @Override
    public void run() {
        if (this.queue != null) {
            boolean done = false;
            while (!done) {
                try {
                    AlbetixConnectionWorker.RequestData requestData = (AlbetixConnectionWorker.RequestData) this.queue.take();
                    // Reset before each request so it is true only after that request finishes.
                    this.processing = false;
                    if (requestData.context != null) {
                        this.processRequest(requestData.context, requestData.params, requestData.uri, requestData.isPost);
                        continue;
                    }
                    // The null-context marker ends the loop.
                    done = true;
                    continue;
                } catch (InterruptedException interruptedException) {
                    // An interrupt is only reported, and the loop goes back to waiting on the
                    // queue.
                    Sentry.captureException(interruptedException);
                }
            }
        } else {
            super.run();
        }
        // Runs after either mode ends.
        this.release();
    }

    void enqueue(AlbetixConnectionWorker.RequestData requestData) {
        if (this.queue != null) {
            try {
                // The queue is built without a capacity, so put does not wait for space.
                this.queue.put(requestData);
            } catch (InterruptedException interruptedException) {
                Sentry.captureException(interruptedException);
            }
        } else {
            // getHandler may wait here until this thread's looper is ready.
            this.sendMessage(requestData);
        }
    }

    void release() {
        if (this.queue != null) {
            // Requests still queued are discarded unperformed and send no broadcasts.
            this.queue.clear();
            this.queue = null;
        }
        // WorkManager work that has not started yet then finds no context and fails without
        // broadcasting.
        AlbetixConnectionWorker.clearPendingContexts();
        this.context = null;
    }

    void performRequest(Context context, String params, String uri, Boolean isPost) {
        AlbetixConnectionWorker.enqueueRequest(this.context, context, params, uri, isPost);
    }
}
