package taxi.step.client.async;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the event handlers. handleEventAsync queues an event and returns at once; one daemon
 * thread per worker, started on the first event, passes the events to execute one at a time, in
 * the order they were queued.
 */
public abstract class AsyncWorker<T> {
    private static final String LOG_TAG = "AsyncWorker";

    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private Thread workerThread = null;

    public AsyncWorker() {
    }

    public abstract void execute(T event);

    public void handleEventAsync(T event) {
        queue.add(event);
        startWorkerThread();
    }

    private synchronized void startWorkerThread() {
        if (workerThread != null)
            return;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    T event;
                    try {
                        event = queue.take();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    try {
                        execute(event);
                    } catch (Exception e) {
                        // One failing event must not stop the events queued after it.
                        Log.e(LOG_TAG, "execute: exception = " + e.getClass() + " = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }, getClass().getSimpleName());
        workerThread.setDaemon(true);
        workerThread.start();
    }
}
