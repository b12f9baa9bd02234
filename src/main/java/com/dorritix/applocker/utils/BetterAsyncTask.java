package com.dorritix.applocker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A small AsyncTask replacement. doInBackground runs off the main thread and onPostExecute then
 * gets its result on the main looper. Tasks and plain runnables share one background queue and run
 * one at a time in the order they were started, so database jobs never overlap.
 */
public abstract class BetterAsyncTask<Params, Progress, Result> {

    private static final Executor EXECUTOR = AsyncTask.SERIAL_EXECUTOR;

    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with what doInBackground returned. Subclasses override it to use the
     * result; a task that needs no follow-up leaves it as is.
     */
    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }

    /**
     * Runs a plain job on the background queue.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
