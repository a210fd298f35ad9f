/*
 * Subclasses fill in the three steps and call execute once per instance. The single static
 * executor is shared by every task, so a long doInBackground delays all later tasks, and no two
 * tasks ever run their background steps at once.
 */
package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute on the caller's thread, doInBackground on the one background thread, which
 * takes the tasks in the order they were started, then onPostExecute on the main thread.
 */
public abstract class BackgroundTask {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected void onCancelled() {
    }

    public final void execute(Void... params) {
        // RUNNING is set before onPreExecute and FINISHED only after onPostExecute, so status
        // reads RUNNING for the whole run.
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The result reaches the main thread through a final local, so onPostExecute gets
                // exactly what doInBackground returned.
                final Object result = doInBackground();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
    }
}
